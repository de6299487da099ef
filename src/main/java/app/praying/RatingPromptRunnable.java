/*
 * Shows a rating dialog on the completion screen only when a counter in the default shared
 * preferences is still 0. The positive button goes to PlayStoreClickListener and the negative
 * button to DismissPromptListener. After showing the dialog it logs an analytics event.
 */
package app.praying;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Completed;
import com.jalberel.praythecatholicnovenaapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class RatingPromptRunnable implements Runnable {
  public final Praying_Completed prayingCompleted;

  public RatingPromptRunnable(Praying_Completed prayingCompleted) {
    this.prayingCompleted = prayingCompleted;
  }

  @Override public final void run() {
    // The rating prompt is only shown the first time this runs.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(prayingCompleted);
    int promptCount = preferences.getInt("promptCounterKey", 0);
    if (promptCount == 0) {
      SharedPreferences.Editor editor = preferences.edit();
      promptCount++;
      // The counter is saved as 1 before the isFinishing check. If the activity is closing, the
      // prompt is skipped for good rather than shown on a later run.
      editor.putInt("promptCounterKey", promptCount);
      editor.apply();
      if (!prayingCompleted.isFinishing()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(prayingCompleted);
        builder.setTitle(R.string.rating_prompt_title);
        builder.setMessage(R.string.rating_prompt_desc);
        builder.setPositiveButton(R.string.rating_prompt_positive, new PlayStoreClickListener(prayingCompleted));
        DismissPromptListener dismissListener = new DismissPromptListener(prayingCompleted);
        builder.setNegativeButton(R.string.rating_prompt_negative, dismissListener);
        builder.show();
        FirebaseAnalytics.getInstance(prayingCompleted).logEvent("presented_rating_prompt", null);
      }
    }
  }
}
