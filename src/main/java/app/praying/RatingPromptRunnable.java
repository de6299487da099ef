package app.praying;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertController;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Completed;
import com.jalberel.praythecatholicnovenaapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Runnable that shows a one-time rating prompt on the completed-prayer screen and logs that it was
 * presented.
 */
public final class RatingPromptRunnable implements Runnable {
  public final Praying_Completed prayingCompleted;

  public RatingPromptRunnable(Praying_Completed prayingCompleted) {
    this.prayingCompleted = prayingCompleted;
  }

  @Override public final void run() {
    // The rating prompt is only shown the first time this runs.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(prayingCompleted);
    // The counter is written as 1 before the dialog is built, so a prompt skipped because the
    // activity is finishing is never retried.
    int promptCount = preferences.getInt("promptCounterKey", 0);
    if (promptCount == 0) {
      SharedPreferences.Editor editor = preferences.edit();
      promptCount++;
      editor.putInt("promptCounterKey", promptCount);
      editor.apply();
      // Showing a dialog on a finishing activity can fail, so the prompt and its analytics event
      // are skipped then.
      if (!prayingCompleted.isFinishing()) {
        h.b.c.g_2.a builder = new h.b.c.g_2.a(prayingCompleted);
        AlertController.b params = builder.a;
        params.e = params.a.getText(R.string.rating_prompt_title);
        params.g = params.a.getText(R.string.rating_prompt_desc);
        builder.c(R.string.rating_prompt_positive, new RateAppListener(prayingCompleted));
        DismissPromptListener dismissListener = new DismissPromptListener(prayingCompleted);
        params.j = params.a.getText(R.string.rating_prompt_negative);
        builder.a.k = dismissListener;
        builder.e();
        // Logged only when the dialog was actually built and shown.
        FirebaseAnalytics.getInstance(prayingCompleted).a("presented_rating_prompt", null);
      }
    }
  }
}
