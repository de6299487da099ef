package com.jalberel.praythecatholicnovenaapp.Praying

import app.analytics.AnalyticsTracker
import app.analytics.AppEvent

/**
 * The time spent on a novena's praying screen; ending it reports that a novena was prayed.
 */
object PrayingSession {
    /**
     * Each call sends its own NovenaPrayed event, so ending a session twice reports two prayers.
     */
    fun end() {
        AnalyticsTracker.trackEvent(AppEvent.NovenaPrayed())
    }
}
