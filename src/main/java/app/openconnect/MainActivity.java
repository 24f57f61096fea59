package app.openconnect;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Home screen that LoginActivity starts: opens About, or goes back to the login screen with
 * "fromlogin" so that it does not forward here again.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "fromlogin" extra keeps the login screen from forwarding straight back here,
                // even with auto-login saved. finish() leaves no home screen beneath it.
                startActivity(new Intent(MainActivity.this, LoginActivity.class).putExtra("fromlogin", true));
                finish();
            }
        });
    }
}
