/*
 * Carries the outcome of an authentication attempt to the login result callback.
 */
package app.login;

import app.model.UserProfile;

public class AuthResponse {
	public AuthResult result;

	public AuthResponse( AuthResult result, UserProfile profile ) {
		this.result = result;
	}
}
