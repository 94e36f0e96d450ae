/*
 * Robolectric shadow of SoundPool where loads take ids from a shared counter and report completion
 * from a fresh thread, while playback calls only add a line of text to a shared list. ServicesTest
 * joins that list and compares it whole. Both statics outlive each pool and each test, so a test
 * clears calls itself and reads last for the newest id.
 */
package com.gardato.engine;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

// The host part Robolectric lacks: asset loads that complete, and a record of the native calls.
@Implements(SoundPool.class)
public class AssetSoundPool extends ShadowSoundPool {
	/**
	 * Synchronized because calls arrive both from the test thread and from threads the tests
	 * start.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	public static volatile int last;
	@RealObject SoundPool pool;
	private SoundPool.OnLoadCompleteListener done;

	@Implementation
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener l) {
		done = l;
	}

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		int id = ++last;
		calls.add("load " + afd.getLength());
		// The listener must be set before load, or done is null in the new thread; status 0
		// reports success.
		new Thread(() -> done.onLoadComplete(pool, id, 0)).start();
		return id;
	}

	@Implementation
	protected int play(int id, float l, float r, int priority, int loop, float rate) {
		calls.add("play " + id + " " + l + " " + r + " " + loop + " " + rate);
		return id;
	}

	@Implementation
	protected void setVolume(int id, float l, float r) {
		calls.add("vol " + id + " " + l + " " + r);
	}

	@Implementation
	protected void setRate(int id, float rate) {
		calls.add("rate " + id + " " + rate);
	}

	@Implementation
	protected void stop(int id) {
		calls.add("stop " + id);
	}

	@Implementation
	protected boolean unload(int id) {
		return calls.add("unload " + id);
	}
}
