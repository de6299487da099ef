/*
 * Sends events, user identity and user properties to Firebase Analytics, turning event metadata
 * into a Bundle of typed values before logging.
 */
package app.analytics2

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseEventTracker : EventTracker, AnalyticsTracker {

  override fun logEvent(eventName: String, metadata: Map<String, Any?>, context: Context) {
    val bundle = Bundle()
    for ((key, value) in metadata) {
      // Only strings and numbers are copied: an Int widens to Long, so 5 is stored as 5L, and any
      // other value, such as null or a Boolean, is left out.
      when (value) {
        is String -> bundle.putString(key, value)
        is Int -> bundle.putLong(key, value.toLong())
        is Long -> bundle.putLong(key, value)
        is Double -> bundle.putDouble(key, value)
      }
    }

    FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
  }

  override fun setProperty(name: String, value: Any?, context: Context) {
    // Null becomes an empty string, and any other value is stored through its toString form.
    FirebaseAnalytics.getInstance(context).setUserProperty(name, value?.toString() ?: "")
  }

  override fun setUser(userID: String, email: String?, username: String, isAnon: Boolean,
      level: String, context: Context) {
    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    analytics.setUserId(userID)

    analytics.setUserProperty("is_anon", if (isAnon) "true" else "false")
    analytics.setUserProperty("user_level", level)
  }
}
