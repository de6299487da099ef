package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import testsupport.Host;

/**
 * Starts the app the way a device would: the real MasterObject and Main_Activity under
 * Robolectric, following every activity the app starts until the screen settles. Then it prints
 * the texts on screen and saves the window as target/screens/<activity>.png.
 * Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(Main_Activity.class).setup().get();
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
        String name = shown.getClass().getSimpleName();
        System.out.println("Screen: " + name);
        for (String text : Host.texts(shown.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/screens/" + name + ".png");
        Host.screenshot(shown, png);
        System.out.println("Saved " + png);
    }
}
