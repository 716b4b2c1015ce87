/*
 * Runs the startup splash screen and decides which screen follows it. onCreate shows the splash
 * drawable, checks Google Play Services and loads the stored GCM registration ID, starting an
 * asynchronous registration when none is usable. On each resume with GPS enabled, it starts
 * location tracking, then either marks the app offline or calls workInBackground on a new thread,
 * which may log in with saved credentials. The flags sim, wasOffline and loggedIn, set on that
 * thread, are read by onSplashRemoved to pick BLoginActivity, BCGUActivity or BGameActivity.
 * removeSplash posts the splash removal to the main thread because the network callbacks and
 * worker thread call it from elsewhere.
 */
package com.pelrevex.battle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelrevex.battle.components.BActivity;
import com.pelrevex.battle.helpers.BDeviceHelper;
import com.pelrevex.battle.helpers.BLog;
import com.pelrevex.battle.manager.BUserManager;
import com.pelrevex.battle.model.BUserModel;
import com.pelrevex.battle.network.BNetwork;
import com.pelrevex.battle.network.BRequest;

import fr.evtetra.android.tools.DVAppNDeviceInfos;
import fr.evtetra.android.tools.DVSharedPrefs;
import fr.evtetra.android.view.customviews.DVSplashRelativeLayout;

import java.io.IOException;

import org.json.JSONObject;

public class BSplashActivity extends BActivity implements DVSplashRelativeLayout.SplashDelegate,
        pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks{

    /**
     * Preferences key under which the app version code is stored next to the registration ID.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String EXTRA_NO_SIM    = "EXTRA_NO_SIM";

    DVSplashRelativeLayout splash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_splash);

        splash = (DVSplashRelativeLayout) findViewById(R.id.splash);
        splash.showSplashScreenDrawable(R.drawable.splash, 1000, false);
        splash.delegate = this;

        // When Play Services are missing, gcm and regid stay null, and workInBackground then
        // routes to the login screen.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId();

            // An empty ID starts an asynchronous registration; if it has not finished when
            // workInBackground reads regid, that run still sees no ID.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i("BSplashActivity", "No valid Google Play Services APK found.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With GPS disabled nothing else runs here, so the splash stays in place until a later
        // resume finds GPS enabled.
        if (BDeviceHelper.checkGPSEnabled(this)) {
            startLocationManager();
            checkPlayServices();

            // Offline skips login entirely: wasOffline forces the login screen in onSplashRemoved.
            if (!DVAppNDeviceInfos.isOnline(this)) {
                wasOffline = true;
                removeSplash();
            }
            else {
                // The login decision runs off the main thread, so every splash removal it triggers
                // is posted back with removeSplash.
                new Thread() {
                    @Override
                    public void run() {
                        workInBackground();
                    }
                }.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null check lets a pause run when no location manager was created.
        if (locationManager != null) locationManager.stop();
    }

    /**
     * Outcome flags written by the resume path and read once by onSplashRemoved; sim starts true
     * and is cleared only when no SIM card is detected.
     */
    boolean wasOffline = false;
    boolean loggedIn = false;
    boolean sim = true;

    void workInBackground() {
        // Checks run in priority order: no SIM, then no push registration, then saved credentials;
        // the first match decides the route.
        if(!BDeviceHelper.haveSimCard()) {
            sim = false;
            removeSplash();
        }
        else if (TextUtils.isEmpty(regid)) {
            loggedIn = false;
            removeSplash();
        } else if (DVSharedPrefs.sharedInstance().contains("keyLogin")) {
            String login = DVSharedPrefs.sharedInstance().getString("keyLogin");
            String pass = DVSharedPrefs.sharedInstance().getString("keyPass");

            BNetwork.login(this, login, pass, new BRequest.BAListener<JSONObject>() {

                @Override
                public void onResponse(BRequest<JSONObject> request, JSONObject response) {

                    // currentUser must be set before loggedIn, because onSplashRemoved reads
                    // currentUser.cgu only when loggedIn is true.
                    BUserManager.currentUser = new BUserModel(response);

                    loggedIn = true;
                    removeSplash();

                }

                @Override
                public void onErrorResponse(BRequest<JSONObject> request, VolleyError error, JSONObject errorData) {

                    // With a null error (no fix), the dialog is shown; its OK removes the splash.
                    if(error == null) {

                        BApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isFinishing()) {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(BSplashActivity.this);
                                    builder.setMessage("Impossible de récupérer votre position, vérifiez vos permissions ou essayez de rédémarrer la géolocalisation ou votre téléphone.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.cancel();
                                                    removeSplash();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }

                            }
                        });

                    }
                    else {
                        // Any other error goes straight to the login screen, since loggedIn stays
                        // false.
                        removeSplash();
                    }
                }
            });

        }
        else {
            removeSplash();
        }
    }

    void removeSplash() {
        BApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                splash.removeSplashScreen(false);
            }
        });
    }

    @Override
    public void onSplashRemoved() {
        Class activityClass;

        // Example: SIM present, online, login succeeded and cgu false gives BCGUActivity; the same
        // with cgu true gives BGameActivity.
        if (!sim || wasOffline || !loggedIn) {
            activityClass = BLoginActivity.class;
        }
        else if (!BUserManager.currentUser.cgu) {
            activityClass = BCGUActivity.class;
        }
        else {
            activityClass = BGameActivity.class;
        }

        Intent i = new Intent(BSplashActivity.this, activityClass);

        // Any exception while copying the launch extras is ignored, so navigation still proceeds.
        try {
            i.putExtras(getIntent().getExtras());
        } catch (Exception e) {
        }
        if(!sim) i.putExtra(EXTRA_NO_SIM, true);

        startActivity(i);

        // Finishing removes the splash from the back stack.
        finish();
    }

    private boolean checkPlayServices() {
        // Both failure cases return false: a recoverable error shows the Play Services resolution
        // dialog, and any other error finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("BSplashActivty", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    GoogleCloudMessaging gcm;
    String regid;

    private String getRegistrationId() {
        // An empty default marks a missing registration, and the caller treats that as a request
        // to register.
        String registrationId = DVSharedPrefs.sharedInstance().getString("registration_id", "");

        if (registrationId.isEmpty()) {
            BLog.i("BSplashActivity", "Registration not found.");
            return "";
        }

        // A registration ID stored by another app version is discarded.
        int registeredVersion = DVSharedPrefs.sharedInstance().getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Integer.MIN_VALUE as default makes a missing stored version differ from the current one;
        // for example, a stored 34 against a current 35 also returns an empty ID.
        int currentVersion = BApplication.getAppVersionCode();
        if (registeredVersion != currentVersion) {
            BLog.i("BSplashActivity", "App version changed.");
            return "";
        }

        return registrationId;
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // gcm may be null if this task starts before onCreate has assigned it.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(BSplashActivity.this);
                    }

                    regid = gcm.register(BApplication.getStr(R.string.push_project_number));
                    msg = "Device registered";

                    // The ID and the version code are saved together so getRegistrationId accepts
                    // them on the next launch.
                    DVSharedPrefs.sharedInstance().putString("registration_id", regid);
                    DVSharedPrefs.sharedInstance().putInt(PROPERTY_APP_VERSION, BApplication.getAppVersionCode());

                } catch (IOException ex) {
                    // On failure nothing is saved, so the next launch tries to register again; the
                    // message is only logged.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                BLog.i("BSplashActivity", msg + "\n");
            }
        }.execute(null, null, null);
    }

}
