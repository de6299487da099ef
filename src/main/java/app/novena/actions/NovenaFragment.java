/*
 * Fills the novena detail layout from the Devotion parcelable stored under the "devotion" argument
 * key. Without arguments or that devotion, the inflated layout comes back with its text views left
 * as inflated.
 */
package app.novena.actions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalberel.praythecatholicnovenaapp.R;

import app.model.Devotion;

/**
 * Shows the title, history, dates and intro prayer of the devotion passed in the arguments.
 */
public class NovenaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novenas, container, false);
        TextView titleText = view.findViewById(R.id.novena_title);
        TextView historyText = view.findViewById(R.id.novena_history);
        TextView datesText = view.findViewById(R.id.novena_dates);
        TextView prayerText = view.findViewById(R.id.novena_prayer);
        // Arguments are optional, so a missing bundle or a missing devotion skips every setText
        // call.
        Bundle argBundle = getArguments();
        if (argBundle != null) {
            Devotion devotion = argBundle.getParcelable("devotion");
            if (devotion != null) {
                titleText.setText(devotion.getTitle());
                // History and intro prayer are read as generic string fields keyed by enum
                // constant names, not through dedicated getters.
                historyText.setText(devotion.getString(Devotion.DevotionField.history.name()));
                // The range is built as start text, space, the localized word from R.string.to,
                // space, end text; for example start "A" and end "B" give "A <to> B".
                String dates = devotion.getStartDateText() + " " + getString(R.string.to) + " " + devotion.getEndDateText();
                datesText.setText(dates);
                prayerText.setText(devotion.getString(Devotion.DevotionField.introPrayer.name()));
            }
        }
        return view;
    }
}
