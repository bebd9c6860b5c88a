/*
 * Checks which screen follows the splash at start-up. launch() builds the activity the way the
 * system would, from the package's launch intent. It resolves the component's class and drives it
 * through Robolectric's full setup. Each test then follows the splash's next started activity:
 * welcome on a fresh install, main once a registered user has seen welcome.
 */
package net.valrivio.sail;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import net.valrivio.sail.activity.MainActivity;
import net.valrivio.sail.activity.register.WelcomeActivity;
import net.valrivio.sail.config.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    /**
     * The class name comes from the manifest's launcher entry, so the test keeps working whichever
     * activity the manifest names as launcher.
     */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void freshInstallOpensWelcome() throws Exception {
        Activity splash = launch();
        assertEquals(SplashActivity.class, splash.getClass());
        assertEquals(WelcomeActivity.class, next(splash).getClass());
    }

    @Test
    public void registeredUserOpensMain() throws Exception {
        registerUser("start@example.com", true);
        // Both a registered user and the seen-welcome flag are set before launching; with this
        // state the splash is expected to go straight to main.
        UserPrefs.getInstance().markSeenWelcome();
        assertEquals(MainActivity.class, next(launch()).getClass());
    }
}
