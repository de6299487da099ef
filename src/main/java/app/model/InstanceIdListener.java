/*
 * Receives the result of a Firebase instance-ID request. A failed task is logged as a warning with
 * its exception and nothing else happens. A successful one has its token written to the debug log.
 */
package app.model;

import android.util.Log;

import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

public class InstanceIdListener implements OnCompleteListener<InstanceIdResult> {
    public InstanceIdListener(MasterObject masterObject) {
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.w("MasterObject", "getInstanceId failed", task.getException());
            return;
        }
        Log.d("MasterObject", task.getResult().getToken());
    }
}
