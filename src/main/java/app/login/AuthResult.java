/*
 * Outcomes of an email login or sign-up; LoginResultCallback switches on them to pick a dialog.
 */
package app.login;

public enum AuthResult {
	LOGGED_IN, SIGNED_UP, WRONG_PASSWORD, FAILED
}
