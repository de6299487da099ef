/*
 * Defines the closed set of analytics events that AnalyticsTracker.trackEvent names and sends;
 * only UserLoggedIn carries data.
 */
package app.analytics

// App's analytics events
sealed class AppEvent : AnalyticsEvent {
    class WelcomePageViewed : AppEvent()
    class NewsletterPageViewed : AppEvent()
    class GetStartedTapped : AppEvent()
    class NewsletterSignedUp : AppEvent()

    class NovenaPrayed : AppEvent()
    class UserLoggedIn(val method: String): AppEvent()
}
