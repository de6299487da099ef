/*
 * Outcomes of a password-reset request; ForgotPasswordResultCallback switches on them.
 */
package app.login;

public enum ResetResult {
	SUCCESS, NO_EMAIL_FOUND, FAILURE
}
