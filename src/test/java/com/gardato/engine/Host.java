/*
 * Static helpers that every test in the package shares. launch installs ExitGuard once and builds
 * EActivity through Robolectric's full lifecycle, and the log helpers read Robolectric's captured
 * log by tag, with engine() giving the ELib lines that tests assert on. stopRenderThread returns
 * at once when no render thread exists, so it can follow any test.
 */
package com.gardato.engine;

import static org.junit.Assert.fail;

import android.view.ViewGroup;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the app started under Robolectric as Android starts it, and what the
 * engine stand-in (stubs/native) has been told. Every test runs in one sandbox, since the engine's
 * native library binds to one class loader.
 */
public final class Host {
	/** Holds the System.exit that EActivity.finish() ends in, so that the test JVM goes on. */
	public static final class ExitGuard extends SecurityManager {
		/**
		 * volatile because it is set on whichever thread calls exit and read on the test thread.
		 */
		public volatile Integer status;

		/**
		 * Every other check passes, so installing the manager restricts nothing but exit.
		 */
		@Override
		public void checkPermission(Permission perm) {}

		@Override
		public void checkExit(int status) {
			// Only an exit with an EActivity frame on its stack is blocked; any other exit goes
			// ahead.
			for (StackTraceElement caller : new Throwable().getStackTrace()) {
				if (caller.getClassName().equals(EActivity.class.getName())) {
					this.status = status;
					throw new SecurityException("exit " + status);
				}
			}
		}
	}

	public static final ExitGuard exit = new ExitGuard();

	public static ActivityController<EActivity> launch() {
		// Comparing first avoids installing the manager again on every launch.
		if (System.getSecurityManager() != exit) System.setSecurityManager(exit);
		return Robolectric.buildActivity(EActivity.class).setup();
	}

	/** The content view: the game's surface. */
	public static GameSurfaceView view(EActivity activity) {
		// Expects the surface as the first child of the content frame; anything else fails the
		// cast.
		return (GameSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	public static List<String> engine() {
		return logs("ELib");
	}

	/** Waits up to five seconds for the engine to be told call, from whatever thread. */
	public static void await(String call) throws InterruptedException {
		for (int i = 0; i < 500 && !engine().contains(call); i++) Thread.sleep(10);
		if (!engine().contains(call)) fail(call + " not in " + engine());
	}

	/** Stops the render thread the way EActivity.finish() does, and waits for its teardown. */
	public static void stopRenderThread() throws InterruptedException {
		RenderThread thread = RenderThread.instance;
		if (thread == null) return;
		thread.running = false;
		// notify needs the thread's monitor; without it a render thread parked in wait() on that
		// object would never see running turn false, and join would hang.
		synchronized (thread) {
			thread.notify();
		}
		thread.join();
	}
}
