package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.StandInBillingService;
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.model.UserProfile;
import testsupport.Backend;
import testsupport.Host;

/**
 * Starts the app the way a device would: the real MasterObject and Main_Activity under
 * Robolectric, following every activity the app starts until the screen settles. Then it prints
 * the texts on screen and saves the window as target/screens/<activity>.png.
 * Run with: mvn -Pstart test
 * With -Dstart.screen=today|novenas|profile|novena|profile_completed|praying|membership|login it
 * signs up a demo user with a started and a finished novena and drives the app to that screen as a
 * user would (saved as target/screens/<activity>-<screen>.png). The Play Store's billing service is
 * the stand-in StandInBillingService, registered as the service behind its bind intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // An empty or unset property starts the app signed out, with no demo data and no
        // navigation.
        String screen = System.getProperty("start.screen", "");
        Application app = RuntimeEnvironment.getApplication();
        Host.grantInstallPermissions();
        // The app's billing bind intent is answered with this Store in the same process, so its
        // billing calls reach StandInBillingService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                new StandInBillingService.Store(app));
        if (!screen.isEmpty()) {
            // The user is signed up before Main_Activity is built, so the activity starts with a
            // current user.
            UserProfile user = Backend.signUp(Backend.uniqueEmail("demo"), "demo-password");
            user.put("emailSubscribed", true);
            user.setDaysPrayed(12);
            user.setNovenasPrayed(1);
            user.save();
            // One novena stopped at day 3 and one finished at day 9 give the screens both a
            // started and a completed entry.
            Backend.userDevotion(user.getObjectId(), "Novena to Saint Joseph", 3, false);
            Backend.userDevotion(user.getObjectId(), "Novena to Our Lady of Fatima", 9, true);
        }
        Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
        Activity shown = main;
        if (!screen.isEmpty()) {
            // Up to 60 seconds, since the first screen waits on the backend.
            Host.idleUntil("the main screen", () -> main.loadingDialog == null && list(main) != null, 60000);
            // "novena" and "novenas" pick the novenas tab; "profile", "profile_completed" and
            // "membership" pick the profile tab; "today", "praying" and "login" stay on today.
            int tab = screen.startsWith("novena") ? R.id.navigation_novenas
                    : screen.startsWith("profile") || screen.equals("membership") ? R.id.navigation_profile
                    : R.id.navigation_today;
            main.findViewById(tab).performClick();
            Host.idleUntil("the tab", () -> list(main) != null && list(main).getAdapter() != null, 10000);
            if (screen.equals("novena") || screen.equals("profile_completed") || screen.equals("praying")) {
                // Rows are taken in adapter order: profile_completed taps the first, novena and
                // praying the second.
                Host.rows(list(main)).get(screen.equals("profile_completed") ? 0 : 1).performClick();
            } else if (screen.equals("membership")) {
                main.findViewById(R.id.become_member_bttn).performClick();
            } else if (screen.equals("login")) {
                shadowOf(main).clickMenuItem(R.id.action_sign_in);
            }
        }
        // The screen counts as settled after 8 seconds with no new activity, or 5 seconds after
        // the last one started; intents without a component are dropped.
        long settledAt = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < settledAt) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = Host.launch(next);
                settledAt = System.currentTimeMillis() + 5000;
            }
            Thread.sleep(50);
        }
        // For example "Main_Activity-profile", or just the class name when no screen is asked for.
        String name = shown.getClass().getSimpleName() + (screen.isEmpty() ? "" : "-" + screen);
        System.out.println("Screen: " + name);
        for (String text : Host.texts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/screens/" + name + ".png");
        Host.screenshot(shown, png);
        System.out.println("Saved " + png);
    }

    /** The list of the tab on screen, once its fragment has a view. */
    private static RecyclerView list(Main_Activity main) {
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_fragment_container);
        View view = tab == null ? null : tab.getView();
        // The profile list is used when the fragment's view has one, otherwise the loading list;
        // null if neither exists.
        return view == null ? null : view.findViewById(view.findViewById(R.id.profile_recyclerview) != null
                ? R.id.profile_recyclerview : R.id.loading_list_recyclerview);
    }
}
