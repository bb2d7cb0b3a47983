/*
 * Shows the licence text in a dialog until the user accepts it, and records acceptance as a flag
 * in the default shared preferences. show returns true at once if the flag is already set.
 * Otherwise it loads the text from an asset, opens the dialog and returns false, and the result
 * arrives later through the button callbacks. Accepting commits the flag, starts
 * SplashScreenActivity and then notifies the activity if it implements OnEulaAgreedTo. Refusing or
 * cancelling finishes the activity.
 */
package com.dortanor.android.reefer.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortanor.android.reefer.R;
import com.dortanor.android.reefer.SplashScreenActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This is a class that displays the EULA for the app on first use
 */
public class Eula {
    private static final String TAG = "EULA";

    /**
     * A false result means the dialog is now open and no choice has been made yet, so the caller
     * should wait rather than continue.
     */
    public static boolean show(final Activity activity) {

        Log.v(TAG, "show");

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        // A missing key counts as not accepted, so a fresh install or cleared app data shows the
        // dialog again.
        if (!preferences.getBoolean(Constants.PREFERENCE_EULA_ACCEPTED, false)) {

            Log.v(TAG, "PREFERENCE_EULA_ACCEPTED is false");

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.eula_title);
            // The back key cancels the dialog, which triggers the cancel listener below and so
            // counts as a refusal.
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // accept runs first so the flag is already committed when the activity's
                    // callback runs.
                    accept(preferences, activity);

                    if (activity instanceof OnEulaAgreedTo) {
                        ((OnEulaAgreedTo) activity).onEulaAgreedTo();
                    }
                }
            });
            builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refuse(activity);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    refuse(activity);
                }
            });
            // readEula returns an empty string on a read error, so the dialog then opens with no
            // body text.
            builder.setMessage(readEula(activity));
            builder.create().show();
            return false;
        }
        Log.v(TAG, "PREFERENCE_EULA_ACCEPTED is true");
        return true;
    }

    private static void accept(SharedPreferences preferences, Activity activity) {

        Log.v(TAG, "EULA has been accepted");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Constants.PREFERENCE_EULA_ACCEPTED, true);
        // commit writes to storage before returning.
        editor.commit();

        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        final SharedPreferences.Editor defaultSharedPreferencesEditor = defaultSharedPreferences.edit();

        defaultSharedPreferencesEditor.commit();

        // Starts the splash screen without finishing the current activity.
        activity.startActivity(new Intent(activity, SplashScreenActivity.class));

    }

    private static void refuse(Activity activity) {

        Log.v(TAG, "EULA has been refused");
        // The flag stays false, so the next call to show asks again.
        activity.finish();
    }

    private static CharSequence readEula(Activity activity) {

        Log.v(TAG, "EULA is being read");

        BufferedReader in = null;

        try {

            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(
                    Constants.ASSET_EULA)));

            String line;
            StringBuilder buffer = new StringBuilder();

            while ((line = in.readLine()) != null) {

                // readLine drops line endings, so one is added back after each line, including the
                // last.
                buffer.append(line).append('\n');

            }

            return buffer;

        } catch (IOException e) {

            Log.e(TAG, "Error reading EULA", e);
            return "";

        } finally {

            // Runs on success and on failure; in is still null if opening the asset threw.
            closeStream(in);

        }

    }

    /**
     * Closes the specified stream.
     *
     * @param stream The stream to close.
     */
    private static void closeStream(Closeable stream) {

        Log.v(TAG, "Closing Stream");

        if (stream != null) {

            try {

                stream.close();

            } catch (IOException e) {

                // A close error is only logged, so it never replaces the text being returned.
                Log.e(TAG, "Error closing stream", e);

            }

        }

    }

    /**
     * Package-private; it is called only after acceptance is stored and the splash activity has
     * been started.
     */
    interface OnEulaAgreedTo {
        /**
         * Called when the user has agreed to the EULA.
         */
        void onEulaAgreedTo();
    }

}
