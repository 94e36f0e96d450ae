/*
 * Runs the game's single Android activity, which hosts a GameSurfaceView and exposes static bridge
 * methods for the engine in ELib: rotation and accelerometer input, looping SoundPool effects and
 * one MediaPlayer background track, HTTP requests, store links, dialogs and device details.
 * onCreate stores the instance in the static mainapp, and every static method goes through that
 * reference, so none may run before the activity is created. Lifecycle callbacks drive shared
 * static state: onPause stops sound streams, the game view and the orientation listener, and
 * onResume restarts them and reapplies the requested orientation. The msc methods need mscinit
 * first, and the bg methods other than bgload do nothing until bgload has succeeded.
 */
package com.gardato.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ads.ad.ADCode;
import com.gardato.modules.EIAP;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.zip.CRC32;

public class EActivity extends AppCompatActivity
{
	/**
	 * Indexed by the store number from EIAP.getStore(). rateApp clamps out-of-range numbers to 0
	 * and pairs each market prefix with the web prefix at the same index in storeWebPrefixes,
	 * which it uses when the market scheme cannot be opened.
	 */
	private static final String[] storeMarketPrefixes = { "market://details?id=", "amzn://apps/android?p=", "samsungapps://ProductDetail/" };
	private static final String[] storeWebPrefixes = { "http://play.google.com/store/apps/details?id=", "http://www.amazon.com/gp/mas/dl/android?p=", "http://www.samsungapps.com/appquery/appDetail.as?appId=" };

	private GameSurfaceView gameView = null;
	/**
	 * Set first in onCreate; updateRotation and every static helper dereference it.
	 */
	public static EActivity mainapp = null;

	/**
	 * True when the display is wider than tall in its rotation-0 position; set in onCreate and
	 * read by updateRotation and helper case 14.
	 */
	static boolean naturalLandscape = false;
	/**
	 * Holds the game's orientation code, not an ActivityInfo constant; onResume compares it with
	 * SCREEN_ORIENTATION_UNSPECIFIED only to tell whether setOrientation was ever called.
	 */
	private static int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	/**
	 * -1 matches no Surface rotation, so the first updateRotation call always reports to ELib.
	 */
	private static int lastRotation = -1;
	private static OrientationEventListener orientationListener = null;
	/**
	 * Latest accelerometer x, y and z; getAccel hands out this same array, so callers see it
	 * change in place as sensor events arrive.
	 */
	private static double[] accel = new double[3];

	/**
	 * Counts SoundPool loads started but not yet reported by onLoadComplete; while it is above
	 * zero most msc methods leave streams untouched.
	 */
	private static volatile int pendingLoads = 0;
	private static SoundPool soundPool;
	private static int soundCount = 0;
	/**
	 * soundIds hold sample ids (0 means nothing loaded), streamIds hold each slot's looping stream
	 * (0 means none), and soundEnabled records whether the game wants the slot audible; all three
	 * have length soundCount.
	 */
	private static int[] soundIds;
	private static int[] streamIds;
	private static boolean[] soundEnabled;
	private static MediaPlayer bgPlayer = null;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		mainapp = this;

		// Window features and flags are applied before super.onCreate and setContentView, which
		// requestWindowFeature requires.
		getDelegate().requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		hideSystemUi();

        super.onCreate(savedInstanceState);

		ADCode.initView(mainapp);
		ADCode.showResumeIntersititial();

		io.fabric.sdk.android.Fabric.with(mainapp, new Crashlytics(), new CrashlyticsNdk());

		EIAP.init(false);
		ELib.setPaths(getDir("rms", MODE_PRIVATE).getPath(), null);
		gameView = new GameSurfaceView(this);

		setContentView(gameView);

        // Check natural orientation of device
        Display display = ((WindowManager) mainapp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // 1 means the display is currently taller than wide, 2 wider than tall, 0 square.
        int shape = display.getWidth() < display.getHeight() ? 1 : (display.getWidth() > display.getHeight() ? 2 : 0);
        int rotation = display.getRotation();
        // Wide at rotation 0 or 180, or tall at 90 or 270, means landscape in the natural
        // position; e.g. 1280x800 at ROTATION_0 gives shape 2 and true. A square display gives
        // false.
        naturalLandscape = (shape == 2 && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
							(shape == 1 && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));
        
        // The listener is static and created once; onResume enables it and onPause disables it, so
        // creating it here does not start it.
        if (orientationListener == null)
        {
        	orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        	{
        		@Override
        		public void onOrientationChanged(int orientation)
        		{
        			updateRotation();
        		}
        	};
        }
        // Reports the starting rotation at once instead of waiting for the first orientation
        // change.
        updateRotation();      
	}


	/**
	 * Sends ELib.didRotate a code only when the display rotation differs from lastRotation, using
	 * the numbers setOrientation takes: 8 portrait, 4 landscape, 2 reverse portrait, 1 reverse
	 * landscape. E.g. a phone (naturalLandscape false) at ROTATION_90 gives 4, and so does a
	 * natural-landscape tablet at ROTATION_0.
	 */
	private static void updateRotation()
	{
		int rotation = ((WindowManager) mainapp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		if (rotation != lastRotation)
		{
			lastRotation = rotation;
			int r = 0;
			switch (rotation)
			{
				case Surface.ROTATION_0:
					r = naturalLandscape ? 4 : 8;
					break;
				case Surface.ROTATION_90:
					r = naturalLandscape ? 2 : 4;
					break;
				case Surface.ROTATION_180:
					r = naturalLandscape ? 1 : 2;
					break;
				case Surface.ROTATION_270:
					r = naturalLandscape ? 8 : 1;
					break;
				// An unknown rotation sends nothing, but lastRotation has already taken its value.
				default:
					return;
			}
			ELib.didRotate(r);
		}
	}


	/**
	 * Kept in a static field so sensor(false) unregisters the same object that sensor(true)
	 * registered.
	 */
	private static final SensorEventListener accelListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			accel[0] = event.values[0];
			accel[1] = event.values[1];
			accel[2] = event.values[2];
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};


	/**
	 * SENSOR_DELAY_GAME delivers events faster than the orientation listener's
	 * SENSOR_DELAY_NORMAL.
	 */
	public static void sensor(boolean enable)
	{
		SensorManager sm = (SensorManager) mainapp.getSystemService(Context.SENSOR_SERVICE);
		if (enable) sm.registerListener(accelListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		else sm.unregisterListener(accelListener);
	}


	public static double[] getAccel()
	{
		return accel;
	}


	/**
	 * Maps 8 to portrait, 2 to reverse portrait, 1 to reverse landscape, 4 to landscape, 5 to
	 * sensor landscape and 10 to sensor portrait; any other code unlocks the orientation.
	 */
	public static void setOrientation(int orientation)
	{
		requestedOrientation = orientation;
		switch (orientation)
		{
			case 8:
				mainapp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2:
				mainapp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case 1:
				mainapp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case 5:
				mainapp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case 4:
				mainapp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 10:
				mainapp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			default:
				mainapp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}


	@Override
	public void onNewIntent(Intent intent)
	{
		// Makes getIntent return the newest intent when the running activity is launched again.
		setIntent(intent);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
	}


	/**
	 * super is not called, so no view or window state is written into outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	}


	@Override
	protected void onPause()
	{
		ADCode.onPause();

		if (orientationListener != null) orientationListener.disable();
		if (gameView != null) GameSurfaceView.pause();
		// Stops each looping stream and zeroes its id; soundEnabled is kept, so onResume restarts
		// the same slots.
		mscpaused(true);
		super.onPause();
	}


	@Override
	protected void onResume()
	{
		ADCode.onResume();
		super.onResume();
		// Restarted streams begin at volume 0, so the game must call mscvolume before they are
		// heard.
		mscpaused(false);

		// Reapplies the last requested orientation after the activity returns.
		if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) setOrientation(requestedOrientation);
		if (gameView != null) GameSurfaceView.resume();
		if (orientationListener != null) orientationListener.enable();
		scheduleHideSystemUi();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			scheduleHideSystemUi();
		}
	}


	private void scheduleHideSystemUi()
	{
		// A Handler built this way binds to the calling thread's looper, so this must run on the
		// UI thread, as onResume and onWindowFocusChanged do; the bars are hidden one second
		// later.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hideSystemUi();
			}
		}, 1000);
	}


	@SuppressWarnings("deprecation")
	private void hideSystemUi()
	{
		// Each call sits in its own try, so a failure in one, such as a missing action bar in the
		// second, is ignored.
		try { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE); }
		catch (Exception e) {}

		try { getDelegate().getSupportActionBar().hide(); }
		catch (Exception e) {}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// isFinishing separates a real exit from a configuration-change destroy, so billing is
		// torn down only on exit.
		if (isFinishing()) EIAP.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// When ELib.key returns false this returns false without calling super, so default
		// handling such as Back closing the activity does not run.
		if (!ELib.key(keyCode, true)) return false;
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (!ELib.key(keyCode, false)) return false;
		return super.onKeyUp(keyCode, event);
	}


	public static void openURL(String url)
	{
		// Failures, such as no app able to view the URL, are logged to Crashlytics instead of
		// thrown.
		try { mainapp.startActivity(buildViewIntent(url)); }
		catch (Exception e) { Crashlytics.logException(e); }
	}


	public static void vibrate(int milliseconds)
	{
		Vibrator v = (Vibrator) mainapp.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milliseconds);
	}


	/**
	 * Creates the shared SoundPool once; later calls, and counts of zero or less, do nothing. Max
	 * streams equals the slot count, so every slot can loop at the same time.
	 */
	public static void mscinit(int count)
	{
		if (soundPool != null || count <= 0) return;
		soundCount = count;
		streamIds = new int[soundCount];
		soundIds = new int[soundCount];
		soundEnabled = new boolean[soundCount];

		final int maxStreams = soundCount;
		// AudioAttributes and the builder exist only from API 21; older devices use the
		// music-stream constructor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
			soundPool = new SoundPool.Builder().setAudioAttributes(audioAttrib).setMaxStreams(maxStreams).build();
		}
		else soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener()
		{
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, final int status)
			{
				// Runs for each finished load whatever its status, letting the wait in
				// mscloadsound end.
				--pendingLoads;
			}
		});
	}


	public static void mscclear()
	{
		if (soundPool == null) return;
		// Mutes each slot through mscstop; streams and samples stay allocated.
		for (int i = 0; i < soundCount; ++i) EActivity.mscstop(i);
	}


	/**
	 * index must be below the count given to mscinit, and mscinit must already have run. Each call
	 * waits in 50 ms steps until no load is pending.
	 */
	public static void mscloadsound(int index, String res)
	{
		// Counted before the load starts so the wait loop below cannot see zero before this
		// sample's callback arrives.
		++pendingLoads;
		soundEnabled[index] = false;
		AssetFileDescriptor assetFileDescriptor = null;
		try
		{
			assetFileDescriptor = EActivity.mainapp.getAssets().openFd(res);
			soundIds[index] = soundPool.load(assetFileDescriptor, 1);
		}
		catch (Exception e)
		{
			// When openFd or load throws, no callback will come, so the count is taken back here
			// to keep the wait loop from running forever.
			--pendingLoads;
			Log.e("SPL", "SPL: e1 " + pendingLoads + " " + e);
		}
		finally
		{
			try
			{
				if (assetFileDescriptor != null) assetFileDescriptor.close();
			}
			catch (Exception e) {}
		}

		// Block until every pending sample has finished loading
		while (pendingLoads > 0)
		{
			// Rechecks every 50 ms; the loop ends only when callbacks or the catch above bring the
			// count to zero.
			try { Thread.sleep(50); } catch (Exception e) {}
		}
	}


	public static void mscpaused(final boolean paused)
	{
		// Returns early while loads are pending, so pausing during a load leaves streams running.
		if (soundPool == null || pendingLoads != 0) return;

		if (paused)
		{
			for (int i = 0; i < soundCount; ++i)
			{
				if (streamIds[i] != 0)
				{
					soundPool.stop(streamIds[i]);
					streamIds[i] = 0;
				}
			}
		}
		else
		{
			for (int i = 0; i < soundCount; ++i)
			{
				if (streamIds[i] == 0 && soundIds[i] != 0 && soundEnabled[i])
				{
					// Loops forever (-1) at volume 0 and rate 0.99.
					streamIds[i] = soundPool.play(soundIds[i], 0, 0, 0, -1, 0.99F);
				}
			}
		}
	}


	/**
	 * Stops and unloads the sample; the slot can be filled again with mscloadsound.
	 */
	public static void mscunload(int index)
	{
		soundEnabled[index] = false;
		if (soundIds[index] != 0)
		{
			if (streamIds[index] != 0)
			{
				soundPool.stop(streamIds[index]);
				streamIds[index] = 0;
			}
			soundPool.unload(soundIds[index]);
			soundIds[index] = 0;
		}
	}


	/**
	 * Marks the slot wanted and starts a silent loop if none runs; while a load is pending only
	 * the flag is set, and the next mscpaused(false) starts it.
	 */
	public static void mscplay(int index)
	{
		soundEnabled[index] = true;

		if (streamIds[index] == 0 && soundIds[index] != 0 && pendingLoads == 0)
		{
			streamIds[index] = soundPool.play(soundIds[index], 0, 0, 0, -1, 0.99F);
		}
	}


	public static void mscstop(int index)
	{
		soundEnabled[index] = false;
		// Mutes instead of stopping, so the stream id stays nonzero and a later mscplay reuses the
		// running loop, which stays silent until mscvolume sets a level.
		if (streamIds[index] != 0 && pendingLoads == 0) soundPool.setVolume(streamIds[index], 0, 0);
	}


	/**
	 * Disabled slots are forced to 0 and the level is capped at 0.99; e.g. mscvolume(i, 1.5) on an
	 * enabled slot sets 0.99 on both channels.
	 */
	public static void mscvolume(int index, float volume)
	{
		if (streamIds[index] == 0 || pendingLoads != 0) return;

		volume = soundEnabled[index] ? volume : 0;
		volume = Math.min(0.99F, volume);
		soundPool.setVolume(streamIds[index], volume, volume);
	}


	public static void mscpitch(int index, float pitch)
	{
		if (streamIds[index] == 0 || pendingLoads != 0) return;

		// Only exactly 1.00 becomes 0.99, matching the rate streams start at; e.g. 1.2 passes
		// unchanged.
		pitch = pitch != 1.00F ? pitch : 0.99F;
		soundPool.setRate(streamIds[index], pitch);
	}


	public static void bgstop()
	{
		// Pauses rather than stops, so bgplay can resume with start() without preparing again.
		if (bgPlayer != null && bgPlayer.isPlaying()) bgPlayer.pause();
	}


	public static void bgplay(boolean loop, int pos)
	{
		if (bgPlayer == null) return;
		bgPlayer.setLooping(loop);
		// A pos of 0 or less resumes from the current position; the loop flag is reapplied on each
		// call.
		if (pos > 0) bgPlayer.seekTo(pos);
		bgPlayer.start();
	}


	public static int bgSeek(int pos)
	{
		if (bgPlayer == null) return 0;
		// -1 queries the position in milliseconds; any other value seeks and returns 0.
		if (pos == -1) return bgPlayer.getCurrentPosition();
		bgPlayer.seekTo(pos);
		return 0;
	}


	public static boolean bgload(String res)
	{
		// Only one track at a time: returns false while one is loaded, so bgunload must come
		// first.
		if (bgPlayer != null) return false;

		AssetFileDescriptor afd = null;
		bgPlayer = new MediaPlayer();
		try
		{
			afd = EActivity.mainapp.getAssets().openFd(res);
			bgPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			bgPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			bgPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// A looping track never completes, so this fires only at the end of a
					// non-looping play.
					ELib.respond(11, 0, 0);
				}
			});
			// Prepares synchronously, so the track is ready to play when this returns true.
			bgPlayer.prepare();
			afd.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (bgPlayer != null)
			{
				// The failed player is released and the field reset so a later bgload can try
				// again.
				bgPlayer.release();
				bgPlayer = null;
			}
			return false;
		}
		finally
		{
			try
			{
				if (afd != null) afd.close();
			}
			catch (Exception e) {}
		}

		return true;
	}


	public static void bgvol(float volume)
	{
		if (bgPlayer == null) return;
		bgPlayer.setVolume(volume, volume);
	}


	public static boolean bgisplaying()
	{
		if (bgPlayer == null) return false;
		return bgPlayer.isPlaying();
	}


	public static void bgunload()
	{
		if (bgPlayer != null)
		{
			if (bgPlayer.isPlaying()) bgPlayer.stop();
			bgPlayer.release();
			// Clearing the field lets bgload accept a new track.
			bgPlayer = null;
		}
	}


	public static void share(int who, String subject, String url, String text, String shareTo, boolean adaptiveStore)
	{
		return;
	}


	/**
	 * Tears down billing, stops the render thread, then ends the whole process with
	 * System.exit(0), so nothing queued after this runs.
	 */
	@Override
	public void finish()
	{
		EIAP.onDestroy();

		// Read once: the thread sets instance to null as it ends.
		RenderThread thread = RenderThread.instance;
		if (thread != null)
		{
			// The flag is cleared before notify so a thread waiting on its own monitor wakes and
			// sees it; the interrupt status is restored if join is interrupted.
			thread.running = false;
			synchronized (thread)
			{
				thread.notify();
			}
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		super.finish();
		System.exit(0);
	}



	public static void finishApp()
	{
		// Lets any thread close the app, since finish is posted to the UI thread.
		mainapp.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mainapp.finish();
			}
		});
	}


	public static void logEvent(String category, String[] eKeys)
	{
		return;
	}



	public static String getUDID()
	{
		return android.provider.Settings.Secure.getString(mainapp.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}


	public static String getLocale()
	{
		// Lowercasing with ENGLISH keeps the result independent of the device locale, such as
		// Turkish dotless i.
		return Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
	}


	public static String getCountry()
	{
		return Locale.getDefault().getCountry();
	}


	public static int GPS(int action, int parameter1, int parameter2)
	{
		return 0;
	}


	public static boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager)mainapp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// False when there is no active network as well as when it is not connected.
		return (netInfo != null) && netInfo.isConnected();
	}


	/**
	 * Rebuilds the URL through the multi-argument URI constructor, which quotes characters such as
	 * spaces. It quotes every '%' too, so the escapes already there are put back as they were: e.g.
	 * "a b" becomes "a%20b", while "a%20b" and "a%26b" stay. If that fails the raw string is used,
	 * and null is returned when neither parses.
	 */
	private static URL toUrl(String uri)
	{
		URL url = null;
		try
		{
			URL oldUrl = new URL(uri);
			URI newUri = new URI(oldUrl.getProtocol(), oldUrl.getUserInfo(), oldUrl.getHost(), oldUrl.getPort(), oldUrl.getPath(), oldUrl.getQuery(), oldUrl.getRef());
			url = new URL(newUri.toString().replace("%25", "%"));
		}
		catch (Exception e)
		{
			try
			{
				url = new URL(uri);
			}
			catch (Exception e2) {}
		}
		return url;
	}


	public static void httpPost(final String url, final long requestId, final byte[] content, final int options)
	{
		// The request runs on its own thread. ELib.httpResponse is always called with the
		// requestId. Code 0 means the connection failed, and result stays null unless the
		// status is 200 with a readable body.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpURLConnection conn = null;
				int code;
				byte[] result = null;
				try
				{
					// If toUrl returns null, openConnection throws a NullPointerException, caught
					// below, and the response code is 0.
					conn = (HttpURLConnection) toUrl(url).openConnection();
					conn.setConnectTimeout(60000);
					conn.setReadTimeout(60000);
					conn.setUseCaches(false);
					conn.setDoInput(true);
					if (content != null)
					{
						// Bit 1 of options selects form encoding, otherwise octet-stream; bit 2
						// lowers thread priority and bit 4 raises it, with 2 taking precedence.
						if ((options&1) == 1) conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						else conn.setRequestProperty("Content-Type", "application/octet-stream");

						conn.setRequestProperty("Content-Length", Integer.toString(content.length));
						conn.setDoOutput(true);

						OutputStream os = null;
						try
						{
							os = conn.getOutputStream();
							os.write(content);
						}
						catch (Exception e) { e.printStackTrace(); }
						finally { try { if (os != null) os.close(); } catch (Exception e) {} }
					}
					else conn.setDoOutput(false);
					code = conn.getResponseCode();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					code = 0;
				}

				if (code == HttpURLConnection.HTTP_OK)
				{
					DataInputStream dis = null;
					InputStream is = null;
					try
					{
						is = conn.getInputStream();
						dis = new DataInputStream(is);
						int contentLength  = conn.getContentLength();
						// When getContentLength reports nothing, the raw header is parsed. If that
						// header is absent (a chunked body), the body is read to its end.
						if (contentLength <= 0)
						{
							String cl = conn.getHeaderField("Content-Length");
							if (cl == null)
							{
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								byte[] buffer = new byte[4096];
								for (int read; (read = dis.read(buffer)) != -1; ) bos.write(buffer, 0, read);
								if (bos.size() > 0) result = bos.toByteArray();
							}
							else contentLength = Integer.parseInt(cl);
						}
						if (contentLength > 0)
						{
							result = new byte[contentLength];
							dis.readFully(result, 0, contentLength);
						}
					}
					catch (Exception e) { e.printStackTrace(); }
					finally
					{
						try { if (dis != null) dis.close(); } catch (Exception e) {}
						try { if (is != null) is.close(); } catch (Exception e) {}
					}
				}
				else if (conn != null) conn.disconnect();
				ELib.httpResponse(code, result, requestId);
			}
		});
		if ((options&2) == 2) thread.setPriority(Thread.MIN_PRIORITY);
		else if ((options&4) == 4) thread.setPriority(Thread.MAX_PRIORITY);
		else thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}


	public static long readApk(String res)
	{
		AssetFileDescriptor assetFileDescriptor = null;
		long ret = 0;
		try
		{
			assetFileDescriptor = EActivity.mainapp.getAssets().openFd(res);
			if (assetFileDescriptor != null)
			{
				// Pack the start offset into the low and the length into the high 32 bits
				ret = assetFileDescriptor.getStartOffset() | (assetFileDescriptor.getLength()<<32);
			}
		}
		catch (Exception e) {}
		finally
		{
			try { if (assetFileDescriptor != null) assetFileDescriptor.close(); } catch (Exception e) {}
		}

		return ret;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		EIAP.onActivityResult(requestCode, resultCode, data);
		// Request codes 5000 and 5002 also call ELib.emailCallback(false), after billing has seen
		// the result.
		if (requestCode == 5000 || requestCode == 5002) ELib.emailCallback(false);
	}



	public static void MCrashlytics(int e, String name, String param1, String key1, int code)
	{
		// e selects the action: 0 sets the user identifier to code, 1 logs an event, 2 adds param1
		// with string key1, 3 adds param1 with number code; other values do nothing.
		if (e == 0) Crashlytics.getInstance().core.setUserIdentifier(Integer.toString(code));
		else if (e == 1) Answers.getInstance().logCustom(new CustomEvent(name));
		else if (e == 2) Answers.getInstance().logCustom(new CustomEvent(name).putCustomAttribute(param1, key1));
		else if (e == 3) Answers.getInstance().logCustom(new CustomEvent(name).putCustomAttribute(param1, code));
	}


	public static void MGoogleAnalytics(int e, String category, String action, String label, int value)
	{
		return;
	}


	/**
	 * Dispatches on hid; cases 7, 8 and 14 return 1 or 0, 9 returns the store number, and every
	 * other case, known or not, returns 0.
	 */
	public static int helper(int hid, int arg1, int arg2)
	{
		switch (hid)
		{
			case 2:
			case 3:
			{
				rateApp();
				break;
			}
			case 4:
			{
				EIAP.init(true);
				break;
			}
			case 5:
			{ 
				EIAP.buy(arg1);
				break;
			}
			case 7:
			{
				return EIAP.isBillingAvailable() ? 1 : 0;
			}
			case 8:
			{
				return EIAP.isSMSBilling() ? 1 : 0;
			}
			case 9:
			{
				return EIAP.getStore();
			}
			case 11:
			{
				System.gc();
				break;
			}
			case 12:
			{
				EIAP.freePurchase(arg1, arg2);
				break;
			}
			case 13:
			{
				try
				{
					// Writes two true flags into the "alxprfs" preferences; commit is synchronous
					// and errors are ignored.
					SharedPreferences p = mainapp.getSharedPreferences("alxprfs", MODE_PRIVATE);
					SharedPreferences.Editor editor = p.edit();
					editor.putBoolean("alxprevsr", true);
					editor.putBoolean("alxpostvsr", true);
					editor.commit();
				}
				catch (Exception e) {}
				break;
			}
			case 14:
			{
				return naturalLandscape ? 1 : 0;
			}
			default:
				return 0;
		}
		return 0;
	}



	public static void rateApp()
	{
		int store = EIAP.getStore();
		// An out-of-range store number falls back to index 0.
		if (store < 0 || store >= storeMarketPrefixes.length) store = 0;

		String myApp = mainapp.getPackageName();
		try
		{
			mainapp.startActivity(buildViewIntent(storeMarketPrefixes[store] + myApp));
		}
		catch (Exception e)
		{
			try
			{
				mainapp.startActivity(buildViewIntent(storeWebPrefixes[store] + myApp));
			}
			catch (Exception e2) { Crashlytics.logException(e); }
		}
	}


	private static Intent buildViewIntent(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NO_HISTORY with NEW_DOCUMENT and MULTIPLE_TASK opens the target in its own task, kept
		// out of this activity's back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_DOCUMENT|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		return intent;
	}


	public static int getVersion()
	{
		int version = 0;
		try
		{
			// Joins the version name's digits: "1.2.3" gives 123; a name with other characters,
			// such as "1.2-beta", throws and 0 is returned.
			version = Integer.parseInt(mainapp.getPackageManager().getPackageInfo(mainapp.getPackageName(), 0).versionName.replace(".", ""));
		}
		catch (Exception e)
		{
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return version;
	}


	public static int getSec()
	{
		int sec = -1;
		try
		{
			// CRC32 of the first signing certificate, cast to int; -1 is returned when it cannot
			// be read.
			byte[] signature = mainapp.getPackageManager().getPackageInfo(mainapp.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
			CRC32 crc = new CRC32();
			crc.update(signature);
			sec = (int) crc.getValue();
		}
		catch (Exception e) { e.printStackTrace(); }
		return sec;
	}


	public static String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// E.g. manufacturer "samsung" and model "SM-G900" give "Samsung SM-G900"; model "HTC One"
		// from "HTC" stays "HTC One".
		if (model.startsWith(manufacturer)) return capitalize(model);
		else return capitalize(manufacturer) + " " + model;
	}


	private static String capitalize(String s)
	{
		// Only the first character changes; null or empty gives "".
		if (s == null || s.length() == 0) return "";
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) return s;
		return Character.toUpperCase(first) + s.substring(1);
	}


	public static void showAlert(final String title, final String message, final String okText, final String cancelText, final long okId, final long cancelId)
	{
		mainapp.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final AlertDialog.Builder dialog = new AlertDialog.Builder(mainapp);
				if (title != null) dialog.setTitle(title);
				if (message != null) dialog.setMessage(message);
				dialog.setCancelable(true);
				// Cancelling by Back or an outside touch reports okId when an OK button exists, so
				// the engine always gets one of the two callbacks; with neither text given, no
				// callback is sent.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface xdialog)
					{
						xdialog.dismiss();
						if (okText != null) ELib.callback(okId, 0);
					}
				});
				if (okText != null)
				{
					dialog.setPositiveButton(okText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface xdialog, int id)
						{
							xdialog.dismiss();
							ELib.callback(okId, 0);
						}
					});
				}
				if (cancelText != null)
				{
					dialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface xdialog, int id)
						{
							xdialog.dismiss();
							ELib.callback(cancelId, 0);
						}
					});
				}
				dialog.create().show();
			}
		});
	}
}
