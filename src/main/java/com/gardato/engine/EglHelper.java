/*
 * Holds the EGL handles that RenderThread fills in, makes current and releases in its run loop.
 */
package com.gardato.engine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class EglHelper {
	EGL10 egl;
	EGLDisplay display;
	EGLContext context;
	EGLSurface surface;
	EGLConfig config;
}
