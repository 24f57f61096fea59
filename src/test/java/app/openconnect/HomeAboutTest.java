/*
 * Robolectric tests of the home screen's two buttons. About opens AboutActivity, whose version and
 * text are checked; Login returns to LoginActivity and finishes the home screen.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeAboutTest {

    @Test
    public void homeOpensAboutWhoseHomeArrowClosesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_about).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        // About is built from the very intent that Home fired, as the system would start it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Version : 1.2", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_content)).getText().toString().startsWith("Nimbus VPN encrypts"));
        // Pressing the action-bar home item must finish About, which returns the user to Home.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void homeGoesBackToTheLoginScreenWhichStaysWithRememberTicked() {
        MyVpnApp app = (MyVpnApp) RuntimeEnvironment.getApplication();
        // Autologin is turned on, so the test shows that a login screen reached with "fromlogin"
        // stays put and starts nothing.
        app.saveauto_login(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_login).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next.hasExtra("fromlogin"));
        assertTrue(main.isFinishing());

        // Automatic time must be on, or the login screen shows only the date dialog, as
        // LoginActivityTest checks.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertTrue(login.remembercheck.isChecked());
    }
}
