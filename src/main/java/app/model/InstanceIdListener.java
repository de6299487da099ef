package app.model;

import android.util.Log;

import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;

import d.d.d.r.o_2;

/**
 * Logs the result of the instance-id task, its failure as a warning. The constructor argument is
 * ignored.
 */
public class InstanceIdListener implements d.d.b.c.o.c<o_2> {
    public InstanceIdListener(MasterObject masterObject) {
    }

    @Override
    public void a(d.d.b.c.o.g_2<o_2> task) {
        if (!task.m()) {
            Log.w("MasterObject", "getInstanceId failed", task.h());
            return;
        }
        Log.d("MasterObject", task.i().a());
    }
}
