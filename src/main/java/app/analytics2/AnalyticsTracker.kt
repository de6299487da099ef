/*
 * Declares how a user's identity and single properties reach an analytics backend.
 */
package app.analytics2

import android.content.Context

interface AnalyticsTracker {
  fun setUser(userID: String, email: String?, username: String, isAnon: Boolean,
      level: String, context: Context)
  fun setProperty(name: String, value: Any?, context: Context)
}
