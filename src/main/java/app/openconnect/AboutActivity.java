/*
 * Shows a static about screen: a toolbar with only an up arrow, a version label and a block of
 * fixed text the user can scroll.
 */
package app.openconnect;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView verstiontextview,textabout;
    /**
     * Body text is shown as plain text, so paragraphs are separated with blank lines and indented
     * with five spaces inside the string itself.
     */
    String abouttext="" +
            "Nimbus VPN encrypts connection over the Internet from a device to a network to ensure that sensitive data is safely transmitted so that it" +
            " prevents unauthorized people from eavesdropping on the traffic and allows the user to conduct work remotely " +
            "or browse.\n" +
            "\n     As the traffic is encrypted between the device and the network, " +
            "traffic remains private as it travels.\n\n     As a software " +
            "solution providers, we only develop and implement VPN products/" +
            "solutions for  service provider’s globally.\n\n     Nimbus VPN" +
            " is not liable for any damages or illegal activities being carried " +
            "out using our mobile apps including the conduction of business operations in VPN blocked countries.\n" +
            "\n     Contact Us:\n" +
            "     www.nimbus-vpn.example\n\n" +
            "     Copyright@2019 Nimbus VPN";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar=(Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is hidden, so the toolbar shows only the up arrow enabled on the line above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        verstiontextview=(TextView) findViewById(R.id.version);
        verstiontextview.setText("Version : 1.2");
        textabout=(TextView) findViewById(R.id.about_content);
        // ScrollingMovementMethod lets the TextView scroll its own long text by touch.
        textabout.setMovementMethod(new ScrollingMovementMethod());
        textabout.setText(abouttext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; finishing returns to the
        // previous screen, and the call still goes on to super.
        if(item.getItemId()==android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
