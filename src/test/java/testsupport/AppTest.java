package testsupport;

import androidx.work.impl.WorkManagerImpl;

import app.mainmenu.NavigationManager;

import com.google.firebase.FirebaseApp;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;

import io.branch.referral.BranchReset;

/**
 * Base of the app's tests. Robolectric makes a new application for every test, but library
 * singletons live on in the JVM; they are reset after each test so the next application starts
 * them again (NavigationManager's pending navigation too). Before each test the app gets its
 * install-time permissions, as on a device.
 */
public abstract class AppTest {

    @Before
    public void grantPermissions() throws Exception {
        Host.grantInstallPermissions();
    }

    @After
    public void resetLibraries() throws Exception {
        // NavigationManager is a JVM-wide singleton, so a navigation left pending would carry over
        // into the next test.
        NavigationManager.INSTANCE.clearAllEvents();
        NavigationManager.INSTANCE.removeCurrentNavigation();
        ParseReset.reset();
        BranchReset.reset();
        FirebaseApp.clearInstancesForTest();
        // Nulling WorkManagerImpl's static instances makes the next getInstance initialise with
        // the new application; a renamed field throws NoSuchFieldException here.
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
