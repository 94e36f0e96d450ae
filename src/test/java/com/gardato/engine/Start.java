/*
 * Runs as a test so that Robolectric builds the sandbox. It first prints what the Application
 * already sent, then streams every later log line to standard output while it launches, sizes the
 * surface to 480x800, gives focus and waits for frame 60. finishApp ends in the exit that Host's
 * guard turns into a SecurityException, caught here to print the status.
 */
package com.gardato.engine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.swrve.sdk.am;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not a test: the Application and EActivity under Robolectric with the
 * stand-ins, a surface and focus for the render loop, a second of frames, then quit. Every log line
 * is printed; the engine's calls are tagged ELib.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws InterruptedException {
		// The Application started before this method: what it told the engine and analytics.
		System.out.println("I/ELib: " + Host.engine() + "\nI/Analytics: " + am.events);
		ShadowLog.stream = System.out;
		ActivityController<EActivity> app = Host.launch();
		GameSurfaceView view = Host.view(app.get());
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		app.windowFocusChanged(true);
		Host.await("gameloop() frame 60");
		try {
			EActivity.finishApp();
		} catch (SecurityException e) {
			System.out.println("process exit " + Host.exit.status);
		}
	}
}
