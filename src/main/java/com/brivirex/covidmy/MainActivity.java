/*
 * Shows one MyFragment at a time in the fragment container, and every screen change goes through
 * goTo: at startup, from the options menu, or from other classes. goTo also sets the action bar
 * title. The current fragment is kept so that the back button can be passed to it. displayAlert
 * shows a CustomDialogFragment under the tag "alert".
 */
package com.brivirex.covidmy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.brivirex.covidmy.customview.CustomDialogFragment;

import java.util.Map;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    /**
     * The last fragment given to goTo; onCreate sets it before back can be pressed, because
     * onBackPressed calls it unconditionally.
     */
    private MyFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        goTo(new HomeFragment());
    }

    public void goTo(MyFragment f) {
        fragment = f;
        // replace is used without addToBackStack, so the fragment back stack stays empty and back
        // handling rests entirely with the fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commit();
        String title = f.getTitle();
        // An empty title falls back to the app name; requireNonNull throws if the theme provides
        // no action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title.isEmpty() ? getString(R.string.app_name) : title);
    }

    @Override
    public void onBackPressed() {
        // The super method is not called, so back closes the activity only if the fragment does so
        // itself.
        fragment.backPressed(this);
    }

    public void displayAlert(String title, String message, int icon,
                             Map.Entry<String, DialogInterface.OnClickListener> positive,
                             Map.Entry<String, DialogInterface.OnClickListener> negative,
                             boolean cancelable) {
        new CustomDialogFragment(title, message, icon, positive, negative, cancelable)
                .show(getSupportFragmentManager(), "alert");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                goTo(new HomeFragment());
                return true;
            case R.id.menu_key_info:
                goTo(new KeyInfoHostFragment());
                return true;
            case R.id.menu_notifications:
                goTo(new NotificationFragment());
                return true;
            case R.id.menu_settings:
                goTo(new SettingsFragment());
                return true;
        }
        // Unknown menu items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
