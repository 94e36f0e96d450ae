/*
 * Robolectric tests of how EActivity and its GameSurfaceView drive the engine, from the render
 * loop and pausing to input, orientation, the accelerometer and shutdown. Every check reads the
 * engine's log lines through Host, polling for them because the render thread writes them on its
 * own schedule. Tests that need frames call start() first, and the @After method joins the render
 * thread so the next test begins without one.
 */
package com.gardato.engine;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.*;

import java.lang.reflect.Method;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
	private ActivityController<EActivity> c;
	private SurfaceHolder sh;

	@After
	public void stop() throws InterruptedException {
		Host.stopRenderThread();
	}

	private GameSurfaceView view() {
		return Host.view(c.get());
	}

	// A 480x800 surface and window focus let the render loop run.
	private void start() {
		c = Host.launch();
		sh = shadowOf(view()).getFakeSurfaceHolder();
		view().surfaceCreated(sh);
		view().surfaceChanged(sh, 1, 480, 800);
		c.windowFocusChanged(true);
	}

	/**
	 * Keeps the log's order, so get(0) is the earliest matching call.
	 */
	private static List<String> calls(String prefix) {
		List<String> l = new ArrayList<>();
		for (String s : Host.engine()) if (s.startsWith(prefix)) l.add(s);
		return l;
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, and a timeout fails with the whole log
	 * in the message.
	 */
	private static void await(String prefix, int n) throws InterruptedException {
		for (int i = 0; i < 500 && calls(prefix).size() < n; i++) Thread.sleep(10);
		assertTrue(prefix + " in " + Host.engine(), calls(prefix).size() >= n);
	}

	@Test
	public void renderLoopDrivesTheEngine() throws Exception {
		start();
		// The stand-in logs frames 1, 2, then every 60th.
		await("gameloop()", 2);
		List<String> e = Host.engine();
		int s = e.indexOf("setSize(480, 800)"), init = e.indexOf("init(" + c.get().getPackageResourcePath() + ", false, 160, false)");
		// indexOf gives -1 for an absent line, so this chain also proves that setSize and init
		// were both logged, in that order, before the first frame.
		assertTrue(-1 < s && s < init && init < e.indexOf(calls("gameloop()").get(0)));
		// Swapping to 800x480 while running must reach the engine as a new setSize.
		view().surfaceChanged(sh, 1, 800, 480);
		Host.await("setSize(800, 480)");
		// A lost context (device sleep) is made again while the surface stays: frames go on.
		int frames = calls("gameloop()").size();
		javax.microedition.khronos.egl.EGLContext.loseCurrent();
		// Waits for two frames beyond the count taken just before, since frames keep coming.
		await("gameloop()", frames + 2);
		Host.stopRenderThread();
		// Stopping clears the static instance, and EglHelper must log that it finished the
		// context.
		assertNull(RenderThread.instance);
		assertTrue(Host.logs("[EglHelper]").contains("finish"));
	}

	@Test
	public void pauseBlocksTheLoopAndResumeWakesIt() throws Exception {
		start();
		await("gameloop()", 1);
		try {
			EActivity.setOrientation(4);
			// Clears the requested orientation so that the check after resume shows the stored
			// code 4 was applied again as landscape, 0.
			c.get().setRequestedOrientation(-1);
			c.pause();
			Host.await("paused(true)");
			RenderThread t = RenderThread.instance;
			// Polls up to a second for the paused render thread to park in a wait.
			for (int i = 0; i < 100 && t.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
			assertEquals(Thread.State.WAITING, t.getState());
			c.resume();
			Host.await("paused(false)");
			assertEquals(0, c.get().getRequestedOrientation()); // landscape again
		} finally {
			// Restores the unspecified code so that later tests in the shared sandbox don't start
			// in landscape.
			EActivity.setOrientation(-1);
		}
	}

	// Pointers get ids 3, 7 at indices 0, 1.
	private static MotionEvent ev(int action, float... xy) {
		// Builds n pointers from 2n coordinates; the ids array always has two entries, but obtain
		// reads only the first n.
		int n = xy.length / 2;
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		return obtain(0, 0, action, n, new int[] {3, 7}, pc, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineByPointerId() {
		c = Host.launch();
		// The pointer index sits in the action's upper bits: 1 shifted by
		// ACTION_POINTER_INDEX_SHIFT (8) gives 0x100, so POINTER_DOWN | i1 names index 1, id 7.
		int i1 = 1 << ACTION_POINTER_INDEX_SHIFT;
		GameSurfaceView v = view();
		assertTrue(v.onTouchEvent(ev(ACTION_DOWN, 10, 20)));
		v.onTouchEvent(ev(ACTION_POINTER_DOWN | i1, 10, 20, 30, 40));
		v.onTouchEvent(ev(ACTION_MOVE, 11, 21, 31, 41));
		v.onTouchEvent(ev(ACTION_POINTER_UP | i1, 11, 21, 31, 41));
		v.onTouchEvent(ev(ACTION_UP, 12, 22));
		// POINTER_DOWN and POINTER_UP report only the indexed pointer, MOVE reports every pointer,
		// and the final UP ends id 3 at its last coordinates.
		assertEquals(Arrays.asList("touchesBegan(3, 10.0, 20.0)", "touchesBegan(7, 30.0, 40.0)",
				"touchesMoved(3, 11.0, 21.0)", "touchesMoved(7, 31.0, 41.0)",
				"touchesEnded(7, 31.0, 41.0)", "touchesEnded(3, 12.0, 22.0)"), calls("touches"));
	}

	@Test
	public void keysReachTheEngine() {
		EActivity a = Host.launch().get();
		a.onKeyDown(29, new KeyEvent(KeyEvent.ACTION_DOWN, 29)); // KEYCODE_A
		a.onKeyUp(29, new KeyEvent(KeyEvent.ACTION_UP, 29));
		assertEquals(Arrays.asList("key(29, true)", "key(29, false)"), calls("key("));
	}

	@Test
	public void orientationCodesRotationsAndNaturalLandscape() throws Exception {
		Display dd = ShadowDisplay.getDefaultDisplay();
		ShadowDisplay d = shadowOf(dd);
		// Swapping width and height makes the display wider than tall at rotation 0, which helper
		// 14 must report as 1; restoring them gives 0.
		int w = dd.getWidth(), h = dd.getHeight();
		d.setWidth(h);
		d.setHeight(w);
		Host.launch();
		assertEquals(1, EActivity.helper(14, 0, 0));
		d.setWidth(w);
		d.setHeight(h);
		Host.launch();
		assertEquals(0, EActivity.helper(14, 0, 0));

		// code, SCREEN_ORIENTATION_*: portrait 1, reverse portrait 9, reverse landscape 8, landscape 0,
		// sensor landscape 6, sensor portrait 7, unspecified -1
		for (int[] p : new int[][] {{8, 1}, {2, 9}, {1, 8}, {4, 0}, {5, 6}, {10, 7}, {-1, -1}}) {
			EActivity.setOrientation(p[0]);
			assertEquals(p[1], EActivity.mainapp.getRequestedOrientation());
		}

		// What the orientation listener calls; it delivers nothing under Robolectric.
		Method u = EActivity.class.getDeclaredMethod("updateRotation");
		u.setAccessible(true);
		int before = calls("didRotate").size();
		try {
			// Each rotation is applied twice but expected once, so updateRotation reports only
			// changes; rotations 1, 2, 3, 0 give codes 4, 2, 1, 8.
			for (int r : new int[] {1, 2, 3, 0}) {
				d.setRotation(r);
				u.invoke(null);
				u.invoke(null);
			}
		} finally {
			// Resets to rotation 0 even on failure; on success it is already 0, so this adds no
			// didRotate.
			d.setRotation(0);
			u.invoke(null);
		}
		List<String> r = calls("didRotate");
		assertEquals(Arrays.asList("didRotate(4)", "didRotate(2)", "didRotate(1)", "didRotate(8)"), r.subList(before, r.size()));
	}

	@Test
	public void accelerometerFillsTheArrayWhileEnabled() {
		ShadowSensorManager ss = shadowOf(Host.launch().get().getSystemService(SensorManager.class));
		Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ss.addSensor(s);
		// Enabling registers a listener, whose values then fill the array getAccel returns.
		EActivity.sensor(true);
		assertTrue(ss.hasListener(ss.getListeners().get(0), s));
		ss.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {4, -9, 2}).build());
		assertArrayEquals(new double[] {4, -9, 2}, EActivity.getAccel(), 0);
		// After disabling, a new event must leave the last values in place.
		EActivity.sensor(false);
		ss.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] {1, 1, 1}).build());
		assertArrayEquals(new double[] {4, -9, 2}, EActivity.getAccel(), 0);
	}

	@Test
	public void finishAppTearsDownAndExits() throws Exception {
		start();
		await("gameloop()", 1);
		RenderThread t = RenderThread.instance;
		// Helper 4 runs the billing setup, as BillingTest's setup() does, so the purchase request
		// of helper 5 is answered with iapRespond(7, 0, 0).
		EActivity.helper(4, 0, 0);
		EActivity.helper(5, 0, 0);
		assertTrue(Host.engine().contains("iapRespond(7, 0, 0)")); // billing ready: the purchase goes ahead
		// Cleared so that the assertion below sees only the status of this exit.
		Host.exit.status = null;
		try {
			// runOnUiThread runs finish() at once on the main thread.
			EActivity.finishApp();
			// Reached only if no exit was tried; ExitGuard turns an exit from EActivity into the
			// SecurityException caught below.
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals(Integer.valueOf(0), Host.exit.status);
		}
		assertNull(RenderThread.instance);
		assertFalse(t.isAlive());
		// With billing torn down, the same request now gets iapRespond(6, 0, 1), as BillingTest
		// sees after EIAP.onDestroy.
		EActivity.helper(5, 0, 0);
		assertTrue(Host.engine().contains("iapRespond(6, 0, 1)"));
	}
}
