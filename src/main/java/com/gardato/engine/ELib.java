/*
 * Declares the Java entry points into the native library "elib", which is loaded when the class is
 * first initialized; every method here is native, so calls go straight into that library. In the
 * shown code, GameSurfaceView passes it touch input and device traits, and RenderThread drives it
 * each frame through eglmode, setSize, paused and gameloop.
 */
package com.gardato.engine;

public class ELib {

	static {
		// Runs before any native method can be bound; if the library can't be found, class
		// initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("elib");
	}

	public static native void init(String apk, boolean largeScreen, int densityDpi, boolean camera);
	public static native void setPaths(String data, String cache);
	/**
	 * Callers read bits of this value: bit 0 chooses 16-bit or 32-bit colour, bit 1 a depth buffer
	 * and bit 2 a stencil buffer.
	 */
	public static native int eglmode();
	public static native void paused(boolean value);
	/**
	 * RenderThread swaps buffers only when this returns true.
	 */
	public static native boolean gameloop();
	public static native void setSize(int width, int height);
	public static native void setPrice(boolean find, int index, String price);
	//touch
	public static native void touchesBegan(int uid, float x, float y);
	public static native void touchesMoved(int uid, float x, float y);
	public static native void touchesEnded(int uid, float x, float y);
	//http request
	public static native void httpResponse(int status, byte[] body, long requestId);
	//email request
	public static native void emailCallback(boolean sent);
	//iap purchase
	public static native void consume(int id, int start, int version);
	public static native int iapRespond(int product, int respond, int message);
	//key event
	public static native boolean key(int keycode, boolean down);
	public static native void didRotate(int orientation);

	public static native void callback(long cid, long cbdata);
	public static native int respond(int cid, int respond, int message);
	public static native int check(int productid, int version, int lang, int cpu, String apk, String version_name, String passphase);
	public static native String SwrveGetKey();
	public static native int SwrveGetID();
}
