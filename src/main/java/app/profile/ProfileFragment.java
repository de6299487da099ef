/*
 * Profile fragment that shows the current user's patron level, days prayed, novenas prayed, and
 * the UserDevotion list kept on the application object. onCreateView finds the views and wires the
 * become-member button. onActivityCreated then creates the ParseController, sets the list layout
 * and loads the user into bindProfile, and refresh repeats that load. The become-member flow runs
 * through ProfileLoadCallback, then showEmailDialog, then EmailDialogListener or
 * NotNowDialogListener, and ends in openNewMember.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalberel.praythecatholicnovenaapp.NewMember.NewMember_Activity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.StringUtils;
import app.mainmenu.Refreshable;
import app.model.UserDevotion;
import app.model.UserProfile;
import app.novena.parse.ParseController;
import app.novena.parse.ResultHandler;

import java.util.List;

public class ProfileFragment extends Fragment implements Refreshable {

  public ProfileAdapter adapter;
  public TextView becomeMemberButton;
  public TextView patronLevelText;

  public TextView daysPrayedText;
  public TextView novenasPrayedText;

  public RecyclerView recyclerView;

  /**
   * Created in onActivityCreated. The become-member button and refresh both use it, so they rely
   * on that method having run.
   */
  public ParseController profileLoader;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Context context = getActivity();
    profileLoader = new ParseController(context);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
    linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
    // recyclerView is assigned in onCreateView(), so this relies on the view being created before onActivityCreated() runs.
    recyclerView.setLayoutManager(linearLayoutManager);

    // The error argument is ignored, and the result is cast straight to UserProfile, so
    // bindProfile expects a loaded user here.
    profileLoader.withCurrentUser(true, new ResultHandler() {
      @Override
      public void handleResult(Object objects, Throwable e) {
        UserProfile user = (UserProfile) objects;
        bindProfile(ProfileFragment.this, user);
      }
    });

    if (context != null) {
      FirebaseAnalytics.getInstance(context.getApplicationContext())
              .logEvent("presented_profile_page", null);
    }

  }

  /**
   * Returns without touching any view when the fragment has no activity, as when a load finishes
   * after the fragment is detached.
   */
  public static void bindProfile(ProfileFragment profileFragment, UserProfile user) {
    Context context = profileFragment.getActivity();

    if (context == null) {
      return;
    }

    // The novena list comes from the application object, which must be a MasterObject, not from
    // the loaded user.
    MasterObject parseBase = (MasterObject) context.getApplicationContext();
    List<UserDevotion> novenas = parseBase.userDevotions;

    final String patronLevelSuffix;
    String levelString;
    int patronLevel = user.getPatronLevel();
    String profileTitle = profileFragment.getString(R.string.profile_title);
    // Only levels 2, 3 and 4 get a title. For example, level 3 gives the blessed string, a space
    // and the profile title. Any other level leaves the suffix empty.
    switch (patronLevel) {
      default:
        patronLevelSuffix = "";
        break;
      case 2:
        levelString = profileFragment.getString(R.string.patron_venerable);
        patronLevelSuffix = levelString + " " + profileTitle;
        break;
      case 3:
        levelString = profileFragment.getString(R.string.patron_blessed);
        patronLevelSuffix = levelString + " " + profileTitle;
        break;
      case 4:
        levelString = profileFragment.getString(R.string.patron_canonization);
        patronLevelSuffix = levelString + " " + profileTitle;
        break;
    }

    //bind patron
    if (user.isPatron() && !StringUtils.isEmpty(patronLevelSuffix)) {
      profileFragment.patronLevelText.setText(patronLevelSuffix);
      profileFragment.patronLevelText.setVisibility(View.VISIBLE);
      profileFragment.becomeMemberButton.setVisibility(View.GONE);
    } else {
      profileFragment.patronLevelText.setVisibility(View.GONE);
      profileFragment.becomeMemberButton.setVisibility(View.VISIBLE);
    }
    //bind days prayed
    String daysPrayed = String.valueOf(user.getDaysPrayed());
    profileFragment.daysPrayedText.setText(daysPrayed);
    //bind novenas prayed
    String novenasPrayed = String.valueOf(user.getNovenasPrayed());
    profileFragment.novenasPrayedText.setText(novenasPrayed);
    //bind novenas list
    profileFragment.adapter = new ProfileAdapter(context, novenas);
    profileFragment.recyclerView.setAdapter(profileFragment.adapter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_profile,
            container, false);

    patronLevelText = (TextView) rootView.findViewById(R.id.profile_patron_level);
    becomeMemberButton = (TextView) rootView.findViewById(R.id.become_member_bttn);
    daysPrayedText = (TextView) rootView.findViewById(R.id.days_prayed);
    novenasPrayedText = (TextView) rootView.findViewById(R.id.novenas_prayed);

    // Loads the user first to check for a saved email before choosing between the email dialog and
    // the new-member screen.
    becomeMemberButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //fetch current user for email
        final ProfileLoadCallback callback = new ProfileLoadCallback(ProfileFragment.this);
        profileLoader.withCurrentUser(true, callback);
      }
    });

    recyclerView = (RecyclerView) rootView.findViewById(R.id.profile_recyclerview);

    return rootView;
  }

  public final void openNewMember() {
    final Activity activity = getActivity();
    // Does nothing once detached, since there is no activity to start from.
    if (activity == null) {
      return;
    }
    Intent intent = NewMember_Activity.createLaunchIntent(activity, "profile");
    startActivity(intent);
    // Must come right after startActivity to set the animation for that transition.
    activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
  }

  public static void showEmailDialog(ProfileFragment profileFragment, String email) {
    Context context = profileFragment.getContext();
    if (context == null) {
      return;
    }

    LayoutInflater inflater = LayoutInflater.from(context);
    // Inflated with no parent, because the dialog hosts this view through setView.
    View body = inflater.inflate(R.layout.dialog_sign_in, null);
    final EditText emailField = (EditText) body.findViewById(R.id.email);
    // A non-null email prefills the field, as when EmailDialogListener reopens the dialog after an
    // invalid address.
    if (email != null) {
      emailField.setText(email);
    }

    String title = profileFragment.getString(R.string.newuser_email_title);
    String signup = profileFragment.getString(R.string.signup);
    String notnow = profileFragment.getString(R.string.notnow);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setView(body);
    builder.setPositiveButton(signup, new EmailDialogListener(profileFragment, emailField));
    builder.setNegativeButton(notnow, new NotNowDialogListener(profileFragment));
    // Not cancelable, so the dialog closes only through its two buttons. Because an invalid
    // address reopens it, the user keeps seeing it until they enter a valid email or choose Not
    // now.
    builder.setCancelable(false);
    builder.show();
  }

  @Override
  public void refresh() {
    // Same load and bind as onActivityCreated, run when refresh is called through Refreshable.
    profileLoader.withCurrentUser(true, new ResultHandler() {
      @Override
      public void handleResult(Object objects, Throwable e) {
        UserProfile user = (UserProfile) objects;
        bindProfile(ProfileFragment.this, user);
      }
    });
  }
}
