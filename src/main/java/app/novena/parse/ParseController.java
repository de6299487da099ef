package app.novena.parse;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.R;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import app.analytics.AnalyticsTracker;
import app.model.Devotion;
import app.model.Transaction;
import app.model.UserDevotion;
import app.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import io.branch.referral.Branch;

import org.json.JSONArray;
import shared.util.tasks.callbacks.MainThreadCallbacks;

/**
 * Coordinates Parse queries for devotions, user progress and prayer records; callers must set
 * context to an object that is also a MasterObject, since fetchDevotions casts it.
 */
public class ParseController {

  static final String LOG_TAG = "PARSE_CONTROLLER";

  public AnalyticsTracker errorLogger = AnalyticsTracker.INSTANCE;

  public List<String> novenaIds;
  public Main_Activity mainActivity;
  public Context context;
  public MasterObject masterObject;
  public boolean showingMain = false;

  public List<Devotion> novenas;

  public ParseController(Context context) {
    this.context = context;
  }


  /**
   * The context passed here must be a Main_Activity; it becomes the target of loadAppData once
   * data arrives.
   */
  public void onAppStart(Context context) {
    mainActivity = (Main_Activity) context;
    showingMain = true;

    UserProfile user = UserProfile.getCurrent();
    if (user != null) {

      AppLogger.tracker
          .setUser(user.getPatronLevel(), user.getObjectId(), user.getEmail(), user.getUsername());
      AppLogger.tracker
          .trackProperty("novena_prayed_count",
              user.getNovenasPrayed());
      Branch branch = Branch.getInstance();
      branch.setIdentity(user.getObjectId());

      // Any prayed novena marks all three onboarding flags, so a returning user skips every
      // first-use step.
      if (user.getNovenasPrayed() > 0) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean("HAS_VIEWED_NOVENA", true).apply();

        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean("HAS_STARTED_NOVENA", true).apply();

        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean("HAS_COMPLETED_NOVENA", true).apply();
      }
    }

    // showingMain was just set to true, so this always takes the devotion query branch.
    fetchDevotions(showingMain);
  }

  /**
   * With updateUI false no devotion query runs; only the current user is reloaded.
   */
  public void fetchDevotions(boolean updateUI) {
    masterObject = (MasterObject) context;
    showingMain = updateUI;

    if (showingMain) {
      AppLogger.logMessage(LOG_TAG, "Fetching devotions...");
      ParseQuery<Devotion> query = new ParseQuery<>("Devotion");
      // Only the first 200 Devotion rows are returned; any beyond that are never loaded.
      query.setLimit(200);

      query.findInBackground(new FetchDevotionsCallback(this));
    } else {
      withCurrentUser(false, new UserLoadCallback(this, null));
    }
  }

  /**
   * Fetches all novenas in a given list and stores them in the master object.
   *
   * @param ids the object IDs of the novenas to find
   * @param updateUI true to fetch the stored novena IDs next before finishing
   * @param callback the (optional) callback for communicating events to the calling thread
   */
  public void fetchNovenasByIds(List<String> ids, final boolean updateUI, final ResultHandler<Boolean> callback) {
    // Reset on every call, so the chained second call in the callback starts with an empty list
    // and replaces the first batch.
    novenas = new ArrayList<>();
    ParseQuery<Devotion> prayerQuery = new ParseQuery<>(Devotion.class);
    prayerQuery.whereContainedIn("objectId", ids);
    prayerQuery
        .findInBackground(new FindCallback<Devotion>() {
          @Override
          public void done(List<Devotion> list, ParseException e) {

            if (e != null) {
              errorLogger.trackException(e);
              if (callback != null) {
                callback.handleResult(false, e);
              }
            } else {
              // A null result is treated as no matches rather than an error.
              if (list == null) list = new ArrayList<>();

              novenas.addAll(list);
              if (updateUI) {
                // Runs one more pass with the stored novenaIds and updateUI false, so the chain
                // stops after two queries; sorting and the callback happen only on that last pass.
                fetchNovenasByIds(novenaIds, false, callback);
              } else {
                masterObject.sort(novenas);

                if (callback != null) {
                  callback.handleResult(true, null);
                }

                if (showingMain) {
                  mainActivity.loadAppData();
                }
              }
            }
          }
        });
  }

  /**
   * Loads the current user's profile information from the server.
   *
   * @param callback the (optional) callback notified when loading finishes
   */
  public void fetchCurrentUser(final ResultHandler<Boolean> callback) {
    withCurrentUser(false, new UserLoadCallback(this, callback));
  }

  /**
   * Copies a user's progress onto the current user, or onto a newly logged in user, and saves it.
   *
   * @param user the user whose progress is copied
   * @param currentUser the user receiving the progress, or null to log in a new user
   * @param callback a callback for communicating errors to the calling thread when they happen
   */
  public void saveUserProgress(final UserProfile user, final UserProfile currentUser, final ResultHandler<Boolean> callback) {

    // Every value is read before the log out below, because the new login replaces the current
    // session.
    String userId = user.getObjectId();
    final int daysPrayed = user.getDaysPrayed();
    final int novenasPrayed = user.getNovenasPrayed();
    final JSONArray devotionsArray = user.getJSONArray(UserProfile.UserProfileField.devotions.name());
    final int patronLevel = user.getPatronLevel();
    final String lastName = user.getString(UserProfile.UserProfileField.lastName.name());
    final String firstName = user.getString(UserProfile.UserProfileField.firstName.name());
    final String fullName = user.getString(UserProfile.UserProfileField.fullName.name());

    if (currentUser == null) {
      /*
       * No current user: log out, log in a new user and copy
       * all progress fields onto it.
       */

      LogInCallback loginCallback = new TransferLoginCallback(this, callback, userId) {

        @Override
        public void done(ParseUser newParseUser, ParseException e) {
          // On failure the callback is called without a null check, so callers must pass one.
          if (e == null) {

            UserProfile newUser = (UserProfile) newParseUser;

            newUser.setDaysPrayed(daysPrayed);
            newUser.setNovenasPrayed(novenasPrayed);
            newUser.setPatronLevel(patronLevel);

            if (devotionsArray != null) {
              newUser.setDevotions(devotionsArray);
            }

            if (lastName != null) {
              newUser.setLastName(lastName);
            }

            if (firstName != null) {
              newUser.setFirstName(firstName);
            }

            if (fullName != null) {
              newUser.setFullName(fullName);
            }

            UserTransferCallback transferCallback = new UserTransferCallback(this, newUser);
            MainThreadCallbacks.callbackOnMainThreadAsync(newUser.saveInBackground(), transferCallback);

          } else {
            callback.handleResult(false, e);
          }
        }
      };

      // Logging out first ensures the following login creates a fresh session and does not reuse
      // the old user.
      ParseUser.logOut();

      ParseAnonymousUtils.logIn(loginCallback);
    } else {
      // Counts are added to the current user's totals, while the patron level keeps the higher of
      // the two; for example 3 and 5 days give 8.
      currentUser.increment(UserProfile.UserProfileField.daysPrayed.name(), daysPrayed);
      currentUser.increment(UserProfile.UserProfileField.novenasPrayed.name(), novenasPrayed);
      int bestLevel = Math.max(currentUser.getPatronLevel(), patronLevel);
      currentUser.setPatronLevel(bestLevel);

      // A devotions array, when present, replaces the current one rather than merging with it.
      if (devotionsArray != null) {
        currentUser.setDevotions(devotionsArray);
      }

      // Names already on the current user win; the copied user's name is used only where the
      // current one is null.
      String parseUserLastName = firstNonNull(currentUser.getString(UserProfile.UserProfileField.lastName.name()), lastName);
      if (parseUserLastName != null) {
        currentUser.setLastName(parseUserLastName);
      }

      String parseUserFirstName = firstNonNull(currentUser.getString(UserProfile.UserProfileField.firstName.name()), firstName);
      if (parseUserFirstName != null) {
        currentUser.setFirstName(parseUserFirstName);
      }

      String parseUserFullName = firstNonNull(currentUser.getString(UserProfile.UserProfileField.fullName.name()), fullName);
      if (parseUserFullName != null) {
        currentUser.setFullName(parseUserFullName);
      }

      ParseCallback1 parseSaver = new ParseCallback1() {
        @Override
        public void done(Throwable t) {
          ParseException e = (ParseException) t;
          if (e != null) {
            errorLogger.trackException(e);
            callback.handleResult(false, e);
          } else {
            // Prayer records are loaded only after the save succeeds, so they attach to a stored
            // user.
            loadPrayerRecords(ParseController.this, user, currentUser, callback);
          }
        }
      };

      MainThreadCallbacks.callbackOnMainThreadAsync(currentUser.saveInBackground(), parseSaver);
    }
  }

  /**
   * Returns str1 unless it is null; both null gives null.
   */
  public String firstNonNull(String str1, String str2) {
    return str1 == null ? str2 : str1;
  }

  public void subscribeEmail(String email, Handler.Callback callback) {
    withCurrentUser(true, new EmailSubscriber(this, email, callback));
  }

  public ParseQuery<UserDevotion> buildPrayerQuery(UserProfile user) {
    ParseQuery<UserDevotion> query = new ParseQuery<>(UserDevotion.class);
    query.whereEqualTo("userRef", user);
    // most recently created records first
    query.addDescendingOrder("createdAt");
    query.include("devotionRef");
    // At most the 50 newest records, together with their devotions, are loaded.
    query.setLimit(50);

    return query;
  }

  public static void refreshNovenas(final ParseController controller, UserProfile user, ResultHandler<Boolean> callback) {
    // A logged-out user gets empty lists, and the callback is never called on this path.
    if (user == null) {
      // no devotions to be fetched if user is not logged in
      // therefor returns empty list.
      controller.masterObject.setUserDevotions(new ArrayList<UserDevotion>());

      controller.masterObject.sort(new ArrayList<Devotion>());
      controller.mainActivity.loadAppData();
    } else {
      controller.buildPrayerQuery(user).findInBackground(new DevotionsNotificationCallback(controller, callback));
    }
  }

  /**
   * Logs in automatically only when no user exists and willAutomaticallyJoin is set; otherwise the
   * callback may receive null. Login errors are only tracked, and the callback is not notified.
   */
  public void withCurrentUser(boolean willAutomaticallyJoin, final ResultHandler<? super UserProfile> callback) {
    final UserProfile parseUser = UserProfile.getCurrent();
    if (parseUser == null && willAutomaticallyJoin) {
      ParseAnonymousUtils.logIn(new LogInCallback() {
        @Override
        public void done(ParseUser parseUser, ParseException e) {
          if (e == null) {
            if (callback != null) {
              callback.handleResult((UserProfile) parseUser, null);
            }
          } else {
            errorLogger.trackException(e);
          }
        }
      });
    } else {
      // This call has no null check, unlike the login branch, so a callback is required here.
      callback.handleResult(parseUser, null);
    }
  }

  public static void loadPrayerRecords(final ParseController controller, final UserProfile fromUser,
                                        final UserProfile toUser, final ResultHandler<Boolean> callback) {

    ParseQuery<UserDevotion> query = new ParseQuery<>(UserDevotion.class);
    query.whereEqualTo(UserDevotion.UserDevotionField.userRef.name(), fromUser);
    query.orderByDescending(UserDevotion.UserDevotionField.createdAt.name());
    // Up to 1000 of the newest records are transferred.
    query.setLimit(1000);

    query.findInBackground(new DevotionTransferCallback(controller,
        callback, toUser, fromUser));
  }

  /**
   * Looks up the user devotion that was just saved, with its devotion, and hands it to
   * NovenaStartCallback, which shows the action sheet on the given Novena_Activity.
   */
  public void fetchNovenaStart(String userDevotionId, Context context) {
    ParseQuery<UserDevotion> query = new ParseQuery<>(UserDevotion.class);
    query.whereEqualTo("objectId", userDevotionId);
    query.include("devotionRef");
    query.findInBackground(new NovenaStartCallback(this, context));
  }

  /**
   * Moves the transactions of fromUser over to toUser, the user that receives the progress.
   */
  public void loadTransactions(UserProfile fromUser, UserProfile toUser, ResultHandler<Boolean> callback) {
    ParseQuery<Transaction> query = new ParseQuery<>(Transaction.class);
    query.whereEqualTo(Transaction.TransactionField.userRef.name(), fromUser);
    query.setLimit(1000);
    query.findInBackground(new TransactionTransferCallback(this, callback, toUser));
  }

  public void logOut(ResultHandler<Boolean> callback) {
    MainThreadCallbacks.callbackOnMainThreadAsync(ParseUser.logOutInBackground(), new ResultCallback(callback));
  }

  /**
   * On the main screen, shows a failed load's error in place of the loading dialog.
   */
  public void showLoadError(ParseException e) {
    if (showingMain && mainActivity != null) {
      mainActivity.showErrorDialog(mainActivity.getString(R.string.no_connection_title), e.getLocalizedMessage());
    }
  }

  /**
   * True for a signed-up user; false for none or an anonymous one.
   */
  public boolean isCurrentUserReal() {
    ParseUser user = ParseUser.getCurrentUser();
    return user != null && !ParseAnonymousUtils.isLinked(user);
  }

  /**
   * Stores the fetched devotions, then reloads the user and their novenas.
   */
  public static class FetchDevotionsCallback implements FindCallback<Devotion> {
    public final ParseController controller;

    public FetchDevotionsCallback(ParseController controller) {
      this.controller = controller;
    }

    @Override
    public void done(List<Devotion> devotions, ParseException e) {
      if (e != null) {
        controller.errorLogger.trackException(e);
        controller.showLoadError(e);
        return;
      }
      controller.masterObject.setDevotions(devotions);
      AppLogger.logMessage(LOG_TAG, "Fetched " + devotions.size() + " devotions...");
      controller.fetchCurrentUser(null);
    }
  }

  /**
   * The login callback of saveUserProgress; userId is the id of the user whose progress is copied.
   */
  public abstract static class TransferLoginCallback implements LogInCallback {
    public final ParseController controller;
    public final ResultHandler<Boolean> callback;
    public final String userId;

    public TransferLoginCallback(ParseController controller, ResultHandler<Boolean> callback, String userId) {
      this.controller = controller;
      this.callback = callback;
      this.userId = userId;
    }
  }
}
