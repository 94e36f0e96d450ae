package javax.microedition.khronos.egl;

/**
 * Stand-in for the renderer's EGL entry point: under Robolectric the real one needs a native
 * library. These classes are loaded outside Robolectric's sandbox, so they touch no android class,
 * and getGL() hands out no GL object (the sandbox loads its own GL interfaces).
 */
public class EGLContext {
	private static final StandInEgl egl = new StandInEgl();
	volatile boolean lost; // set by a test's thread, read by the render thread

	public static EGL10 getEGL() {
		return egl;
	}

	/** Test hook: the current context is lost, as after a device sleep. */
	public static void loseCurrent() {
		EGLContext context = egl.current;
		if (context != null) context.lost = true;
	}

	public Object getGL() {
		return null;
	}
}

/**
 * Keeps the state RenderThread builds up; eglSwapBuffers takes about one 60 Hz frame, and fails
 * with EGL_CONTEXT_LOST while the current context is lost.
 */
class StandInEgl implements EGL11 {
	volatile EGLContext current;
	private volatile int error = EGL_SUCCESS;

	public EGLDisplay eglGetDisplay(Object displayId) {
		return new EGLDisplay();
	}

	public boolean eglInitialize(EGLDisplay display, int[] version) {
		display.initialized = true;
		version[0] = 1;
		version[1] = 4;
		return true;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] numConfigs) {
		// Always reports one config built from the requested list, whatever it asks for; real EGL
		// returns only configs that match, possibly none.
		if (configs != null && size > 0) configs[0] = new EGLConfig(spec);
		numConfigs[0] = 1;
		return display.initialized;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		return display.initialized ? new EGLContext() : EGL_NO_CONTEXT;
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
		return display.initialized ? new EGLSurface(window) : EGL_NO_SURFACE;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		// Records the context even when the display is not initialized, while real EGL leaves the
		// current context unchanged when the call fails.
		current = context;
		return display.initialized;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		try {
			Thread.sleep(16);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (current != null && current.lost) {
			error = EGL_CONTEXT_LOST;
			return false;
		}
		return surface != EGL_NO_SURFACE;
	}

	public int eglGetError() {
		int last = error;
		error = EGL_SUCCESS;
		return last;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		display.initialized = false;
		return true;
	}
}
