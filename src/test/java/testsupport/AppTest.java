package testsupport;

import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.parse.ParseReset;

import org.junit.After;

import java.lang.reflect.Field;

import io.branch.referral.BranchReset;

/**
 * Base of the app's tests. Robolectric makes a new application for every test, but library
 * singletons live on in the JVM; they are reset after each test so the next application starts
 * them again.
 */
public abstract class AppTest {

    @After
    public void resetLibraries() throws Exception {
        ParseReset.reset();
        BranchReset.reset();
        FirebaseApp.clearInstancesForTest();
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
