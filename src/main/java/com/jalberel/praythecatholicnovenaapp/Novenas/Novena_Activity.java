/*
 * Detail screen for one devotion passed in as a parcelable extra. onCreate sets up the toolbar,
 * the collapsing title and the header image, and adds the novena fragment only on first creation.
 * It then asks the Parse controller for the current user, handing this activity to a data
 * callback. setLoading and showError drive the progress bar and the primary button, and an error
 * ends in a dialog that closes the screen. When the action sheet is dismissed with a new user
 * novena, the praying screen opens for it; this screen finishes either way.
 */
package com.jalberel.praythecatholicnovenaapp.Novenas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.jalberel.praythecatholicnovenaapp.Praying.Praying_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.model.Devotion;
import app.model.UserDevotion;
import app.model.UserProfile;
import app.novena.actions.BackClickListener;
import app.novena.actions.FinishDialogListener;
import app.novena.actions.NovenaActionSheet;
import app.novena.actions.NovenaDataCallback;
import app.novena.actions.NovenaFragment;
import app.novena.actions.TitleOffsetListener;
import app.novena.parse.ParseController;

/**
 * A novena's detail screen, with the primary action that starts praying it, unlocks it or, when
 * only re-shown from the praying screen, closes.
 */
public class Novena_Activity extends AppCompatActivity implements NovenaActionSheet.SheetDismissListener {

    /**
     * Read from the intent in onCreate; if it is missing, the screen finishes before any view is
     * set up.
     */
    public Devotion devotion;
    /**
     * True only when the intent carries isReShowingHistory; false by default.
     */
    public boolean viewOnly;
    public boolean canPray;
    public UserProfile user;
    /** -1 until the app bar has been measured. */
    public int scrollRange = -1;
    public boolean isTitleShown;

    /**
     * Uses the same "devotion" key that onCreate reads back.
     */
    public static Intent createIntent(Context context, Devotion devotion) {
        Intent intent = new Intent(context, Novena_Activity.class);
        intent.putExtra("devotion", devotion);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novena);
        devotion = getIntent().getParcelableExtra("devotion");
        viewOnly = getIntent().getBooleanExtra("isReShowingHistory", false);
        // Every later step needs the devotion, so without it the activity finishes and returns
        // early.
        if (devotion == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.novena_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new BackClickListener(this));

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.novena_collapsing_toolbar);
        collapsingToolbar.setTitle(" ");
        AppBarLayout appBar = findViewById(R.id.novena_app_bar);
        // The listener gets this activity and the collapsing toolbar, whose title starts as a
        // single blank space.
        appBar.addOnOffsetChangedListener(new TitleOffsetListener(this, collapsingToolbar));

        Glide.with(this).load(devotion.getImageUrl())
                .placeholder(R.drawable.placeholder_image)
                .error(R.drawable.placeholder_image)
                .into((ImageView) findViewById(R.id.novena_toolbar_image));

        // After recreation the fragment manager restores the earlier fragment, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putParcelable("devotion", devotion);
            NovenaFragment fragment = new NovenaFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.novena_fragment_container, fragment)
                    .commit();
        }

        // Started once the layout and fragment are in place, with this activity handed to the
        // callback.
        new ParseController(getApplicationContext()).withCurrentUser(true, new NovenaDataCallback(this));
    }

    public void setLoading(boolean loading) {
        findViewById(R.id.novena_progress_bar).setVisibility(loading ? View.VISIBLE : View.GONE);
        // The primary button is disabled while loading, so its action can't be started again until
        // loading ends.
        findViewById(R.id.primary_action_button).setEnabled(!loading);
    }

    /**
     * Shows the error in a dialog whose button closes this screen.
     */
    public void showError(String message) {
        // Loading is cleared first, even when the screen is finishing and no dialog follows.
        setLoading(false);
        // No dialog is shown on an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.novena_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new FinishDialogListener(this))
                .setCancelable(false)
                .show();
    }

    /**
     * After the action sheet, the new novena is prayed right away.
     */
    @Override
    public void onDismissRequested(UserDevotion userDevotion) {
        // A null userDevotion means nothing was started, so the screen just closes.
        if (userDevotion != null) {
            Intent intent = Praying_Activity.createIntent(this, devotion, userDevotion);
            // Tells the praying screen that it opens for a newly started novena.
            intent.putExtra("newPrayer", true);
            startActivity(intent);
        }
        // Finishes in both cases, so going back from the praying screen doesn't return here.
        finish();
    }
}
