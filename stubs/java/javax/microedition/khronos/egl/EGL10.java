package javax.microedition.khronos.egl;

/**
 * Stand-in for the EGL 1.0 binding of the renderer, which Robolectric cannot load (see EGLContext).
 * Only what RenderThread calls, with the constant values of the EGL specification.
 */
public interface EGL10 {
	Object EGL_DEFAULT_DISPLAY = null;
	/**
	 * Android's EGL10 defines EGL_NO_CONTEXT and EGL_NO_SURFACE as null; here they are objects, so
	 * only comparisons with these constants behave alike.
	 */
	EGLContext EGL_NO_CONTEXT = new EGLContext();
	EGLSurface EGL_NO_SURFACE = new EGLSurface(null);

	int EGL_SUCCESS = 0x3000;
	int EGL_ALPHA_SIZE = 0x3021;
	int EGL_BLUE_SIZE = 0x3022;
	int EGL_GREEN_SIZE = 0x3023;
	int EGL_RED_SIZE = 0x3024;
	int EGL_DEPTH_SIZE = 0x3025;
	int EGL_STENCIL_SIZE = 0x3026;
	int EGL_NONE = 0x3038;
	int EGL_RENDERABLE_TYPE = 0x3040;

	EGLDisplay eglGetDisplay(Object displayId);
	boolean eglInitialize(EGLDisplay display, int[] version);
	boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] numConfigs);
	EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs);
	EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs);
	boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
	boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
	int eglGetError();
	boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
	boolean eglDestroyContext(EGLDisplay display, EGLContext context);
	boolean eglTerminate(EGLDisplay display);
}
