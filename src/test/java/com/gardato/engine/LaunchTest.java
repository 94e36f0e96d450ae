/*
 * A single Robolectric test that launches EActivity through its whole start-up and checks each
 * subsystem it touches. These are analytics started with its key, a fullscreen keep-awake window
 * without an action bar, ads and crash reporting, the engine's save paths, the surface's pixel
 * format and the first rotation report.
 */
package com.gardato.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.swrve.sdk.am;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchStartsServicesAndTheEngine() throws ReflectiveOperationException {
		// A new process: no rotation reported yet.
		Field lastRotation = EActivity.class.getDeclaredField("lastRotation");
		// lastRotation is static and survives earlier tests in the shared sandbox; -1 makes launch
		// report a rotation, as a fresh process would.
		lastRotation.setAccessible(true);
		lastRotation.set(null, -1);
		EActivity activity = Host.launch().get();

		assertTrue(am.events.contains("start 1234 stand-in-key"));
		int flags = activity.getWindow().getAttributes().flags;
		// Masking with each flag checks that it is set, whatever other flags are.
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertNull(activity.getSupportActionBar());
		assertTrue(Host.logs("Ads").contains("showResumeIntersititial"));
		assertTrue(Fabric.kits[0] instanceof Crashlytics);

		// The expected save path is resolved here with the same getDir("rms", 0) call, so it
		// matches on any host.
		assertTrue(Host.engine().contains("setPaths(" + activity.getDir("rms", 0).getPath() + ", null)"));
		GameSurfaceView view = Host.view(activity);
		// The stand-in's eglmode 3 asks for 8-bit colour.
		assertEquals(PixelFormat.RGBA_8888, shadowOf(view).getFakeSurfaceHolder().getRequestedFormat());
		// The default display is taller than wide at rotation 0: natural portrait, code 8.
		assertEquals(0, EActivity.helper(14, 0, 0));
		assertTrue(Host.engine().contains("didRotate(8)"));
	}
}
