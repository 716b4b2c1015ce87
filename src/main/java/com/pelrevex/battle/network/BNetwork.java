/*
 * Holds the shared Volley queue and the absolute endpoint URLs, and runs the login flow that keeps
 * the Basic authorization value other requests send. login first needs a running BLocationManager
 * and a location, then makeLogin posts the credentials, position and device data to URL_LOGIN. On
 * success updateAuthorization stores the credentials and header in memory and in DVSharedPrefs,
 * which isLoggedIn and BRequest.getHeaders read back. The URL constants are built from string
 * resources once, when the class is first loaded, so creating the queue and reading them both need
 * BApplication.sharedApplication to be ready.
 */
package com.pelrevex.battle.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pelrevex.battle.BApplication;
import com.pelrevex.battle.R;
import com.pelrevex.battle.helpers.BDeviceHelper;
import com.pelrevex.battle.manager.BLocationChangedListener;
import com.pelrevex.battle.manager.BLocationManager;

import fr.evtetra.android.tools.DVSharedPrefs;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * All network calls done thanks to this controller
 */
public class BNetwork {

	/*******/
	/* API */
	/*******/

    public static final String SHARED_AUTHORIZATION_KEY="SHARED_AUTHORIZATION_KEY";

	/* API Root*/
	public static final RequestQueue COMMON_QUEUE = Volley.newRequestQueue(BApplication.sharedApplication);
	/**
	 * Only this root ends with a slash; the endpoint constants below join server url, API path and
	 * endpoint resource with no separator added, so each resource must carry its own.
	 */
	public static final String URL_API = BApplication.getStr(R.string.server_url) +
			BApplication.getStr(R.string.server_api_path) + "/";

	/** Login */
	private static final String URL_LOGIN = BApplication.getStr(R.string.server_url) +
			BApplication.getStr(R.string.server_api_path) +
			BApplication.getStr(R.string.server_api_login_path);

    /** Return all the camp of the game */
    public static final String URL_CAMPS_LIST = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_camps_list);

    /** Used to create an account */
    public static final String URL_CREATE_ACCOUNT = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_create_account);


    /**
     * Like the neighbouring constants, this is fixed at class load; URL_KML below is the exception
     * that skips the API path.
     */
    public static final String URL_PASSWORD_LOST = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_password_lost);

    /** Return the game map data*/
    public static final String URL_KML = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_kml);

    public static final String URL_CHECKINS = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_checkin);

    public static final String URL_MINES = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_mines);

    public static final String URL_USERS = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_users);

    public static final String URL_PUSH_REGISTRATION = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_push_registration);

    public static final String URL_WALL_CAMP = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_wall_camp);

    public static final String URL_NEWSFEED = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_newsfeed);

    public static final String URL_MARKET = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_market);

    public static final String URL_DISTRICT = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_district);

    public static final String URL_SEARCH = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_search);

    public static final String URL_COMMENTS = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_comments);

    public static final String URL_CAPTURES = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_captures);

    public static final String URL_USER = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_user);

    public static final String URL_FRIENDSHIPS = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_friendships);

    public static final String URL_FRIENDS = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_friends);

    public static final String URL_MEDALS = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_medals);

    public static final String URL_RANKING_PLAYERS = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_ranking_players);

    public static final String URL_RANKING_CAMPS = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_ranking_camps);

    public static final String URL_MEDAL = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_medal);

    public static final String URL_VALIDATE_CGU = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_cgu);

    public static final String URL_INVENTORY = BApplication.getStr(R.string.server_url) +
            BApplication.getStr(R.string.server_api_path) +
            BApplication.getStr(R.string.server_api_inventory);

    /***********************/
	/* REQUEST BUILDING */
	/***********************/

	public static String authorization = null;

	/**
	 * Returns a request only when a location is at hand during the call; in every other branch it
	 * returns null, and a login started later from the location callback is never handed back to
	 * the caller.
	 */
	public static BJsonRequest login(final Context context, final String username, final String password, final BRequest.BAListener<JSONObject> listener) {
		BJsonRequest request = null;
		BLocationManager mgr = BLocationManager.inst();
		if (mgr != null) {
			// A stopped manager is reported as a failure at once (all three listener arguments
			// null) and then started, so a later login call can find it running.
			if (!mgr.isRunning()) {
				if (listener != null)
					listener.onErrorResponse(null, null, null);
				mgr.start(70);
			} else {
				// When getCurrentLocation returns null, the login is left to this listener, which
				// builds it on a later location or reports an error on timeout.
				Location loc = mgr.getCurrentLocation(new BLocationChangedListener() {
					@Override
					public void onLocationChanged(Location loca) {
						BNetwork.makeLogin(context, username, password, listener, loca);
					}

					@Override
					public void onLocationTimeout() {
						if (listener != null)
							listener.onErrorResponse(null, null, null);
					}
				}, 30000);
				// A location available right away means the POST is sent now and its request is
				// returned.
				if (loc != null) {
					request = BNetwork.makeLogin(context, username, password, listener, loc);
				}
			}
		} else {
			// With no location manager, a non-cancelable dialog whose OK button only dismisses it
			// is shown on the current activity, then the listener gets the same all-null error.
			AlertDialog.Builder builder = new AlertDialog.Builder(BApplication.getActivity());
			builder.setMessage("Impossible de récupérer votre position, veuillez accepter la permission d'utiliser le GPS ou réinstaller l'application.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			if (listener != null)
				listener.onErrorResponse(null, null, null);
		}
		return request;
	}

	/**
	 * The location must be non-null, since latitude and longitude are read from it with no check.
	 */
	private static BJsonRequest makeLogin(Context context, String username, String password, final BRequest.BAListener<JSONObject> listener, Location location) {
		HashMap<String, String> params = new HashMap<String, String>(8);
		params.put("username", username);
		params.put("password", password);
		// Coordinates become text by string concatenation, giving Java's default double
		// formatting.
		params.put("latitude", location.getLatitude() + "");
		params.put("longitude", location.getLongitude() + "");
		params.put("udid", BDeviceHelper.getDeviceId(context));
		// When no registration id is stored, the token is sent as an empty string.
		params.put("token", DVSharedPrefs.sharedInstance().getString("registration_id",""));
		params.put("os", "2");
		params.put("version", BApplication.getAppVersion());
		// Final copies let the anonymous listener below capture the credentials for use when the
		// response arrives.
		final String login = username;
		final String pass = password;
		BJsonRequest req = new BJsonRequest(Request.Method.POST, URL_LOGIN, params, new BRequest.BAListener<JSONObject>() {
			@Override
			public void onErrorResponse(BRequest<JSONObject> so, VolleyError error, JSONObject object) {
				if (listener != null) {
					listener.onErrorResponse(so, error, object);
				}
			}

			@Override
			public void onResponse(BRequest<JSONObject> so, JSONObject object) {
				// The header is stored before the caller's listener runs, so any request the
				// caller sends from its success callback already carries the Authorization header
				// through BRequest.getHeaders.
				updateAuthorization(login, pass);
				if (listener != null) {
					listener.onResponse(so, object);
				}
			}
		});
		// Marks the request as executing and adds it to COMMON_QUEUE; the listeners fire on
		// Volley's delivery.
		req.execute();
		return req;
	}

	/**
	 * Compute the new authorization header
	 * @param username the current username
	 * @param password the current password
	 */
	public static void updateAuthorization(String username, String password) {
        // Username and password are kept under their own preference keys, next to the computed
        // header.
        DVSharedPrefs.sharedInstance().putString("keyLogin", username);
        DVSharedPrefs.sharedInstance().putString("keyPass", password);
		// Example: username "a" and password "b" give "a:b", which encodes to "YTpi" and yields
		// "Basic YTpi"; NO_WRAP keeps line breaks out of the header value.
		String creds = String.format("%s:%s", username, password);
		authorization = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
		// Persisting the header lets isLoggedIn and getHeaders find it after the in-memory field
		// is lost.
		DVSharedPrefs.sharedInstance().putString(SHARED_AUTHORIZATION_KEY, authorization);
	}

	/**
	 * Adds only the server url in front, with no slash between, so image must already hold the
	 * path as the server expects it.
	 */
	public static String buildImageUrl(String image){
		return BApplication.getStr(R.string.server_url)+image;
	}

	/**
	 * Return true if user is logged in
	 * @return true if an authorization header is available
	 */
	public static boolean isLoggedIn() {
        // Load the stored authorization when none is in memory yet
        if(authorization == null){
            // A missing preference yields an empty string, which is kept in the field; since it is
            // no longer null, later calls do not reread the preferences and stay logged out until
            // updateAuthorization runs.
            authorization = DVSharedPrefs.sharedInstance().getString(SHARED_AUTHORIZATION_KEY,"");
        }
		// TextUtils.isEmpty treats both null and the empty string as logged out.
		return !TextUtils.isEmpty(authorization);
	}
}
