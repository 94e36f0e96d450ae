/*
 * Robolectric tests of the static services that EActivity offers the engine, from sound, music and
 * HTTP to APK reads, links, alerts, device facts and the remaining helper codes. Calls the engine
 * makes from its own threads go through off(), which runs them on a new thread and then drains the
 * main looper so that posted UI work is done before the asserts. Results come back either as
 * records in Robolectric's shadows or as engine log lines read through Host.
 */
package com.gardato.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// The engine calls from its own threads.
	private static void off(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		// Waits at most five seconds, and a thread still running fails the test, so a blocked call
		// can't hang the suite.
		t.join(5000);
		assertFalse(t.isAlive());
		// Runs whatever the call posted to the main thread, such as building a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void soundEffects() throws Exception {
		Host.launch();
		off(() -> {
			EActivity.mscinit(2);
			EActivity.mscunload(0);
			// Cleared after init and unload, so the compared log starts at the load.
			AssetSoundPool.calls.clear();
			EActivity.mscloadsound(0, "beep.wav");
		});
		EActivity.mscplay(0);
		EActivity.mscplay(0);
		EActivity.mscvolume(0, 1.5f);
		EActivity.mscpitch(0, 1f);
		EActivity.mscstop(0);
		EActivity.mscvolume(0, 0.5f);
		EActivity.mscplay(0);
		EActivity.mscclear();
		EActivity.mscplay(0);
		EActivity.mscpaused(true);
		EActivity.mscpaused(false);
		EActivity.mscstop(0);
		EActivity.mscpaused(true);
		EActivity.mscpaused(false);
		EActivity.mscunload(0);
		// The expected string is the exact SoundPool sequence, with each S replaced by the newest
		// load id. 444 is the length the load reports, and loop -1 means repeat forever.
		String play = "play S 0.0 0.0 -1 0.99,";
		assertEquals(("load 444," + play + "vol S 0.99 0.99,rate S 0.99,vol S 0.0 0.0,vol S 0.0 0.0,"
				+ "vol S 0.0 0.0,stop S," + play + "vol S 0.0 0.0,stop S,unload S").replace("S", "" + AssetSoundPool.last),
				String.join(",", AssetSoundPool.calls));
	}

	@Test
	public void music() {
		Host.launch();
		// Every data source reports 1500 ms, so playback started at 0 ends within the two idle
		// seconds further down.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ShadowMediaPlayer[] mp = new ShadowMediaPlayer[1];
		// Captures the shadow of the player EActivity creates, so that its volume can be read.
		ShadowMediaPlayer.setCreateListener((p, s) -> mp[0] = s);
		try {
			assertTrue(EActivity.bgload("beep.wav"));
			assertFalse(EActivity.bgload("beep.wav"));
			EActivity.bgplay(false, 500);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(EActivity.bgisplaying());
			// Returns the current position, 500 here, where playback was started.
			assertEquals(500, EActivity.bgSeek(-1));
			EActivity.bgstop();
			assertFalse(EActivity.bgisplaying());
			EActivity.bgvol(0.5f);
			assertEquals(0.5f, mp[0].getLeftVolume(), 0);
			EActivity.bgplay(false, 0);
			// A 1500 ms track started at 0 reaches its end within two seconds of looper time, and
			// the engine hears this as respond(11, 0, 0).
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			assertTrue(Host.engine().contains("respond(11, 0, 0)"));
		} finally {
			// Unloaded in finally so that a failure leaves no player for later tests.
			EActivity.bgunload();
		}
		assertFalse(EActivity.bgisplaying());
		assertFalse(EActivity.bgload("none.wav"));
	}

	@Test
	public void httpPost() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the URL.
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		srv.createContext("/", x -> {
			String q = x.getRequestURI().getRawQuery();
			// Records the raw query when there is one, else the Content-Type and body, so the list
			// shows how each request was sent.
			got.add(q != null ? q : x.getRequestHeaders().getFirst("Content-Type") + " " + new String(x.getRequestBody().readAllBytes()));
			// A request with a query is answered chunked, with no Content-Length.
			x.sendResponseHeaders(200, q != null ? 0 : 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		srv.start();
		String url = "http://127.0.0.1:" + srv.getAddress().getPort() + "/p";
		try {
			// The last argument picks the content type: 1 gives form encoding and 0 octet-stream,
			// as the expected list shows.
			EActivity.httpPost(url, 7, "a=1".getBytes(), 1);
			Host.await("httpResponse(200, ok, 7)");
			EActivity.httpPost(url, 8, "xy".getBytes(), 0);
			Host.await("httpResponse(200, ok, 8)");
			// With a null body and a query in the URL, the space must arrive as %20 while the
			// parts already escaped stay as they are.
			EActivity.httpPost(url + "?q=a%26b%3D+c%2B d", 10, null, 0);
			Host.await("httpResponse(200, ok, 10)");
			assertEquals(Arrays.asList("application/x-www-form-urlencoded a=1", "application/octet-stream xy", "q=a%26b%3D+c%2B%20d"), got);
		} finally {
			srv.stop(0);
		}
		// Once the server has stopped the connection fails, and the engine hears status 0 with a
		// null body.
		EActivity.httpPost(url, 9, "z".getBytes(), 0);
		Host.await("httpResponse(0, null, 9)");
	}

	@Test
	public void readApk() throws Exception {
		Host.launch();
		long at = EActivity.readApk("beep.wav");
		// The high 32 bits hold 444, the length the sound load also reports, and the low 32 bits
		// hold the entry's offset in the APK, where RIFF begins.
		assertEquals(444, at >>> 32);
		byte[] b = new byte[4];
		try (RandomAccessFile f = new RandomAccessFile(app.getPackageResourcePath(), "r")) {
			// Masking with 0xffffffffL keeps the offset unsigned; an int cast would turn offsets
			// past 2 GB negative.
			f.seek(at & 0xffffffffL);
			f.readFully(b);
		}
		assertEquals("RIFF", new String(b));
		assertEquals(0, EActivity.readApk("none.wav"));
	}

	@Test
	public void linksAndRating() {
		Host.launch();
		ShadowApplication sa = shadowOf(app);
		EActivity.openURL("http://example.test/a");
		Intent i = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://example.test/a", i.getDataString());
		// Helper 2 opens the store page through a market: link.
		EActivity.helper(2, 0, 0);
		assertEquals("market://details?id=" + app.getPackageName(), sa.getNextStartedActivity().getDataString());
		// No market app: the web page.
		String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = ri.activityInfo.name = "web";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), ri);
		// With checkActivities(true), startActivity fails for an intent that nothing resolves, so
		// the market link fails and helper 3 falls back to the web page registered above.
		sa.checkActivities(true);
		try {
			EActivity.helper(3, 0, 0);
			assertEquals(web, sa.getNextStartedActivity().getDataString());
		} finally {
			sa.checkActivities(false);
		}
	}

	@Test
	public void alert() throws Exception {
		Host.launch();
		for (int k = 0; k < 3; k++) {
			// Button ids are ok and ok + 1: 0 and 1, 10 and 11, 20 and 21 over the three rounds.
			long ok = 10 * k;
			off(() -> EActivity.showAlert("T", "M", "OK", "No", ok, ok + 1));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("T", shadowOf(d).getTitle());
			assertEquals("M", shadowOf(d).getMessage());
			assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
			assertEquals("No", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
			// Round 0 presses positive, round 1 negative, round 2 cancels; the expected callbacks
			// 0, 11 and 20 show that cancel reports the positive id.
			if (k == 2) d.cancel();
			else d.getButton(k == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(d.isShowing());
			List<String> e = Host.engine();
			assertEquals("callback(" + (k == 1 ? 11 : ok) + ", 0)", e.get(e.size() - 1));
		}
	}

	@Test
	public void deviceFacts() throws Exception {
		Host.launch();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", EActivity.getUDID());
		Locale was = Locale.getDefault();
		// pt_BR checks that language and country come back separately.
		Locale.setDefault(new Locale("pt", "BR"));
		try {
			assertEquals("pt", EActivity.getLocale());
			assertEquals("BR", EActivity.getCountry());
		} finally {
			Locale.setDefault(was);
		}
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("acme Z");
		// A model that already starts with the manufacturer is used as is, capitalised; otherwise
		// the capitalised manufacturer goes in front, so "X1" becomes "Acme X1".
		assertEquals("Acme Z", EActivity.getDeviceName());
		ShadowBuild.setModel("X1");
		assertEquals("Acme X1", EActivity.getDeviceName());
		assertEquals(120, EActivity.getVersion());

		// Without a signature getSec gives -1; with one it gives the CRC32 of the certificate
		// bytes cast to int.
		assertEquals(-1, EActivity.getSec());
		byte[] cert = { 1, 2, 3, 4 };
		PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		pi.signatures = new Signature[] { new Signature(cert) };
		CRC32 crc = new CRC32();
		crc.update(cert);
		assertEquals((int) crc.getValue(), EActivity.getSec());

		assertTrue(EActivity.isOnline());
		// No active network counts as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(EActivity.isOnline());
		EActivity.vibrate(40);
		assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void helperCodes() {
		Host.launch();
		// Helper 13 returns 0 and leaves both flags true in the alxprfs preferences; 11 and the
		// unknown 99 also return 0.
		assertEquals(0, EActivity.helper(13, 0, 0));
		SharedPreferences p = app.getSharedPreferences("alxprfs", 0);
		assertTrue(p.getBoolean("alxprevsr", false));
		assertTrue(p.getBoolean("alxpostvsr", false));
		assertEquals(0, EActivity.helper(11, 0, 0));
		assertEquals(0, EActivity.helper(99, 0, 0));
	}
}
