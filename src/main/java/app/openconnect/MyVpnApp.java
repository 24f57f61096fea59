/*
 * Keeps the state that every screen shares, held by the Application object: the default
 * preferences, the Retrofit adapter for the PIN server and the base address it was built on.
 * Failed server addresses live in those same preferences as entries whose key equals their value.
 * InitializeRetroAdapter skips those entries and clearallipsandindexes erases them.
 * save_pindetails writes the PIN, expiry and day count that generate_expirystring and
 * show_expirydailog read back. getRetrofit stays null until InitializeRetroAdapter has run.
 */
package app.openconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import app.openconnect.Pojos.Pinpojo;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's state shared by its screens: preferences, the PIN server's Retrofit adapter and the
 * address it calls, the saved PIN details and the dialogs the login screen shows.
 */
public class MyVpnApp extends Application {

    SharedPreferences app_preference;
    private Retrofit retrofit;
    /**
     * Base URL the current Retrofit adapter was built on; null until InitializeRetroAdapter runs.
     */
    private String current_dynamicip;

    @Override
    public void onCreate() {
        super.onCreate();
        app_preference = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public SharedPreferences getApp_preference() {
        return app_preference;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public String getCurrent_dynamicip() {
        return current_dynamicip;
    }

    /** Not cancelable; its button opens the system date settings and finishes the activity. */
    public void invalid_Datedailog(final Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        activity.finish();
                    }
                }).show();
    }

    public void invalid_pindailog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
    }

    public void show_expirydailog(Activity activity) {
        invalid_pindailog(activity, "Your PIN has expired. " + generate_expirystring());
    }

    public boolean IsNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void saveauto_login(boolean autologin) {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after sees the new value.
        app_preference.edit().putBoolean("autologin", autologin).apply();
    }

    /**
     * Calls url, unless it is stored under its own name as a failed address; then the first address
     * of R.array.base_url not so stored. Callbacks run on the main thread.
     */
    public void InitializeRetroAdapter(Context context, String url) {
        current_dynamicip = url;
        // Only the key is checked, so any preference named like the url counts as failed. If every
        // listed address is also marked, the loop finds nothing and url is kept.
        if (app_preference.contains(url)) {
            for (String base : context.getResources().getStringArray(R.array.base_url)) {
                if (!app_preference.contains(base)) {
                    current_dynamicip = base;
                    break;
                }
            }
        }
        final Handler main = new Handler(Looper.getMainLooper());
        // Example: with list[0] stored as failed and url equal to list[0], the adapter is built on
        // list[1]; Retrofit reports that base with a trailing slash added.
        retrofit = new Retrofit.Builder().baseUrl(current_dynamicip)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        main.post(command);
                    }
                }).build();
    }

    /** Removes every failed address, that is every preference stored under its own value. */
    public void clearallipsandindexes() {
        SharedPreferences.Editor edit = app_preference.edit();
        // While the loop reads getAll, removals are only collected in the editor; they take effect
        // together at commit, which writes synchronously.
        for (Map.Entry<String, ?> entry : app_preference.getAll().entrySet()) {
            // Only String values can equal a key, so booleans such as autologin are never removed,
            // nor is a string saved under another name.
            if (entry.getKey().equals(entry.getValue())) {
                edit.remove(entry.getKey());
            }
        }
        edit.commit();
    }

    public static String UniqueDeviceId(String serial) {
        // The same device and serial always give the same id, because nameUUIDFromBytes hashes the
        // bytes into a name-based UUID; a change in any Build field or in the serial gives another
        // id.
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + serial;
        return UUID.nameUUIDFromBytes(device.getBytes(Charset.forName("UTF-8"))).toString();
    }

    public String decodebase64Text(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), Charset.forName("UTF-8"));
    }

    /** Stores the PIN, its expiry and "diffdays": the days from today to the expiry, "0" once reached. */
    public void save_pindetails(Pinpojo pinpojo, String pin) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long days = 0;
        try {
            Date today = format.parse(format.format(new Date()));
            // Rounding absorbs a daylight-saving hour: a ten-day span that is one hour short, 239
            // hours, gives 9.96 and is stored as 10.
            days = Math.round((format.parse(pinpojo.getExpiry()).getTime() - today.getTime()) / 86400000.0);
        } catch (ParseException e) {
            // An expiry that fails to parse leaves days at 0, so diffdays is saved as "0", the
            // same as for an expired PIN.
            e.printStackTrace();
        }
        app_preference.edit().putString("pin", pin).putString("expiry", pinpojo.getExpiry())
                .putString("diffdays", String.valueOf(Math.max(days, 0))).commit();
    }

    public String generate_expirystring() {
        return "PIN expires on " + app_preference.getString("expiry", "") + " ("
                + app_preference.getString("diffdays", "0") + " days left)";
    }
}
