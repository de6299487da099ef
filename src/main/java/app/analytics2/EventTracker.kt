/*
 * Defines logging of a named event with key-value metadata.
 */
package app.analytics2

import android.content.Context

interface EventTracker {
  fun logEvent(eventName: String, metadata: Map<String, Any?>, context: Context)
}
