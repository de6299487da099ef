/*
 * Dialog button handler on the main screen: it closes the dialog, shows the loading dialog and
 * runs the sync manager's app-start step again.
 */
package app.mainmenu;

import android.content.DialogInterface;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
	public final Main_Activity activity;

	public DialogClickListener( Main_Activity activity ) {
		this.activity = activity;
	}

	@Override
	public final void onClick( DialogInterface dialog, int which ) {
		dialog.dismiss();
		activity.showLoadingDialog();
		activity.syncManager.onAppStart( activity );
	}
}
