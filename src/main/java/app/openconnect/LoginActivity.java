/*
 * Gates entry to the main screen behind a 9-character PIN that is checked against a remote
 * service. onCreate first requires automatic device time, then wires a show/hide toggle and an
 * enter button, and may jump straight to MainActivity when auto-login or a VPN flag is stored. The
 * enter button either accepts a PIN that matches the stored one locally or goes through GetBaseUrl
 * and VerifyPin, which send a Base64-encoded JSON request with Retrofit. The response callback
 * saves PIN details and then shows the expiry dialog or opens MainActivity, while transport
 * failures loop back into GetBaseUrl until cp_count reaches the last index of the base_url array.
 * State is shared through the application's preferences: pin, autologin, login, resetlogin, reset,
 * vpn, cp_url and diffdays.
 */
package app.openconnect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.openconnect.Pojos.Pinpojo;
import app.openconnect.Services.IWebmethods;
import app.openconnect.util.FProgressHUD;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity  {

    EditText editpin;
    Button btnenter,showpwd;
    TextView versionno,statustextview;
    /**
     * Required PIN length, used both by the input filter and by the too-short check in the enter
     * handler.
     */
    int MAX_LENGTH=9;
    /**
     * Application object, cast in onCreate; it supplies the preferences, dialogs and Retrofit
     * instance used throughout.
     */
    MyVpnApp appclass;
    FProgressHUD hud;
    /**
     * Whether the PIN is currently drawn as plain text; it flips on each tap of showpwd.
     */
    Boolean isvisible=false;
    /**
     * True when the launching Intent carries a fromlogin extra, whatever its value; it stops
     * auto-login from jumping to MainActivity and keeps the remember box checked when auto-login
     * is on.
     */
    Boolean fromlogin=false;
    /**
     * Count of failed requests in the current retry run; it resets to 0 once it reaches the last
     * index of base_url and the error dialog is shown.
     */
    int cp_count=0;
    AppCompatCheckBox remembercheck;

    /**
     * Reads the auto-time setting from Settings.Global on API 17 and later and from
     * Settings.System before that; a missing value defaults to 0 and so counts as manual time.
     */
    @SuppressWarnings("deprecation")
    public static boolean isTimeAutomatic(Context c) {
        return Build.VERSION.SDK_INT >= 17
                ? Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1
                : Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        appclass=(MyVpnApp)getApplicationContext();
        //--- check device time automatic or manual.---
        // If time is manually set, show the alert message to revert to auto-time.
        if (!isTimeAutomatic(LoginActivity.this)) {
            // Nothing else in onCreate runs on this path, so no views or listeners are bound and
            // only the dialog is shown.
            appclass.invalid_Datedailog(LoginActivity.this,"Please Enabled Automatic date&time in Settings.");
        }
        else {
            // Logs the device's ANDROID_ID under the androidID tag; the value is not used anywhere
            // else in the flow.
            Log.v("androidID",Settings.Secure.getString(LoginActivity.this.getContentResolver(),
                    Settings.Secure.ANDROID_ID));

            if (getIntent().hasExtra("fromlogin")) {
                fromlogin = true;
            }
            // Pie-style HUD that stays up until it is dismissed explicitly; simulateProgressUpdate
            // animates it and the request callbacks close it.
            hud = FProgressHUD.create(LoginActivity.this)
                    .setStyle(FProgressHUD.Style.PIE_DETERMINATE)
                    .setAutoDismiss(false)
                    .setLabel("Please wait");
            remembercheck = (AppCompatCheckBox) findViewById(R.id.remember);
            remembercheck.setButtonDrawable(R.drawable.checkbox_bg);

            statustextview = (TextView) findViewById(R.id.status);
            versionno = (TextView) findViewById(R.id.vrsion);
            editpin = (EditText) findViewById(R.id.edit_pin);
            btnenter = (Button) findViewById(R.id.btn_connect);
            showpwd = (Button) findViewById(R.id.btn_pwd);
            versionno.setText("Version : 1.2");
            // Input is capped at MAX_LENGTH characters and the click check rejects fewer,
            // so exactly 9 characters is the only accepted length.
            editpin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});

            //-- show/hide entered password --
            showpwd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both branches call setSelection after swapping the transformation, so the
                    // cursor ends up at the end of the PIN.
                    if (isvisible) {
                        editpin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        showpwd.setBackgroundResource(R.drawable.ic_invisibile);
                        isvisible = false;
                        editpin.setSelection(editpin.getText().length());
                    } else {
                        editpin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        showpwd.setBackgroundResource(R.drawable.ic_visibile);
                        isvisible = true;
                        editpin.setSelection(editpin.getText().length());
                    }
                }
            });
            //-- verify PIN --
            btnenter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Checks run in order: empty first, then shorter than MAX_LENGTH; the input
                    // filter already rules out anything longer.
                    if (editpin.getText().toString().isEmpty()) {
                        statustextview.setTextColor(Color.RED);
                        statustextview.setText("Please Enter PIN");
                    } else {
                        if (editpin.getText().toString().length() < MAX_LENGTH) {
                            statustextview.setTextColor(Color.RED);
                            statustextview.setText("Pin Must Be 9 Digits");
                        } else {
                            // The button is disabled here and re-enabled only in the request
                            // callbacks, which blocks a second tap while a request is pending.
                            if (appclass.IsNetworkAvailable(LoginActivity.this)) {
                                hud.show();
                                simulateProgressUpdate();
                                btnenter.setEnabled(false);
                                statustextview.setTextColor(getResources().getColor(R.color.colorPrimary));
                                statustextview.setText("Verifying Pin...");
                                // With no stored cp_url, GetBaseUrl writes it before verifying;
                                // otherwise the stored URL is reused.
                                if (appclass.getApp_preference().getString("cp_url", null) == null) {
                                    GetBaseUrl();
                                } else {
                                    // same pin as the saved one and no re-login pending: launch MainActivity directly
                                    if (editpin.getText().toString().equalsIgnoreCase(appclass.getApp_preference().getString("pin", "")) && !appclass.app_preference.getBoolean("login", false)
                                            && !appclass.app_preference.getBoolean("resetlogin", false)) {
                                        // The PIN comparison ignores case, and a pending login or
                                        // resetlogin flag forces a server check even for the same
                                        // PIN. No request is sent on this path, so the HUD is
                                        // closed here.
                                        hud.dismiss();
                                        //-- save auto login choice and launch MainActivity --
                                        if(remembercheck.isChecked()){
                                            appclass.saveauto_login(true);
                                        }
                                        else {
                                            appclass.saveauto_login(false);
                                        }
                                        Intent main = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(main);
                                        finish();
                                    } else {
                                        //--- Initialize Retrofit ---
                                        appclass.InitializeRetroAdapter(getApplicationContext(), appclass.getApp_preference().getString("cp_url", null));
                                        VerifyPin(editpin.getText().toString());
                                    }
                                }
                            } else {
                                appclass.invalid_pindailog(LoginActivity.this, getResources().getString(R.string.offline));
                            }
                        }
                    }
                }
            });

            //launch Home screen if its is auto login
            if (appclass.app_preference.getBoolean("autologin", false) && !fromlogin) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                //--- launch if already connected to vpn ---
                if (appclass.getApp_preference().getBoolean("vpn", false)) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            }
            // Remember starts checked on a first login (no auto-login and no saved PIN), and also
            // when auto-login is on and the screen was opened with fromlogin; otherwise it starts
            // cleared.
            if (!appclass.app_preference.getBoolean("autologin", false) && appclass.app_preference.getString("pin", "").isEmpty()) {
                remembercheck.setChecked(true);
            } else {
                if (appclass.app_preference.getBoolean("autologin", false) && fromlogin) {
                    remembercheck.setChecked(true);
                } else {
                    remembercheck.setChecked(false);
                }
            }
            // Prefills the last stored PIN and places the cursor after it.
            editpin.setText(appclass.app_preference.getString("pin", ""));
            editpin.setSelection(editpin.getText().length());
        }
    }
    /**
     * Moves the HUD's pie from 1 to 99, one step every 30 ms after a 50 ms start (about 3 s per
     * sweep), then wraps to 0 and starts over. Each call creates its own Handler and counter.
     */
    private void simulateProgressUpdate() {
        hud.setMaxProgress(100);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            int currentProgress = 0;
            @Override
            public void run() {
                ++currentProgress;
                // Resetting at 100 means currentProgress is always below 100 when checked, so the
                // loop ends, through the else branch, only once the HUD has closed.
                if (currentProgress == 100) {
                    currentProgress = 0;
                }
                hud.setProgress(currentProgress);
                if (currentProgress < 100 && hud.isShowing()) {
                    handler.postDelayed(this, 30);
                } else {
                    currentProgress = 0;
                }
            }
        }, 50);


    }
    /**
     * Writes the fixed base URL with commit(), which is synchronous, so the next line reads cp_url
     * back already set. It then hands the URL to InitializeRetroAdapter and resends the PIN. Every
     * retry from onFailure comes through here.
     */
    private void GetBaseUrl(){
        // Retries arrive after onFailure has dismissed the HUD, so it is shown again here.
        if(!hud.isShowing()){
            hud.show();
        }
        appclass.app_preference.edit().putString("cp_url", "https://api.nimbus-vpn.example").commit();
        //--- Initialize Retrofit ---
        appclass.InitializeRetroAdapter(getApplicationContext(), appclass.getApp_preference().getString("cp_url", null));
        VerifyPin(editpin.getText().toString());
    }
    //-- Verify Pin --
    private void VerifyPin(final String pin){

        if(!hud.isShowing()){
            hud.show();
        }
        appclass.InitializeRetroAdapter(getApplicationContext(),appclass.getApp_preference().getString("cp_url", null));
        IWebmethods getinfo= appclass.getRetrofit().create(IWebmethods.class);
        // Request body is a JSON object built with String.format: pin, os_type, a device id from
        // UniqueDeviceId, version, app_id and appName, plus the stored reset value (0 when
        // absent), which is quoted and so sent as a string.
        String pinrqst=String.format("{\"pin\":\"%s\",\"os_type\":\"%s\",\"unique_no\":\"%s\",\"version\":\"%s\",\"app_id\":\"%s\",\"appname\":\"%s\",\"reset\":\"%d\"}",
                pin,getResources().getString(R.string.os_type),MyVpnApp.UniqueDeviceId(getResources().getString(R.string.searial_no)),
                getResources().getString(R.string.version),getResources().getString(R.string.app_id),getResources().getString(R.string.appName),appclass.app_preference.getInt("reset",0));
        try {
            // The JSON is encoded as UTF-8 and then as Base64 with DEFAULT flags, which wrap lines
            // at 76 characters and add a trailing newline. The call is queued, so results arrive
            // in the callbacks below.
            getinfo.getinfo(Base64.encodeToString(pinrqst.getBytes("UTF-8"), Base64.DEFAULT)).enqueue(new Callback<Pinpojo>() {
                @Override
                public void onResponse(Call<Pinpojo> call, Response<Pinpojo> response) {
                    // The button is re-enabled and resetlogin is cleared for every response, with
                    // or without a body.
                    btnenter.setEnabled(true);
                    hud.dismiss();
                    appclass.app_preference.edit().putBoolean("resetlogin", false).apply();
                    // Retrofit gives a null body for non-2xx responses, and those land in the 400
                    // dialog branch.
                    final Pinpojo pinpojo=response.body();
                    if (pinpojo != null) {
                        // reset goes back to 0 as soon as any body arrives, so the next request
                        // sends reset 0.
                        appclass.app_preference.edit().putInt("reset", 0).apply();
                        // The authenticated field holds Base64 text. Only the decoded value
                        // Authenticated, in any letter case, counts as success; any other decoded
                        // value is shown to the user as the error.
                        if (appclass.decodebase64Text(pinpojo.getAuthenticated()).equalsIgnoreCase("Authenticated")) {
                            // This compares against the PIN stored before save_pindetails runs; a
                            // different PIN clears pininuse.
                            if (!appclass.getApp_preference().getString("pin", "").equalsIgnoreCase(pin)) {
                                appclass.getApp_preference().edit().putBoolean("pininuse", false).commit();
                            }
                            appclass.save_pindetails(pinpojo, pin);
                            // The status first shows the expiry text; the expired branch then
                            // replaces it.
                            statustextview.setText(appclass.generate_expirystring());
                            //---- expired pin: save state and show the expiry dialog; else open MainActivity ----
                            if (appclass.app_preference.getString("diffdays", "0").equalsIgnoreCase("0")) {
                                // On expiry the PIN is kept, but vpn and autologin are cleared, so
                                // the redirects in onCreate no longer fire and the next launch
                                // stops at this screen.
                                SharedPreferences.Editor edit = appclass.app_preference.edit();
                                edit.putString("pin", editpin.getText().toString());
                                edit.putBoolean("vpn", false);
                                edit.putBoolean("autologin", false);
                                edit.commit();
                                statustextview.setText("Pin Expired, Please contact your provider to recharge Pin");
                                appclass.show_expirydailog(LoginActivity.this);
                            } else {
                                //-- save auto login choice and launch MainActivity --
                                if(remembercheck.isChecked()){
                                    appclass.saveauto_login(true);
                                }
                                else {
                                    appclass.saveauto_login(false);
                                }
                                Intent main = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(main);
                                finish();
                            }
                        } else {
                            statustextview.setText(appclass.decodebase64Text(pinpojo.getAuthenticated()));
                            // Clearing login removes one of the conditions that force a server
                            // check, so a later tap with the stored PIN can take the local
                            // shortcut.
                            appclass.app_preference.edit().putBoolean("login", false).apply();
                            appclass.invalid_pindailog(LoginActivity.this, appclass.decodebase64Text(pinpojo.getAuthenticated()));
                        }
                    }
                    else{
                        // With a null body the user gets a fixed 400 message and the status line
                        // is emptied.
                        appclass.invalid_pindailog(LoginActivity.this, "400 Please contact support");
                        statustextview.setText("");
                    }
                }

                @Override
                public void onFailure(Call<Pinpojo> call, Throwable t) {
                    //hide progress; the server could not be reached
                    btnenter.setEnabled(true);
                    hud.dismiss();
                    Log.v("Error",String.valueOf(t.getMessage()));
                    // All five branches do the same thing and differ only in the letter of the
                    // final error code: a for timeout, b for unknown host, c for a refused
                    // connection, d for a TLS handshake failure and z for anything else.
                    if(t instanceof SocketTimeoutException){

                        // With a base_url array of 3 entries the limit is 2: the first failure
                        // raises cp_count to 1, the second to 2, and the third meets the limit. So
                        // three requests fail before the dialog appears, and the counter goes back
                        // to 0.
                        if(cp_count==(getResources().getStringArray(R.array.base_url).length - 1)){
                            Log.v("$$$","Blocked");
                            cp_count=0;
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(LoginActivity.this,"401(a):Please Contact Service Provider ");
                            statustextview.setText("");
                        }
                        else {
                            // Records the current dynamic IP in preferences, using the IP string
                            // as both key and value, then counts the failure and retries through
                            // GetBaseUrl.
                            appclass.getApp_preference().edit().putString(appclass.getCurrent_dynamicip(),appclass.getCurrent_dynamicip()).apply();
                            cp_count = cp_count + 1;
                            Log.v("$$$","increment : "+cp_count);
                            GetBaseUrl();
                        }
                    }
                    else if(t instanceof UnknownHostException){
                        if(cp_count==(getResources().getStringArray(R.array.base_url).length - 1)){
                            Log.v("$$$","Blocked");
                            cp_count=0;
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(LoginActivity.this,"401(b):Please Contact Service Provider ");
                            statustextview.setText("");
                        }
                        else {
                            appclass.getApp_preference().edit().putString(appclass.getCurrent_dynamicip(),appclass.getCurrent_dynamicip()).apply();
                            cp_count = cp_count + 1;
                            Log.v("$$$","increment : "+cp_count);
                            GetBaseUrl();
                        }

                    }
                    else if(t instanceof ConnectException){
                        if(cp_count==(getResources().getStringArray(R.array.base_url).length - 1)){
                            Log.v("$$$","Blocked");
                            cp_count=0;
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(LoginActivity.this,"401(c):Please Contact Service Provider ");
                            statustextview.setText("");
                        }
                        else {
                            appclass.getApp_preference().edit().putString(appclass.getCurrent_dynamicip(),appclass.getCurrent_dynamicip()).apply();
                            cp_count = cp_count + 1;
                            Log.v("$$$","increment : "+cp_count);
                            GetBaseUrl();
                        }

                    }
                    else if(t instanceof SSLHandshakeException){
                        if(cp_count==(getResources().getStringArray(R.array.base_url).length - 1)){
                            Log.v("$$$","Blocked");
                            cp_count=0;
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(LoginActivity.this,"401(d):Please Contact Service Provider");
                            statustextview.setText("");
                        }
                        else {
                            appclass.getApp_preference().edit().putString(appclass.getCurrent_dynamicip(),appclass.getCurrent_dynamicip()).apply();
                            cp_count = cp_count + 1;
                            Log.v("$$$","increment : "+cp_count);
                            GetBaseUrl();
                        }
                    }
                    else{
                        if(cp_count==(getResources().getStringArray(R.array.base_url).length - 1)){
                            Log.v("$$$","Blocked");
                            cp_count=0;
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(LoginActivity.this,"401(z):Please Contact Service Provider ");
                            statustextview.setText("");
                        }
                        else {
                            appclass.getApp_preference().edit().putString(appclass.getCurrent_dynamicip(),appclass.getCurrent_dynamicip()).apply();
                            cp_count = cp_count + 1;
                            Log.v("$$$","increment : "+cp_count);
                            GetBaseUrl();
                        }
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice.
            e.printStackTrace();
        }
    }
}
