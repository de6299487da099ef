/*
 * Click handler that passes a view tap to the activity's onBackPressed, so it acts like the system
 * back button.
 */
package app.profile;

import android.view.View;

import com.jalberel.praythecatholicnovenaapp.Profile.Profile_Completed_Activity;

public final class ProfileBackListener implements View.OnClickListener {
  public final Profile_Completed_Activity activity;

  public ProfileBackListener(Profile_Completed_Activity activity) {
    this.activity = activity;
  }

  @Override public final void onClick(View v) {
    activity.onBackPressed();
  }
}
