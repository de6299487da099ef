/*
 * Registers a deprecated broadcast receiver whose onReceive ignores every broadcast it is given.
 */
package com.jalberel.praythecatholicnovenaapp.MyUtilz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@Deprecated
    public class AlarmReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }
