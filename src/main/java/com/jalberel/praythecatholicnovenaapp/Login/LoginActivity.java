/*
 * Runs the email login screen. onCreate binds the email and password fields, progress bar, login
 * button and forgot-password link, and passes this activity to SignUpClickListener and
 * ForgotPasswordClickListener as their constructor argument. setLoading swaps the button for a
 * spinner while work is pending. buildDialog and its resource variant build non-cancelable alerts
 * from up to two ButtonOption pairs, and FinishClickListener closes the screen with RESULT_OK.
 */
package com.jalberel.praythecatholicnovenaapp.Login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject;
import com.jalberel.praythecatholicnovenaapp.R;
import com.google.android.material.textfield.TextInputEditText;

import app.login.ForgotPasswordClickListener;
import app.login.SignUpClickListener;
import app.novena.parse.ParseController;
import app.analytics.AnalyticsTracker;

public class LoginActivity extends AppCompatActivity {

    public ParseController cloudSync;
    public TextInputEditText emailField;
    public TextInputEditText passwordField;
    public ProgressBar loadingBar;
    public Button loginButton;
    public TextView forgotPasswordView;
    public AnalyticsTracker reporter = AnalyticsTracker.INSTANCE;
    /**
     * Either button option may be null, and that button is then left off. setCancelable(false)
     * stops back presses and outside taps from closing the dialog, so a dialog with neither button
     * can only be closed from code.
     */
    public final Dialog buildDialog(String title, String message, ButtonOption positiveButton, ButtonOption negativeButton){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);

        if(positiveButton != null)
            alertBuilder.setPositiveButton(positiveButton.label, positiveButton.listener);

        if(negativeButton != null)
            alertBuilder.setNegativeButton(negativeButton.label, negativeButton.listener);

        alertBuilder.setCancelable(false);
        return alertBuilder.create();
    }

    /**
     * Returns the trimmed text of the field, or null if there is no text.
     * */
    public final String getTrimmedText(EditText editText){
        return editText != null && editText.getText() != null ? editText.getText().toString().trim() : null;
    }

    /**
     * Both string resource ids are resolved through getString before delegating, so an unknown id
     * throws Resources.NotFoundException.
     */
    public final Dialog buildDialogFromResources(int title, int message, ButtonOption positiveButton, ButtonOption negativeButton){
        return buildDialog(getString(title), getString(message), positiveButton, negativeButton);
    }

    /**
     * INVISIBLE rather than GONE keeps both views' layout space, so the form does not shift. The
     * forgot-password link is disabled and unclickable while busy. onCreate must have bound the
     * three views first, otherwise this throws NullPointerException.
     */
    public final void setLoading(boolean busy){
        loadingBar.setVisibility((busy) ? View.VISIBLE : View.INVISIBLE);
        loginButton.setVisibility((busy) ? View.INVISIBLE : View.VISIBLE);
        forgotPasswordView.setEnabled(!busy);
        forgotPasswordView.setClickable(!busy);
    }

    @Override
    public void onCreate(Bundle instance){
        super.onCreate(instance);

        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The cast requires the application object to be a MasterObject; any other Application
        // subclass throws ClassCastException here.
        cloudSync = new ParseController(getApplicationContext());
        cloudSync.masterObject = (MasterObject)getApplicationContext();

        emailField = findViewById(R.id.login_email);
        passwordField = findViewById(R.id.login_password);
        loadingBar = findViewById(R.id.login_loading_progress_bar);
        loginButton = findViewById(R.id.login_with_email_button);
        forgotPasswordView = findViewById(R.id.login_forgot_password_textview);

        // setAutofillHints exists only from API 26, so older devices skip the hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailField.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        }

        loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        loginButton.setOnClickListener(new SignUpClickListener(this));
        forgotPasswordView.setOnClickListener(new ForgotPasswordClickListener(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }
    /**
     * Closes the dialog and returns RESULT_OK before finishing. Main_Activity starts this screen
     * with request code 852 and, on RESULT_OK, discards its kept tab states.
     */
    public class FinishClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Only closes the dialog; the activity stays open.
     */
    public class CancelClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(final DialogInterface dialogInterface, int which) {
            dialogInterface.cancel();
        }
    }

    /**
     * An inner, non-static class, so each instance must be created through a LoginActivity
     * instance, e.g. activity.new ButtonOption(label, listener).
     */
    public class ButtonOption {
        public ButtonOption(String label, DialogInterface.OnClickListener listener){
            this.label = label;
            this.listener = listener;
        }

        public String label;
        public DialogInterface.OnClickListener listener;
    }
}
