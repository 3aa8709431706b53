/*
 * Shows a welcome screen whose button saves a "WelcomeActivity" setting with value "1" and the
 * current time, then replaces this screen with StartActivity.
 */
package com.brivirex.covidmy;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.brivirex.covidmy.data.DatabaseHandler;
import com.brivirex.covidmy.model.Settings;

import java.util.Date;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Button getStarted = findViewById(R.id.btn_get_started);
        getStarted.setOnClickListener(v -> {
            // SplashActivity finds this setting on later launches and skips this screen
            Settings s = new Settings();
            s.setOption("WelcomeActivity");
            s.setValue("1");
            s.setCreateDateTime(new Date());
            new DatabaseHandler(this).addSettings(s);

            startActivity(new Intent(this, StartActivity.class));
            // Finishing removes this screen from the back stack, so back from StartActivity does
            // not return here.
            finish();
        });
    }
}
