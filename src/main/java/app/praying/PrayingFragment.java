/*
 * Shows one day of a devotion as a pager page. It reads its position and the devotion from its
 * arguments and builds the body from the intro prayer, that day's dailyPrayers entry and the
 * concluding prayer. It wires the complete button to DayCompleteClickListener. The button stays
 * enabled only on the page whose position equals the activity's currentDay.
 */
package app.praying;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;
import com.jalberel.praythecatholicnovenaapp.R;
import com.google.android.material.button.MaterialButton;

import org.json.JSONException;

import app.StringUtils;
import app.model.Devotion;

public class PrayingFragment extends Fragment {
  public boolean isCurrentDay;
  public MaterialButton completeButton;
  public int dayIndex = 0;
  /**
   * Copied from the activity by DayCompleteClickListener on each tap, and 0 until then.
   */
  public int totalDays = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_praying, container, false);
    completeButton =
        (MaterialButton) rootView.findViewById(R.id.primary_action_button);
    TextView headerView = (TextView) rootView.findViewById(R.id.praying_header);
    TextView bodyView = (TextView) rootView.findViewById(R.id.praying_body);

    completeButton.setText(R.string.prayer_completed);

    Bundle args = getArguments();
    if (args != null) {
      dayIndex = args.getInt("position");

      Devotion devotion = args.getParcelable("devotion");
      if (devotion != null) {
        headerView.setText(devotion.getTitle());
        String dailyPrayer = null;
        // A JSONException, such as an index past the array's end, leaves dailyPrayer null, so the
        // page shows only the intro and concluding prayers. U+2028 line separators become ordinary
        // newlines.
        try {
          //might fail if dayIndex out of range
          dailyPrayer = devotion.getJSONArray(Devotion.DevotionField.dailyPrayers.name())
              .getString(dayIndex).replace("\u2028", "\n");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        String introPrayer = devotion.getString(Devotion.DevotionField.introPrayer.name());
        String allPrayer = introPrayer;
        if (dailyPrayer != null && !dailyPrayer.isEmpty()) {
          allPrayer += "\n\n" + dailyPrayer;
        }
        // The concluding prayer is added only when non-empty. Parts are separated by a blank line,
        // and a trailing newline follows.
        if (!StringUtils.isEmpty(devotion.getString(Devotion.DevotionField.concludingPrayer.name()))) {
          allPrayer += "\n\n" + devotion.getString(Devotion.DevotionField.concludingPrayer.name()) + "\n";
        }
        bodyView.setText(allPrayer);
      }
    }

    Praying_Activity activity = (Praying_Activity) getActivity();
    if (activity != null) {
      // When no activity is attached, isCurrentDay stays false and the button is disabled below.
      isCurrentDay = (dayIndex == activity.currentDay);
    }

    completeButton.setOnClickListener(new DayCompleteClickListener(this));
    if (!isCurrentDay) {
      disableCompleteButton();
    }

    return rootView;
  }

  public final void disableCompleteButton() {
    completeButton.setEnabled(false);
  }
}
