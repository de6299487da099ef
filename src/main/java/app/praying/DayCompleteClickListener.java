/*
 * Handles a tap on a day page's complete button. It disables the button, takes the day count from
 * the praying activity, caps it at 9, and compares it with the one-based number of this page's
 * day. When the user is more than one day behind, it shows a catch-up dialog whose OK button calls
 * markPrayed(false) through CatchUpDismissListener. In every other case it calls markPrayed(true)
 * directly.
 */
package app.praying;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;

public final class DayCompleteClickListener implements View.OnClickListener {
  public final PrayingFragment fragment;

  public DayCompleteClickListener(PrayingFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final void onClick(View v) {
    fragment.disableCompleteButton();
    Praying_Activity activity = (Praying_Activity) fragment.getActivity();
    // If the fragment is detached, totalDays keeps its earlier value, which is 0 on the first tap.
    // With 0, behind is negative, and the else branch also finds no activity, so nothing is
    // marked.
    if (activity != null) {
      fragment.totalDays = activity.totalDays;
    }

    if (fragment.totalDays > 9) {
      fragment.totalDays = 9;
    }
    // For example, totalDays 5 and dayIndex 2 give behind 2, so the dialog reads "Day 3 Complete!"
    // and "Keep praying to catch up to day 5!". dayIndex 3 gives 1, and no dialog is shown.
    int behind = fragment.totalDays - (fragment.dayIndex + 1); // idx is 0 based, so +1
    if (behind > 0) {
      if (behind <= 1) {
        // Don't need a catch up message :)
        Praying_Activity lastDayActivity = (Praying_Activity) fragment.getActivity();
        if (lastDayActivity != null) {
          lastDayActivity.markPrayed(true);
        }

      } else { // > 1
        fragment.disableCompleteButton(); // disable and let user read the alert
        Praying_Activity prayingActivity = (Praying_Activity) fragment.getActivity();
        if (prayingActivity != null) {
          String title = "Day " + (fragment.dayIndex + 1) + " Complete!";
          String message = "Keep praying to catch up to day " + fragment.totalDays + "!";
          AlertDialog.Builder builder = new AlertDialog.Builder(prayingActivity);
          builder.setTitle(title);
          builder.setMessage(message);
          CatchUpDismissListener dismissListener = new CatchUpDismissListener(prayingActivity);
          builder.setPositiveButton("OK", dismissListener);
          builder.show();
        }
      }
    } else {
      Praying_Activity lastDayActivity = (Praying_Activity) fragment.getActivity();
      if (lastDayActivity != null) {
        lastDayActivity.markPrayed(true);
      }
    }
  }
}
