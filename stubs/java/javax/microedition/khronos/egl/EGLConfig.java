package javax.microedition.khronos.egl;

/** Stand-in: a frame buffer configuration, built from the attribute list that was asked for. */
public class EGLConfig {
	final int[] spec;

	EGLConfig(int[] spec) {
		this.spec = spec.clone();
	}
}
