/*
 * Hosts the main screen. A bottom navigation bar swaps TodayFragment, DevotionListFragment and
 * ProfileFragment in one container, and each tab's saved fragment state is kept in fragmentStates
 * across switches and recreation. onCreate wires the views, ParseController and NavigationManager,
 * reads launch extras through handleIntent, then picks a startup path from account state and
 * connectivity, showing a loading dialog that loadAppData and showErrorDialog dismiss. Branch
 * deep-link sessions start in onStart and restart in onNewIntent. The options menu offers email,
 * web links, sign-in and logout.
 */
package com.jalberel.praythecatholicnovenaapp.Main_ViewPager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalberel.praythecatholicnovenaapp.GetStarted.Get_Started_Activity;
import com.jalberel.praythecatholicnovenaapp.Login.LoginActivity;
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.branch.referral.Branch;

import app.StringUtils;
import app.deeplink.LinkGenerator;
import app.deeplink.LinkGeneratorHolder;
import app.mainmenu.BranchInitCallback;
import app.mainmenu.DialogClickListener;
import app.mainmenu.LogoutCallback;
import app.mainmenu.MembershipCallback;
import app.mainmenu.NavigationEvent;
import app.mainmenu.NavigationListener;
import app.mainmenu.NavigationManager;
import app.mainmenu.Refreshable;
import app.mainmenu.StartupCheckCallback;
import app.model.Devotion;
import app.model.UserProfile;
import app.novena.actions.DevotionListFragment;
import app.profile.ProfileFragment;
import app.novena.parse.AppLogger;
import app.novena.parse.DialogFactory;
import app.novena.parse.NewUserPrefs;
import app.novena.parse.ParseController;
import app.analytics.AnalyticsTracker;
import app.reminders.ReminderAlarmScheduler;
import app.today.TodayFragment;

import java.util.List;

public class Main_Activity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener,
        TodayFragment.Listener, NavigationListener {

    /**
     * Defaults to false and is only set in onCreate, from the NEWUSER preference, when no user
     * profile exists.
     */
    public boolean isNewUser = false;
    public ParseController syncManager;
    public List<Devotion> novenas;
    public List<Devotion> devotions;
    public BottomNavigationView bottomNavigation;
    public ProgressDialog loadingDialog;
    public FragmentManager fragmentManager;
    /**
     * Keyed by bottom-navigation item id and holds the state each tab had when last left. It is
     * written to and read from the instance-state bundle so it survives recreation.
     */
    public SparseArray<Fragment.SavedState> fragmentStates = new SparseArray<>();

    public AnalyticsTracker reporter = AnalyticsTracker.INSTANCE;

    // The "Today" tab is selected by default
    public int selectedNavItem = R.id.navigation_today;

    public LinkGenerator linkGenerator = LinkGeneratorHolder.INSTANCE.getGenerator();
    public NavigationManager navigationManager = NavigationManager.INSTANCE;
    /**
     * The same listener object is given to Branch both on init in onStart and on reInit in
     * onNewIntent.
     */
    public Branch.BranchReferralInitListener deepLinkListener = new BranchInitCallback(this);

    /**
     * Each slug is forwarded as an extra only when non-empty, so a null or empty slug leaves that
     * extra absent. finish() then removes this activity from the back stack.
     */
    public final void startGetStarted(String novenaSlug, String productSlug){
        Intent getStartedIntent = new Intent(getApplicationContext(), Get_Started_Activity.class);

        if(!StringUtils.isEmpty(novenaSlug))
            getStartedIntent.putExtra("extra_referring_devotion", novenaSlug);

        if(!StringUtils.isEmpty(productSlug))
            getStartedIntent.putExtra("extra_referring_product", productSlug);

        startActivity(getStartedIntent);
        finish();
    }

    /**
     * Extras are checked in a fixed priority and only the first match is acted on: discover-new,
     * then product slug, then novena slug, then refresh. For example, an intent carrying both a
     * product and a novena slug navigates only to the product. bottomNavigation and syncManager
     * must already be assigned.
     */
    public final void handleIntent(Intent intent){
        if(intent == null)
            return;

        String novenaSlug = intent.getStringExtra("extra_main_activity_launch_to_novena");
        String productSlug = intent.getStringExtra("extra_main_activity_launch_to_new_member");
        boolean shouldDiscoverNew = intent.getBooleanExtra("extra_main_activity_launch_to_discover_new", false);
        boolean shouldRefreshData = intent.getBooleanExtra("extra_main_activity_refresh_data", false);

        if(shouldDiscoverNew) {

            // Storing the id first means later reselection, such as in loadAppData, lands on the
            // novenas tab.
            selectedNavItem = R.id.navigation_novenas;
            bottomNavigation.setSelectedItemId(R.id.navigation_novenas);

        } else if(!StringUtils.isEmpty(productSlug)){

            navigationManager.navigateToProduct(productSlug);

        } else if(!StringUtils.isEmpty(novenaSlug)) {

            navigationManager.navigateToNovena(novenaSlug);

        } else if (shouldRefreshData) {

            showLoadingDialog();
            syncManager.onAppStart(this);
        }
    }

    /**
     * Hides the loading dialog and shows an error dialog that finishes
     * this activity when dismissed
     * */
    public void showErrorDialog(String title, String message){
        // The loading dialog is hidden even when the activity is finishing; only the error dialog
        // is skipped in that case.
        dismissLoadingDialog();

        if(this.isFinishing())
            return;

        // Pressing OK closes both the dialog and this activity.
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                Main_Activity.this.finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_ok), okListener);

        builder.create().show();
    }

    /**
     * Reuses the kept dialog if there is one, otherwise builds a new themed one. Back presses and
     * outside taps cannot dismiss it, so it stays up until dismissLoadingDialog runs.
     */
    public final void showLoadingDialog(){
        if(this.loadingDialog == null)
            this.loadingDialog = new ProgressDialog(this, R.style.AlertDialogTheme);

        this.loadingDialog.setMessage(getString(R.string.loading_novenas));
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setCanceledOnTouchOutside(false);
        this.loadingDialog.show();
    }

    /**
     * Any exception from isShowing or dismiss is reported to the tracker instead of thrown. The
     * finally block clears the field even on failure, so the next showLoadingDialog builds a fresh
     * dialog.
     */
    public final void dismissLoadingDialog(){
        if (this.loadingDialog == null)
            return;

        try {

            if (this.loadingDialog.isShowing())
                this.loadingDialog.dismiss();

        } catch (Exception ex) {

            reporter.trackException(ex);
        } finally {

            this.loadingDialog = null;
        }
    }

    /**
     * Only a fragment implementing Refreshable is refreshed. Nothing happens when there is no
     * fragment manager yet or the container is empty.
     */
    public final void refreshCurrentFragment(){
        if(fragmentManager == null)
            return;

        Fragment currentFragment = fragmentManager.findFragmentById(R.id.activity_main_fragment_container);

        if(currentFragment instanceof Refreshable)
            ((Refreshable)currentFragment).refresh();
    }

    /**
     * Takes the current novena and devotion lists from the application object, reselects the
     * remembered tab, hides the loading dialog and refreshes the showing fragment. APP_DATA_LOADED
     * is reported to NavigationManager only after those steps.
     */
    public void loadAppData(){

        MasterObject masterObject = (MasterObject)getApplicationContext();

        novenas = masterObject.getNovenas();
        devotions = masterObject.getDevotions();

        bottomNavigation.setSelectedItemId(selectedNavItem);
        dismissLoadingDialog();

        refreshCurrentFragment();
        navigationManager.onEventCompleted(NavigationEvent.APP_DATA_LOADED);
    }

    /**
     * Shows the tab's fragment, keeping the state of the tab being left in fragmentStates and
     * restoring the state kept for the new one. The tab already shown is kept as it is.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Fragment current = fragmentManager.findFragmentById(R.id.activity_main_fragment_container);
        // The shown tab is inferred from the fragment's class. Any fragment that is neither the
        // list nor the profile counts as the Today tab.
        int shownId = current instanceof DevotionListFragment ? R.id.navigation_novenas
                : current instanceof ProfileFragment ? R.id.navigation_profile : R.id.navigation_today;
        selectedNavItem = itemId;
        // Reselecting the tab already shown keeps the fragment and its state. For example,
        // loadAppData reselecting Today while TodayFragment is showing changes nothing.
        if (current != null && shownId == itemId)
            return true;

        // Example: leaving Today for Profile stores Today's state under navigation_today. The new
        // ProfileFragment then gets whatever was stored under navigation_profile, or null on its
        // first visit, which gives it a fresh start.
        if (current != null)
            fragmentStates.put(shownId, fragmentManager.saveFragmentInstanceState(current));

        Fragment next;
        if (itemId == R.id.navigation_novenas)
            next = new DevotionListFragment();
        else if (itemId == R.id.navigation_profile)
            next = new ProfileFragment();
        else
            next = new TodayFragment();

        next.setInitialSavedState(fragmentStates.get(itemId));
        // commitAllowingStateLoss lets the swap run even after onSaveInstanceState has been
        // called, but a change committed then may be lost on recreation.
        fragmentManager.beginTransaction()
                .replace(R.id.activity_main_fragment_container, next)
                .commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onSeeAllNovenas() {

        selectedNavItem = R.id.navigation_novenas;
        bottomNavigation.setSelectedItemId(R.id.navigation_novenas);
    }

    @Override
    public void openProduct(String slug) {

        // The lookup runs only once onCreate has created syncManager.
        if(syncManager != null)
            syncManager.withCurrentUser(false, new MembershipCallback(this));
    }

    @Override
    public void openNovena(String devotionId) {

        MasterObject masterObject = (MasterObject)getApplicationContext();

        if(masterObject == null)
            return;

        navigationManager.launchNovena(masterObject, this, devotionId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 852 matches the startActivityForResult call for LoginActivity in onOptionsItemSelected,
        // so this branch runs when that screen returns RESULT_OK, for example from its
        // FinishClickListener.
        if(requestCode == 852 && resultCode == RESULT_OK){

            // Drop the saved fragment states and refresh the fragment that is showing
            fragmentStates.clear();
            refreshCurrentFragment();

        } else if(requestCode == 201 && resultCode == 78) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.main_activity_novenas_unlocked))
                    .setPositiveButton(getString(R.string.dialog_ok), new DialogClickListener(this));

            builder.create().show();

        } else if(requestCode == 198) {

            refreshCurrentFragment();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        navigationManager.removeCurrentNavigation();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Fragment states and the selected tab are restored together, and only when the saved
        // array is present. A launch with no saved state instead clears NavigationManager's
        // events.
        if(savedState != null) {

            SparseArray<Fragment.SavedState> savedFragmentStates = savedState.getSparseParcelableArray("main_activity_saved_state_array");

            if(savedFragmentStates != null) {

                this.fragmentStates = savedFragmentStates;
                this.selectedNavItem = savedState.getInt("main_activity_saved_state_selected_item");
            }
        } else {

            navigationManager.clearAllEvents();
        }

        setContentView(R.layout.activity_viewpager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Set Toolbar Title
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.app_name));

        this.fragmentManager = getSupportFragmentManager();
        navigationManager.setListener(this);
        bottomNavigation = findViewById(R.id.activity_main_bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);

        NewUserPrefs session = new NewUserPrefs();
        syncManager = new ParseController(getApplicationContext());
        // handleIntent runs only after fragmentManager, the NavigationManager listener,
        // bottomNavigation and syncManager are set, because its branches use them.
        handleIntent(getIntent());
        // Without an account, a missing NEWUSER value in the PRAY preferences defaults to true, so
        // a first install counts as new.
        boolean hasAccount = (UserProfile.getCurrent() != null);

        // A user with an account is never treated as new
        if(hasAccount)
            session.markNotNewUser(this);
        else
            isNewUser = getApplicationContext().getSharedPreferences("PRAY", Context.MODE_PRIVATE).getBoolean("NEWUSER", true);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting counts a network that is still connecting as online. With no
        // active network, getActiveNetworkInfo returns null, which counts as offline.
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

        // There are three startup paths. A new user who is online sees only the loading dialog,
        // and the early return skips the user lookup. An existing user who is online gets the
        // dialog plus a StartupCheckCallback lookup. Offline, the error dialog is shown, and its
        // OK closes the activity.
        if(isNewUser && isConnected){

            // New users only get the loading dialog here
            showLoadingDialog();
            return;

        } else if(isConnected){

            AppLogger.logMessage("MAIN_ACTIVITY", "Network is connected...");

            // Show the loading dialog before the asynchronous user lookup
            showLoadingDialog();
            syncManager.withCurrentUser(false, new StartupCheckCallback(this, session));

        } else {

            showErrorDialog(getString(R.string.no_connection_title), getString(R.string.no_connection_message));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * setIntent comes first so that getIntent, used by onStart's Branch init, returns the new
     * intent. The Branch session is then reinitialized with the same listener before the extras
     * are handled.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);

        Branch.sessionBuilder(this)
                .withCallback(deepLinkListener)
                .reInit();

        this.handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean launchIntent = true;
        Intent intent = null;

        // Only the policy and terms cases leave launchIntent true, so only their VIEW intents are
        // started after the switch. The email cases start their own chooser inside a try, so a
        // failure shows the no-mail dialog instead of propagating. Sign-in, logout and unknown
        // items start nothing there.
        switch(item.getItemId()){

            case R.id.action_feedback:

                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + getString(R.string.feedback_email))); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_email_message));

                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.feedback_bottom_sheet_title)));
                } catch (Exception e) {
                    reporter.trackException(e);

                    String dialogTitle = getString(R.string.dialog_noMail_title);
                    String dialogMsg = getString(R.string.dialog_noMail_message);

                    DialogFactory factory = new DialogFactory();
                    AlertDialog.Builder builder = factory.createDialog(this, dialogTitle, dialogMsg);
                    builder.create().show();
                }
                launchIntent = false;
                break;
            case R.id.action_policy:

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pray_policy_url)));
                break;

            case R.id.action_terms:

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pray_terms_url)));
                break;

            case R.id.action_request:

                String title = getString(R.string.request_email_type);
                String subject = getString(R.string.request_email_subject);
                String message = getString(R.string.request_email_message);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + getString(R.string.feedback_email))); // only email apps should handle this
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);

                try {
                    startActivity(Intent.createChooser(emailIntent, "Email " + title + " using..."));
                } catch (Exception e) {
                    reporter.trackException(e);

                    String dialogTitle = getString(R.string.dialog_noMail_title);
                    String dialogMsg = getString(R.string.dialog_noMail_message);

                    DialogFactory factory = new DialogFactory();
                    AlertDialog.Builder builder = factory.createDialog(this, dialogTitle, dialogMsg);
                    builder.create().show();
                }
                launchIntent = false;
                break;

            case R.id.action_sign_in:

                launchIntent = false;
                // Request code 852 ties this launch to the sign-in branch of onActivityResult.
                startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 852);
                break;
            case R.id.action_logout:

                launchIntent = false;
                LogoutCallback callback = new LogoutCallback(this, new ReminderAlarmScheduler(this), (MasterObject)getApplicationContext(), new NewUserPrefs());
                syncManager.logOut(callback);
                break;
            default:

                launchIntent = false;
                break;
        }

        if(launchIntent)
            startActivity(intent);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Exactly one of logout and sign-in is visible, chosen by isCurrentUserReal.
        boolean isLoggedIn = syncManager.isCurrentUserReal();
        menu.findItem(R.id.action_logout).setVisible(isLoggedIn);
        menu.findItem(R.id.action_sign_in).setVisible(!isLoggedIn);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {

        // Reads back the parcel written in onSaveInstanceState under "masterObject". A missing
        // entry leaves novenas and devotions as they were.
        MasterObject restoredMasterObject = (MasterObject)savedState.get("masterObject");

        if(restoredMasterObject != null) {

            this.novenas = restoredMasterObject.getNovenas();
            this.devotions = restoredMasterObject.getDevotions();
        }

        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The application object itself is stored as a Parcelable, along with the per-tab states
        // and selected tab id that onCreate reads back.
        MasterObject masterObject = (MasterObject)getApplicationContext();
        outState.putParcelable("masterObject", masterObject);
        outState.putSparseParcelableArray("main_activity_saved_state_array", this.fragmentStates);
        outState.putInt("main_activity_saved_state_selected_item", selectedNavItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passes the current intent's data URI, or null when there is no intent. A deep link that
        // launched this activity, or one delivered through onNewIntent and setIntent, therefore
        // reaches Branch on each start.
        Branch.sessionBuilder(this)
                .withData(getIntent() != null ? getIntent().getData() : null)
                .withCallback(deepLinkListener)
                .init();
    }
}
