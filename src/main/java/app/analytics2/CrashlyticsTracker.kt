/*
 * Sends exceptions and user identity to Firebase Crashlytics, storing each property as a string
 * custom key.
 */
package app.analytics2

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsTracker : AnalyticsTracker, ExceptionLogger {

  val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

  override fun logException(exception: Exception) {
    crashlytics.recordException(exception)
  }

  override fun setProperty(name: String, value: Any?, context: Context) {
    // A null value becomes an empty string, so the key is still set.
    crashlytics.setCustomKey(name, value?.toString() ?: "")
  }

  override fun setUser(userID: String, email: String?, username: String, isAnon: Boolean, level: String, context: Context) {
    crashlytics.setUserId(userID)

    // Only the id and the anonymity flag are recorded here; email, username and level go nowhere.
    crashlytics.setCustomKey(/* key= */ "is_anon", isAnon.toString())
  }
}
