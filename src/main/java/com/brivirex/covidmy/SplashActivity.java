/*
 * Plays a frame animation full-screen, then picks the next activity when it ends. It goes to
 * WelcomeActivity if the local database has no "WelcomeActivity" setting, to MainActivity if
 * shared preferences hold a non-empty "phone", and to StartActivity otherwise. After launching the
 * next screen it finishes itself, so Back does not return to the splash.
 */
package com.brivirex.covidmy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brivirex.covidmy.customview.AnimationDrawableOnFinished;
import com.brivirex.covidmy.data.DatabaseHandler;

public class SplashActivity extends AppCompatActivity {

    /**
     * Read only inside onAnimationFinish, and only when the welcome setting already exists.
     */
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initial request toolbar and fullscren
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setContentView(R.layout.activity_splash);

        ImageView logo = findViewById(R.id.splash_img);


        AnimationDrawable anim;
//check versioning
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The two-argument getDrawable with a theme exists from API 21, and ContextCompat
            // covers the older branch. Both casts require splash_animation to be an animation-list
            // drawable.
            anim  = (AnimationDrawable) getResources().getDrawable(R.drawable.splash_animation,  null);
        } else {
            anim  = (AnimationDrawable) ContextCompat.getDrawable(this,    R.drawable.splash_animation);
        }

        // Animation drawable to be called in AnimationDrawableOnFinished
        AnimationDrawableOnFinished splash = new AnimationDrawableOnFinished(anim) {

            @Override
            public void onAnimationFinish() {
                Class c;

                //if first install
                if (new DatabaseHandler(SplashActivity.this).getSettings("WelcomeActivity") == null){
                    Log.e("PHONE","NOT NULL");
                    c = WelcomeActivity.class;
                }
                //if already register
                else{
                    /// Session Manager
                    pref = getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    //phone exists = registered, phone not exists = not registered
                    if(!pref.getString("phone", "").isEmpty()){
                        Log.e("PHONE","NOT NULL");
                        c = MainActivity.class;
                    }
                    //phone not exists = not registered
                    else{
                        Log.e("PHONE","NULL");
                        c = StartActivity.class;
                    }
                }

                //redirect
                Intent intent = new Intent(getApplicationContext(), c);
                // CLEAR_TOP removes any activities above an existing instance of the target in the
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        };

        // The drawable must be set as the background before start so its frames are visible. The
        // navigation lives in onAnimationFinish, so this screen stays until that method runs.
        logo.setBackground(splash);
        splash.start();
        splash.setOneShot(true);

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
