/*
 * Gives the game a drawing surface and relays its lifecycle, window focus and touch input to the
 * single RenderThread and to ELib. Each surface or focus callback writes flags on
 * RenderThread.instance while holding that object's monitor, and notifies it so that a thread
 * blocked in its wait loop re-checks its state. The static pause and resume methods are the
 * outside controls: resume creates and starts the thread on first use. Touches go to ELib keyed by
 * pointer id. initEngine is called from the render thread once its first EGL surface is current.
 */
package com.gardato.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	private SurfaceHolder holder;

	public GameSurfaceView(Context context) {
		super(context);
		holder = this.getHolder();

		holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		holder.addCallback(this);
		// Bit 0 of eglmode chooses the pixel format, matching the colour sizes RenderThread asks
		// EGL for, so that the window and the EGL config agree.
		holder.setFormat( (ELib.eglmode() & 0x01) == 0 ? PixelFormat.RGB_565 : PixelFormat.RGBA_8888 );
		
		// The thread is only created here; resume is what starts it.
		if (RenderThread.instance == null) {
			RenderThread.instance = new RenderThread();
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (RenderThread.instance != null) {
			RenderThread thread = RenderThread.instance;
			synchronized (thread) {
				thread.width = width;
				thread.height = height;
				// The render loop picks up sizeChanged on its next pass and calls ELib.setSize
				// before the next frame.
				thread.sizeChanged = true;
			}
		}
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		if (RenderThread.instance != null) {
			RenderThread thread = RenderThread.instance;
			synchronized (thread) {
				thread.surfaceHolder = holder;
				thread.hasSurface = true;
				// needSurface makes the loop build a new EGL window surface from this holder;
				// notify wakes the thread if it is blocked waiting for a surface.
				thread.needSurface = true;
				thread.notify();
			}
		}

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		if (RenderThread.instance != null) {
			RenderThread thread = RenderThread.instance;
			synchronized (thread) {
				// No notify is needed, since clearing hasSurface only makes the thread block on
				// its next pass.
				thread.hasSurface = false;
			}
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (RenderThread.instance != null) {
			RenderThread thread = RenderThread.instance;
			synchronized (thread) {
				thread.hasFocus = hasFocus;
				// Focus loss only makes the thread block, so it is woken only when focus returns.
				if (thread.hasFocus) {
					thread.notify();
				}
			}
		}
	}

	public static void pause() {
		if (RenderThread.instance != null) {
			// Set without the lock; the render loop turns this request into paused under the lock
			// on its next pass.
			RenderThread.instance.pauseRequested = true;
		}
	}

	public static void resume() {
		if (RenderThread.instance == null) {
			RenderThread.instance = new RenderThread();
		}
		if (RenderThread.instance != null) {
			RenderThread thread = RenderThread.instance;
			synchronized (thread) {
				// Thread.start may be called only once, so the first resume starts the thread and
				// later ones clear the pause flags and wake it.
				if (!thread.isAlive()) {
					thread.start();
				} else {
					thread.paused = false;
					thread.pauseRequested = false;
					thread.notify();
				}
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int pid;
		// Masking drops the pointer-index bits, so a second finger's ACTION_POINTER_DOWN sent as
		// 0x0105 still matches case 5.
		switch(action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			ELib.touchesBegan(event.getPointerId(0), event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The index comes from the action's high byte: 0x0105 & 0xff00 = 0x0100, shifted right
			// by 8, gives index 1; getPointerId turns that index into the stable id.
			pid = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (pid >= 0) {
				ELib.touchesBegan(event.getPointerId(pid), event.getX(pid), event.getY(pid));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final int numpid = event.getPointerCount();
			// A move event carries every active pointer, so each one is reported.
			for (pid = 0; pid < numpid; ++pid) {
				ELib.touchesMoved(event.getPointerId(pid), event.getX(pid), event.getY(pid));
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pid = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (pid >= 0) {
				ELib.touchesEnded(event.getPointerId(pid), event.getX(pid), event.getY(pid));
			}
			break;
		case MotionEvent.ACTION_UP:
			int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if (index >= 0) {
				ELib.touchesEnded(event.getPointerId(index), event.getX(), event.getY());
			}
			break;
		}

		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	public static boolean initEngine() {
		final boolean cameraPresent = EActivity.mainapp.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// Size classes are ordered small < normal < large < xlarge, so >= matches both large and
		// xlarge.
		final boolean largeScreen = (EActivity.mainapp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		final DisplayMetrics metrics = new DisplayMetrics();
		EActivity.mainapp.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ELib.init(EActivity.mainapp.getPackageResourcePath(), largeScreen, metrics.densityDpi, cameraPresent);
		
		// RenderThread keeps this result as its startup flag, so the engine is set up only once.
		return true;
	}

}
