package com.gardato.engine;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

/**
 * UI-thread callbacks write these flags under this object's monitor, and run() reads them on each
 * pass.
 */
public final class RenderThread extends Thread {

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

		final int i8 = 8;
		final int i6 = 6;
		final int i5 = 5;
		final int i16 = 16;

		// For example, eglmode 3 gives 8/8/8 colour, 16-bit depth, no stencil and no alpha.
		final int[] spec = new int[] {
				EGL10.EGL_RED_SIZE, (eglmode & 1) == 0 ? i5 : i8,
				EGL10.EGL_GREEN_SIZE, (eglmode & 1) == 0 ? i6 : i8,
				EGL10.EGL_BLUE_SIZE, (eglmode & 1) == 0 ? i5 : i8,
				EGL10.EGL_ALPHA_SIZE, 0,
				EGL10.EGL_DEPTH_SIZE, (eglmode & 2) == 0 ? 0 : i16,
				EGL10.EGL_STENCIL_SIZE, (eglmode & 4) == 0 ? 0 : i8,
				EGL10.EGL_RENDERABLE_TYPE, 4, // OpenGL ES 2 bit
				EGL10.EGL_NONE
		};

		EglHelper helper = this.eglHelper;
		helper.egl = (EGL10) EGLContext.getEGL();
		helper.display = helper.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		helper.egl.eglInitialize(helper.display, version);
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only the first matching config is used.
		helper.egl.eglChooseConfig(helper.display, spec, configs, 1, numConfigs);
		helper.config = configs[0];
		// request an OpenGL ES 2 context (EGL_CONTEXT_CLIENT_VERSION = 2)
		final int[] contextAttribs = new int[] { 12440, 2, EGL10.EGL_NONE };
		helper.context = helper.egl.eglCreateContext(helper.display, helper.config, EGL10.EGL_NO_CONTEXT, contextAttribs);
		helper.surface = null;

		needSurface = true;

		boolean resized = false;
		boolean wasPaused = false;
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
				resized = true;
			}

			if (shouldBlock()) {
				// The engine is told about a pause only once it has started.
				if (startup) {
					ELib.paused(true);
					wasPaused = true;
				}
				try {
					synchronized (this) {
						// Looping guards against spurious wakeups and notifies that don't change
						// the state.
						while (shouldBlock()) {
							this.wait();
						}
					}
				} catch (Exception err) {}
			}

			if (!running) { break; }

			if (needSurface) {
				EglHelper surfaceHelper = this.eglHelper;
				SurfaceHolder holder;
				// The request is taken under the lock, so that a surfaceCreated during the build
				// below asks for another one.
				synchronized (this) {
					holder = this.surfaceHolder;
					needSurface = false;
				}
				// The old surface is unbound before it is destroyed.
				if (surfaceHelper.surface != null) {
					surfaceHelper.egl.eglMakeCurrent(surfaceHelper.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					surfaceHelper.egl.eglDestroySurface(surfaceHelper.display, surfaceHelper.surface);
				}
				surfaceHelper.surface = surfaceHelper.egl.eglCreateWindowSurface(surfaceHelper.display, surfaceHelper.config, holder, null);
				surfaceHelper.egl.eglMakeCurrent(surfaceHelper.display, surfaceHelper.surface, surfaceHelper.surface, surfaceHelper.context);
				surfaceHelper.context.getGL();
				// For the first surface only, the size is passed in before the engine is
				// initialised.
				if (!startup) {
					ELib.setSize(this.width, this.height);
					startup = GameSurfaceView.initEngine();
				}
			}

			if (startup && running) {
				synchronized (this) {
					// Checked again under the lock, since the UI thread may have cleared
					// hasSurface in the meantime.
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
							EglHelper swapHelper = this.eglHelper;
							swapHelper.egl.eglSwapBuffers(swapHelper.display, swapHelper.surface);
							// On context loss a new context is made, and the window surface is
							// built again for it on the next pass.
							if (EGL11.EGL_CONTEXT_LOST == swapHelper.egl.eglGetError()) {
								swapHelper.egl.eglDestroyContext(swapHelper.display, swapHelper.context);
								swapHelper.context = swapHelper.egl.eglCreateContext(swapHelper.display, swapHelper.config, EGL10.EGL_NO_CONTEXT, contextAttribs);
								this.needSurface = true;
							}
						}
					}
				}
			}

		}

		// Teardown runs in order: unbind, destroy the surface, destroy the context, terminate the
		// display.
		EglHelper finishHelper = this.eglHelper;
		if (finishHelper.surface != null) {
			finishHelper.egl.eglMakeCurrent(finishHelper.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			finishHelper.egl.eglDestroySurface(finishHelper.display, finishHelper.surface);
			finishHelper.surface = null;
		}
		if (finishHelper.context != null) {
			finishHelper.egl.eglDestroyContext(finishHelper.display, finishHelper.context);
			finishHelper.context = null;
		}
		if (finishHelper.display != null) {
			finishHelper.egl.eglTerminate(finishHelper.display);
			finishHelper.display = null;
		}
		Log.i("[EglHelper]", "finish");

		instance = null;

		// The activity has to finish on the UI thread.
		EActivity.mainapp.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				EActivity.mainapp.finish();
			}
		});
	}

	private boolean shouldBlock() {
		return running && (paused || (!hasSurface) || (!hasFocus));
	}

}
