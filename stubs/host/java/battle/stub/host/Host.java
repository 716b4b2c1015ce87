/*
 * Stand-in for the device and the system around the app under Robolectric (no phone here): the stand-in
 * game server on 127.0.0.1:8765, a SIM, a connected network, enabled location providers, the location
 * permission, fresh GPS fixes at the stand-in world's place (Paris), the Play Store billing stand-in, and
 * the system's part of activity starts (a started activity is opened with its intent, the one it covers
 * is paused and stopped). Shared by the app launcher (AppStart) and the tests.
 */
package battle.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import battle.stub.server.GameServer;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.BSplashActivity;
import com.pelrevex.battle.R;
import com.pelrevex.battle.network.BNetwork;

import fr.evtetra.android.tools.DVSharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: {@code Activity a = Host.launch();} opens the launcher activity on a prepared device and
 * follows the app to the screen it settles on; {@code Host.describe(a)} tells what shows.
 */
public final class Host {

	/** The launch fix: the stand-in world lies around Paris. */
	public static final double LATITUDE = 48.8566;
	public static final double LONGITUDE = 2.3522;
	/** Accuracy of the fed fixes, in meters (the app accepts 70 m). */
	public static final float ACCURACY = 10f;

	/** The device's ANDROID_ID (a phone always has one; the app sends it as udid). */
	public static final String DEVICE_ID = "5e7a1d0b0a7711e5";

	/** How long settle() waits at most, in real ms. */
	public static final long SETTLE_LIMIT_MS = 20000;
	/** Real ms with nothing running that count as settled. */
	private static final long QUIET_MS = 400;
	private static final long STEP_MS = 20;
	/** settle() runs main-looper work due within this many clock ms (the splash, postDelayed work)... */
	private static final long NEAR_MS = 1500;
	/** ...and moves the clock by this much at most (a cursor blinks for ever), so timeouts stay far. */
	private static final long ADVANCE_LIMIT_MS = 1500;
	/** A fresh fix is fed when the last one is this old on the clock. */
	private static final long FIX_EVERY_MS = 1000;

	/** JVM-wide key (system properties) of the stop action of the server that holds the port. */
	private static final String SERVER_KEY = "battle.stub.host.server";

	private static GameServer server;
	private static Runnable serverStop;
	private static Application application;
	private static PlayStoreBillingStandIn billing;
	private static final Deque<ActivityController<? extends Activity>> covered = new ArrayDeque<ActivityController<? extends Activity>>();
	private static ActivityController<? extends Activity> current;
	private static long lastFixAt = Long.MIN_VALUE;
	private static List<Object> fedListeners = new ArrayList<Object>();
	/** Requests a settle saw in flight: still there at a new process, their answer went with the old one. */
	private static Set<Object> seenRequests = new HashSet<Object>();
	private static double latitude = LATITUDE;
	private static double longitude = LONGITUDE;
	private static boolean fixes = true;

	private Host() {
	}

	/**
	 * The stand-in game server on 127.0.0.1:8765, started once per JVM. A Robolectric sandbox of another
	 * configuration has its own copy of these classes: the one that asks last takes the port over.
	 */
	public static synchronized GameServer server() {
		Properties props = System.getProperties();
		Object holder = props.get(SERVER_KEY);
		if (server == null || holder != serverStop) {
			if (holder instanceof Runnable)
				((Runnable) holder).run();
			server = GameServer.start(GameServer.DEFAULT_PORT);
			final GameServer s = server;
			serverStop = new Runnable() {
				@Override
				public void run() {
					s.stop();
				}
			};
			props.put(SERVER_KEY, serverStop);
		}
		return server;
	}

	/**
	 * Readies the device for the app once per test (a new Application is a new process: the app's
	 * process-wide state is reset too): server up, device id, SIM, network, location on and allowed, billing
	 * stand-in, a first fix. A test may change that state after this and before it starts an activity.
	 */
	public static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		if (app == application)
			return app;
		application = app;
		newProcess();
		server();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		Settings.Secure.putString(app.getContentResolver(), "mock_location", "0");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager lm = shadowOf(locations);
		if (!locations.isLocationEnabled())
			lm.setLocationEnabled(true);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
			if (!locations.isProviderEnabled(provider))
				lm.setProviderEnabled(provider, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		billing = PlayStoreBillingStandIn.install(app);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		feedFix();
		return app;
	}

	/**
	 * The Play Store billing stand-in of this test (answers unpaid unless its paid is set).
	 */
	public static PlayStoreBillingStandIn billing() {
		prepare();
		return billing;
	}

	/**
	 * Leaves the app as an earlier run that logged in does, so the splash logs in: the login as
	 * BNetwork.updateAuthorization stores it, and the push registration (the GCM stand-in's id with the app
	 * version, as BSplashActivity stores them; without it the splash goes to the login form).
	 */
	public static void loginAs(String username, String password) {
		Application app = prepare();
		BNetwork.updateAuthorization(username, password);
		try {
			String regid = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.push_project_number));
			DVSharedPrefs.sharedInstance().putString("registration_id", regid);
			DVSharedPrefs.sharedInstance().putInt("appVersion", BApplication.getAppVersionCode());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the launcher activity (BSplashActivity) as the home screen does, and follows the app.
	 */
	public static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), BSplashActivity.class);
		return start(BSplashActivity.class, main);
	}

	/**
	 * Opens the activity with the intent (null: a plain one) on the prepared device, and follows the app.
	 */
	public static Activity start(Class<? extends Activity> activityClass, Intent intent) {
		Application app = prepare();
		if (intent == null)
			intent = new Intent(app, activityClass);
		open(activityClass, intent);
		return follow();
	}

	/**
	 * Settles, then opens each activity the app started (as the system would) and settles again, until the
	 * app stays on one; a finished activity gives the screen back to the one it covered. Returns the
	 * activity that shows. Intents of other apps stay for the caller (shadowOf(app).getNextStartedActivity()).
	 */
	public static Activity follow() {
		Application app = prepare();
		for (int i = 0; i < 20; i++) {
			settle();
			Intent next = shadowOf(app).peekNextStartedActivity();
			Class<? extends Activity> cls = next == null ? null : appActivity(next);
			if (cls != null) {
				shadowOf(app).getNextStartedActivity();
				open(cls, next);
			} else if (current != null && current.get().isFinishing()) {
				current.pause().stop().destroy();
				current = covered.poll();
				if (current == null)
					break;
				current.restart().start().resume();
			} else {
				break;
			}
		}
		return current();
	}

	/**
	 * The activity that shows now (null when none).
	 */
	public static Activity current() {
		return current == null ? null : current.get();
	}

	/**
	 * Runs the main looper (and main-looper work due in a little while) and waits for background work
	 * (network requests, AsyncTasks, timers), feeding fresh fixes, until nothing happens for a while or
	 * limitMs of real time pass.
	 */
	public static void settle(long limitMs) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long advanced = 0;
		long quiet = 0;
		for (long waited = 0; waited < limitMs && quiet < QUIET_MS; waited += STEP_MS) {
			boolean busy = feedFixIfWanted();
			long next = main.getNextScheduledTaskTime().toMillis();
			long ahead = next - SystemClock.uptimeMillis();
			if (!main.isIdle()) {
				main.idle();
				busy = true;
			} else if (next > 0 && ahead > 0 && ahead <= NEAR_MS && advanced + ahead <= ADVANCE_LIMIT_MS) {
				main.idleFor(ahead, TimeUnit.MILLISECONDS);
				advanced += ahead;
				busy = true;
			}
			busy |= backgroundBusy();
			quiet = busy ? 0 : quiet + STEP_MS;
			if (quiet < QUIET_MS)
				sleep(STEP_MS);
		}
	}

	public static void settle() {
		settle(SETTLE_LIMIT_MS);
	}

	/**
	 * Moves the device's location (the next fixes are there).
	 */
	public static void moveTo(double lat, double lon) {
		latitude = lat;
		longitude = lon;
		feedFix();
	}

	/**
	 * Delivers a fresh GPS fix (time and elapsed time now on the clock) through android.location.LocationManager.
	 */
	public static void feedFix() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(ACCURACY);
		fix.setTime(ShadowSystem.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		lm.simulateLocation(fix);
		lastFixAt = SystemClock.uptimeMillis();
		fedListeners = new ArrayList<Object>(lm.getLocationUpdateListeners());
	}

	/**
	 * Whether settle() feeds fixes (on by default; off: the device finds no position).
	 */
	public static void setFixes(boolean on) {
		fixes = on;
	}

	/** A fix is wanted by a listener that got none yet, or when the last one aged. */
	private static boolean feedFixIfWanted() {
		if (!fixes)
			return false;
		Application app = RuntimeEnvironment.getApplication();
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		boolean newListener = false;
		for (Object l : lm.getLocationUpdateListeners())
			newListener |= !containsSame(fedListeners, l);
		if (!newListener && SystemClock.uptimeMillis() - lastFixAt < FIX_EVERY_MS)
			return false;
		feedFix();
		return true;
	}

	private static boolean containsSame(Collection<Object> c, Object o) {
		for (Object x : c)
			if (x == o)
				return true;
		return false;
	}

	/** Network requests in flight, AsyncTasks running, the app's timers waiting (the JDK server's is a daemon). */
	private static boolean backgroundBusy() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
			return true;
		Object queue = BNetwork.COMMON_QUEUE;
		Collection<?> requests = (Collection<?>) field(queue.getClass(), "mCurrentRequests", queue);
		synchronized (requests) {
			seenRequests.addAll(requests);
			if (!requests.isEmpty())
				return true;
		}
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("java.util.TimerThread") && !t.isDaemon() && t.getState() == Thread.State.TIMED_WAITING) {
				return true;
			}
		return false;
	}

	/** The class of an intent's activity when it is one of the app's, else null. */
	private static Class<? extends Activity> appActivity(Intent intent) {
		if (intent.getComponent() == null
				|| !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
			return null;
		try {
			Class<?> c = Class.forName(intent.getComponent().getClassName());
			return Activity.class.isAssignableFrom(c) && c.getName().startsWith("com.pelrevex.") ? c.asSubclass(Activity.class) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The system's part of a start: the shown activity pauses, the new one comes up, the old one stops. */
	private static void open(Class<? extends Activity> cls, Intent intent) {
		ActivityController<? extends Activity> previous = current;
		if (previous != null)
			previous.pause();
		current = Robolectric.buildActivity(cls, intent).setup();
		if (previous != null) {
			previous.stop();
			if (previous.get().isFinishing())
				previous.destroy();
			else
				covered.push(previous);
		}
	}

	/**
	 * A new process: the app's process-wide state (singletons bound to the previous test's Application) is
	 * dropped, as a fresh start of the app would have it.
	 */
	static void newProcess() {
		covered.clear();
		current = null;
		lastFixAt = Long.MIN_VALUE;
		fedListeners = new ArrayList<Object>();
		latitude = LATITUDE;
		longitude = LONGITUDE;
		fixes = true;
		setStatic("fr.evtetra.android.tools.DVSharedPrefs", "sharedInstance", null);
		setStatic("com.pelrevex.battle.manager.BLocationManager", "mgr", null);
		Object queue = BNetwork.COMMON_QUEUE;
		Collection<?> requests = (Collection<?>) field(queue.getClass(), "mCurrentRequests", queue);
		synchronized (requests) {
			requests.removeAll(seenRequests);
		}
		seenRequests = new HashSet<Object>();
		setStatic("com.pelrevex.battle.manager.BUserManager", "currentUser", null);
		setStatic("com.pelrevex.battle.network.BNetwork", "authorization", null);
		setStatic("com.pelrevex.battle.helpers.BFragmentNavigation", "stacks", new HashMap<Object, Object>());
		setStatic("com.pelrevex.battle.helpers.BFragmentNavigation", "key", 0);
		setStatic("com.google.android.gms.gcm.GoogleCloudMessaging", "instance", null);
	}

	/**
	 * Which screen shows: the activity, its visible fragments (with their ids), the texts of its visible
	 * text views, buttons and fields (hints too), the showing popups and the latest toast.
	 */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder();
		out.append("Activity: ").append(activity.getClass().getName())
				.append(activity.isFinishing() ? " (finishing)" : "").append('\n');
		out.append("Fragments:");
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f.isAdded() && f.isVisible() && f.getView().isShown() && !(f instanceof DialogFragment))
				out.append(' ').append(f.getClass().getSimpleName()).append(idName(activity, f.getId()));
		}
		out.append('\n');
		out.append("Texts:\n");
		texts(activity.getWindow().getDecorView(), out);
		for (Dialog d : popups(activity)) {
			out.append("Popup ").append(d.getClass().getSimpleName()).append(":\n");
			texts(d.getWindow().getDecorView(), out);
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null)
			out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	/** The dialogs showing over the activity. */
	public static List<Dialog> popups(Activity activity) {
		List<Dialog> l = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity))
				c = ((ContextWrapper) c).getBaseContext();
			if (d.isShowing() && c == activity)
				l.add(d);
		}
		return l;
	}

	private static void texts(View v, StringBuilder out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String hint = t.getHint() == null ? "" : t.getHint().toString();
			if (t.getText().length() > 0 || hint.length() > 0) {
				out.append("  ").append(v.getClass().getSimpleName()).append(idName(v.getContext(), v.getId())).append(": \"")
						.append(t.getText().length() > 0 && t.getTransformationMethod() instanceof PasswordTransformationMethod ? "***" : t.getText())
						.append('"');
				if (t.getText().length() == 0 && hint.length() > 0)
					out.append(" (hint \"").append(hint).append("\")");
				out.append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				texts(g.getChildAt(i), out);
		}
	}

	private static String idName(Context context, int id) {
		if (id == View.NO_ID || id == 0)
			return "";
		try {
			return " #" + context.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * Draws the activity's window, and the popups showing over it, into a PNG (needs
	 * {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)} for real pixels).
	 */
	public static File screenshot(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog d : popups(activity)) {
			View dv = d.getWindow().getDecorView();
			canvas.save();
			canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		File dir = png.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		try (OutputStream os = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return png;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static Object field(Class<?> c, String name, Object target) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setStatic(String className, String name, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
