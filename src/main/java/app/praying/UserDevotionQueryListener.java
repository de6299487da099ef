/*
 * Dialog button handler that dismisses the dialog and starts a background Parse query for the
 * UserDevotion row matching the activity's userDevotion objectId, including its devotionRef
 * pointer. Results go to UserDevotionCallback together with the controller, a RemoveNovenaCallback
 * and the objectId.
 */
package app.praying;

import android.content.DialogInterface;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;
import com.parse.ParseQuery;

import app.novena.parse.ParseController;
import app.novena.parse.UserDevotionCallback;

public class UserDevotionQueryListener implements DialogInterface.OnClickListener {
  public final Praying_Activity activity;

  public UserDevotionQueryListener(Praying_Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    ParseController controller = new ParseController(activity.getApplicationContext());
    String objectId = activity.userDevotion.getObjectId();
    RemoveNovenaCallback callback = new RemoveNovenaCallback(activity);
    ParseQuery query = new ParseQuery<>("UserDevotion");
    query.whereEqualTo("objectId", objectId);
    query.include("devotionRef");
    query.findInBackground(new UserDevotionCallback(controller, callback, objectId));
  }
}
