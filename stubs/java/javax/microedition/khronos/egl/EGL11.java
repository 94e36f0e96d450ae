package javax.microedition.khronos.egl;

/** Stand-in for EGL 1.1: the one constant RenderThread reads. */
public interface EGL11 extends EGL10 {
	int EGL_CONTEXT_LOST = 0x300E;
}
