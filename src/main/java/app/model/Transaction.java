package app.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Field names for the Transaction class; the enum names are the stored keys.
 */
@ParseClassName(value = "Transaction")
public class Transaction extends ParseObject {

	public enum TransactionField {
		userRef,
		price,
		local,
		value,
		platform,
		restored,
		type
	}

	public Transaction() {
		super("_Automatic");
	}

	/**
	 * Points the transaction at the user that now owns it.
	 */
	public void setUpdatedUser(UserProfile user) {
		put(TransactionField.userRef.name(), user);
	}
}
