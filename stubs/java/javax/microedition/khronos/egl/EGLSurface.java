package javax.microedition.khronos.egl;

/** Stand-in: a window surface over the native window (the SurfaceHolder) it was made for. */
public class EGLSurface {
	final Object window;

	EGLSurface(Object window) {
		this.window = window;
	}
}
