package net.valrivio.sail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.activity.register.WelcomeActivity;
import net.valrivio.sail.config.UserPrefs;
import net.valrivio.sail.request.ConfigRequest;

/**
 * The launcher. It fetches the app config in the background and moves on at once: to the welcome
 * pages on a fresh install or without a registered user, otherwise to the home screen (which
 * asks for the passcode when one is set).
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new ConfigRequest().execute(null, null);

        UserPrefs prefs = UserPrefs.getInstance();
        Intent next;
        if (!prefs.isSeenWelcome() || !prefs.getUser().isExist) {
            next = new Intent(this, WelcomeActivity.class);
        } else {
            next = new Intent(this, MainActivity.class);
        }
        startActivity(next);
        finish();
    }
}
