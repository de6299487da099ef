/*
 * Runs after logout to clear local user state on the main screen. It cancels each stored
 * reminder's alarm, empties the "PRAY" shared preferences and replaces every MasterObject
 * collection with a new empty one. It then recreates the activity so the screen rebuilds from the
 * cleared state. The result and exception arguments are not used.
 */
package app.mainmenu;

import android.content.Context;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;

import app.model.UserDevotion;
import app.novena.parse.NewUserPrefs;
import app.novena.parse.ResultHandler;
import app.reminders.ReminderAlarmScheduler;

import java.util.ArrayList;
import java.util.HashSet;

public final class LogoutCallback implements ResultHandler {
	public final Main_Activity activity;
	public final ReminderAlarmScheduler reminders;
	public final MasterObject master;
	public final NewUserPrefs storage;

	public LogoutCallback( Main_Activity activity,
					ReminderAlarmScheduler reminders,
					MasterObject master,
					NewUserPrefs storage ) {
		this.activity = activity;
		this.reminders = reminders;
		this.master = master;
		this.storage = storage;
	}

	@Override
	public final void handleResult( Object result, Throwable exception ) {
		// cancel the alarm of every stored reminder
		if ( master.activeReminders != null ) {
			for ( UserDevotion reminder : master.activeReminders ) {
				reminders.alarmManager.cancel( reminders.createNovenaPendingIntent( reminder ) );
			}
		}

		Context applicationContext = activity.getApplicationContext();
		// apply() writes to disk asynchronously, but the in-memory preferences are already empty
		// when the activity recreates.
		applicationContext.getSharedPreferences( "PRAY", Context.MODE_PRIVATE ).edit().clear().apply();

		// wipe the MasterObject
		master.devotions = new ArrayList<>();
		master.activeReminders = new ArrayList<>();
		master.favorites = new ArrayList<>();
		master.history = new ArrayList<>();
		master.intentions = new ArrayList<>();
		master.completedIds = new HashSet<>();
		// Recreating comes last so the new instance sees the emptied lists.
		activity.recreate();
	}
}
