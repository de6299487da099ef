/*
 * One test checks that a fresh start of Main_Activity, with no preferences preset, sends the user
 * to Get_Started_Activity, and that the started screen launches and shows text.
 */
package com.jalberel.praythecatholicnovenaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalberel.praythecatholicnovenaapp.GetStarted.Get_Started_Activity;
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTest;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTest {

    @Test
    public void newUserIsSentToGetStarted() {
        Robolectric.buildActivity(Main_Activity.class).setup();

        // The redirect may come after background work, so the test waits for it instead of reading
        // the queue at once.
        Intent next = Host.nextStartedActivity(30000);
        assertEquals(Get_Started_Activity.class.getName(), next.getComponent().getClassName());
        Get_Started_Activity getStarted = Host.launch(next);
        // Any text at all proves the screen's layout was inflated.
        assertTrue(Host.texts(getStarted.getWindow().getDecorView()).size() > 0);
    }
}
