package javax.microedition.khronos.egl;

/** Stand-in: a display, usable between eglInitialize and eglTerminate. */
public class EGLDisplay {
	boolean initialized;
}
