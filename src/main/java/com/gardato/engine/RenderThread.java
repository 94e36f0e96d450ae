/*
 * Runs the game's render loop on its own thread, with an OpenGL ES 2 context built through EGL.
 * Each pass turns a pause request into a pause, then blocks while paused, without a surface or
 * without focus. It rebuilds the window surface when asked, initializes the engine after the first
 * surface, and calls ELib.gameloop, swapping buffers when that returns true. GameSurfaceView
 * shares the flags below and this object's monitor, and wakes the thread with notify. When running
 * is false the loop ends, EGL is released, and the activity is finished on the UI thread.
 */
package com.gardato.engine;

import android.opengl.EGL14;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

public final class RenderThread extends Thread {

	/**
	 * The constructor stores the new thread here, and run clears it at the end, so a later resume
	 * builds a fresh thread.
	 */
	public static RenderThread instance = null;

	boolean running = true;
	boolean paused = false;
	boolean pauseRequested = false;

	SurfaceHolder surfaceHolder;
	private EglHelper eglHelper;

	boolean hasSurface = false;
	boolean needSurface = false;

	boolean sizeChanged;
	int width, height;

	boolean hasFocus = false;

	RenderThread() {
		instance = this;
	}

	@Override
	public final void run() {
		this.eglHelper = new EglHelper();
		final int eglmode = ELib.eglmode();

		// With eglmode 3, for example, the colour is 8/8/8, the depth buffer is 16 bits and there
		// is no stencil; with eglmode 0 the colour is 5/6/5 and there are no depth or stencil
		// buffers.
		final int[] spec = new int[] {
				EGL10.EGL_RED_SIZE, (eglmode & 1) == 0 ? 5 : 8,
				EGL10.EGL_GREEN_SIZE, (eglmode & 1) == 0 ? 6 : 8,
				EGL10.EGL_BLUE_SIZE, (eglmode & 1) == 0 ? 5 : 8,
				EGL10.EGL_ALPHA_SIZE, 0,
				EGL10.EGL_DEPTH_SIZE, (eglmode & 2) == 0 ? 0 : 16,
				EGL10.EGL_STENCIL_SIZE, (eglmode & 4) == 0 ? 0 : 8,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
		};

		eglHelper.egl = (EGL10) EGLContext.getEGL();
		eglHelper.display = eglHelper.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		eglHelper.egl.eglInitialize(eglHelper.display, version);
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only one config is asked for, and the first match is used.
		eglHelper.egl.eglChooseConfig(eglHelper.display, spec, configs, 1, numConfigs);
		eglHelper.config = configs[0];
		// request an OpenGL ES 2 context
		final int[] contextAttribs = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		eglHelper.context = eglHelper.egl.eglCreateContext(eglHelper.display, eglHelper.config, EGL10.EGL_NO_CONTEXT, contextAttribs);
		eglHelper.surface = null;

		// The first surface is built on the first pass that isn't blocked, which needs hasSurface
		// and so waits for surfaceCreated.
		needSurface = true;

		boolean resized = false;
		boolean wasPaused = false;
		// startup becomes true once initEngine has run; until then the engine is neither paused
		// nor stepped.
		boolean startup = false;

		while (running) {
			// Taken under the lock, so that a resume can't clear the request before paused is set.
			synchronized (this) {
				if (pauseRequested) {
					paused = true;
					pauseRequested = false;
				}
			}

			if (sizeChanged) {
				sizeChanged = false;
				// resized stays set until a frame runs, so setSize is applied just before the next
				// gameloop even if the loop blocks first.
				resized = true;
			}

			if (shouldBlock()) {
				// The engine is told it is paused only after it has started, and wasPaused pairs
				// this with paused(false) before the next frame.
				if (startup) {
					ELib.paused(true);
					wasPaused = true;
				}
				try {
					synchronized (this) {
						// Re-checked after each wake, because notify also comes for changes that
						// don't end the block.
						while (shouldBlock()) {
							this.wait();
						}
					}
				} catch (Exception err) {}
			}

			if (!running) { break; }

			if (needSurface) {
				SurfaceHolder holder;
				// The request is taken under the lock, so that a surfaceCreated during the build
				// below asks for another one.
				synchronized (this) {
					holder = this.surfaceHolder;
					needSurface = false;
				}
				// The old surface is unbound from the context before it is destroyed.
				if (eglHelper.surface != null) {
					eglHelper.egl.eglMakeCurrent(eglHelper.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					eglHelper.egl.eglDestroySurface(eglHelper.display, eglHelper.surface);
				}
				eglHelper.surface = eglHelper.egl.eglCreateWindowSurface(eglHelper.display, eglHelper.config, holder, null);
				eglHelper.egl.eglMakeCurrent(eglHelper.display, eglHelper.surface, eglHelper.surface, eglHelper.context);
				eglHelper.context.getGL();
				// On the first surface the size is reported before the engine is initialized.
				if (!startup) {
					ELib.setSize(this.width, this.height);
					startup = GameSurfaceView.initEngine();
				}
			}

			if (startup && running) {
				synchronized (this) {
					// Checked again under the lock, because pause or surface loss may have
					// happened while the surface was being built.
					if (hasSurface && !paused) {
						if (resized) {
							ELib.setSize(this.width,  this.height);
							resized = false;
						}

						if (wasPaused) {
							ELib.paused(false);
							wasPaused = false;
						}

						if (ELib.gameloop()) {
							eglHelper.egl.eglSwapBuffers(eglHelper.display, eglHelper.surface);
							// On context loss a new context is made, and the window surface is
							// built again for it on the next pass.
							if (EGL11.EGL_CONTEXT_LOST == eglHelper.egl.eglGetError()) {
								eglHelper.egl.eglDestroyContext(eglHelper.display, eglHelper.context);
								eglHelper.context = eglHelper.egl.eglCreateContext(eglHelper.display, eglHelper.config, EGL10.EGL_NO_CONTEXT, contextAttribs);
								this.needSurface = true;
							}
						}
					}
				}
			}

		}

		// Teardown runs in order: unbind, destroy the surface, destroy the context, then terminate
		// the display.
		if (eglHelper.surface != null) {
			eglHelper.egl.eglMakeCurrent(eglHelper.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			eglHelper.egl.eglDestroySurface(eglHelper.display, eglHelper.surface);
			eglHelper.surface = null;
		}
		if (eglHelper.context != null) {
			eglHelper.egl.eglDestroyContext(eglHelper.display, eglHelper.context);
			eglHelper.context = null;
		}
		if (eglHelper.display != null) {
			eglHelper.egl.eglTerminate(eglHelper.display);
			eglHelper.display = null;
		}
		Log.i("[EglHelper]", "finish");

		// Cleared before the activity finishes, so resume makes a new thread instead of calling
		// start on this finished one.
		instance = null;

		EActivity.mainapp.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				EActivity.mainapp.finish();
			}
		});
	}

	private boolean shouldBlock() {
		// When running is false this is always false, so the thread never waits and the loop can
		// exit.
		return running && (paused || (!hasSurface) || (!hasFocus));
	}

}
