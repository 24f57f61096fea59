/*
 * Robolectric tests of the login screen before it contacts any server: the date dialog when
 * automatic time is not on, the default screen when it is on, the show/hide toggle, the local PIN
 * checks and the offline case. One test also checks the custom permission declared in the
 * manifest. startLogin is used by VerifyPinTest too, and it is the one place that switches
 * automatic time on.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static LoginActivity startLogin() {
        // AUTO_TIME is set before the activity is built because the time check already takes
        // effect during setup.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void manualTimeShowsOnlyTheDateDialog() {
        // Without startLogin, automatic time is not on here, so setup shows the date dialog and
        // leaves editpin null.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Enabled Automatic date&time in Settings.", shadowOf(dialog).getMessage().toString());
        assertNull(activity.editpin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click handler of an AlertDialog button is delivered through the main looper, so it
        // runs only once that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void automaticTimeShowsTheLoginScreenWithRememberTicked() {
        LoginActivity activity = startLogin();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Version : 1.2", activity.versionno.getText().toString());
        assertTrue(activity.remembercheck.isChecked());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showHideSwitchesThePin() {
        LoginActivity activity = startLogin();
        // A PasswordTransformationMethod masks the PIN, and each click flips between masked and
        // plain.
        assertTrue(activity.editpin.getTransformationMethod() instanceof PasswordTransformationMethod);
        activity.showpwd.performClick();
        assertFalse(activity.editpin.getTransformationMethod() instanceof PasswordTransformationMethod);
        activity.showpwd.performClick();
        assertTrue(activity.editpin.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void pinIsCheckedBeforeTheServer() {
        LoginActivity activity = startLogin();
        activity.btnenter.performClick();
        assertEquals("Please Enter PIN", activity.statustextview.getText().toString());
        // Eight digits fail the length rule; nine digits pass it.
        activity.editpin.setText("12345678");
        activity.btnenter.performClick();
        assertEquals("Pin Must Be 9 Digits", activity.statustextview.getText().toString());

        activity.editpin.setText("123456789");
        // A null active network makes IsNetworkAvailable false, so the offline dialog appears and
        // the button stays enabled for another try.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.btnenter.performClick();
        assertEquals(activity.getString(R.string.offline),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.btnenter.isEnabled());
    }

    @Test
    public void manifestDeclaresTheRemoteApiPermission() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The permission must be declared by this app's own package, not merely referenced.
        assertEquals("app.openconnect", pm.getPermissionInfo(Manifest.permission.REMOTE_API, 0).packageName);
    }
}
