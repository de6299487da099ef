/*
 * Sends the app's analytics to several providers from one singleton that must be set up with init
 * first. init stores the context and builds three lists: event trackers, user and property sinks,
 * and exception loggers. Event, user and property calls do nothing while no context is stored.
 * trackEvent turns each AppEvent into an event name and a parameter map for every event tracker.
 * trackPurchase uses the context it is given instead of the stored one.
 */
package app.analytics

import android.annotation.SuppressLint
import android.content.Context
import app.model.UserProfile
import com.parse.ParseAnonymousUtils
import java.math.BigDecimal
import java.util.Currency
import app.analytics2.AnalyticsTracker as AnalyticsProvider
import app.analytics2.CrashlyticsTracker
import app.analytics2.EventTracker
import app.analytics2.ExceptionLogger
import app.analytics2.FirebaseEventTracker

@SuppressLint("StaticFieldLeak")
@Suppress("unused")
object AnalyticsTracker {
    /**
     * Set by init; trackEvent, setUser and trackProperty return early while it is null.
     */
    private var appContext: Context? = null
    private var eventTrackers: List<EventTracker> = listOf()
    /**
     * Receives setUser and trackProperty calls; unlike eventTrackers, this list also holds a
     * CrashlyticsTracker.
     */
    private var eventSinks: List<AnalyticsProvider> = listOf()
    private var exceptionHandlers: List<ExceptionLogger> = listOf()

    /**
     * Can run again: each call replaces the context and rebuilds every list with new provider
     * instances. It returns the object so calls can be chained.
     */
    fun init(context: Context): AnalyticsTracker {
        appContext = context
        eventTrackers = listOf(
            FirebaseEventTracker()
        )

        eventSinks = listOf(
            FirebaseEventTracker(), CrashlyticsTracker()
        )

        exceptionHandlers = listOf(CrashlyticsTracker())

        return this
    }

    fun trackEvent(event: AnalyticsEvent) {
        val context = appContext ?: return
        eventTrackers.forEach {
            // Because the when over the sealed class is used as an expression, a new AppEvent
            // subclass will not compile until it gets a name here.
            val appEvent = event as AppEvent
            val eventType = when (appEvent) {
                is AppEvent.WelcomePageViewed -> "presented_welcome_page"
                is AppEvent.NewsletterPageViewed -> "presented_newsletter_page"
                is AppEvent.GetStartedTapped -> "tapped_get_started"
                is AppEvent.NovenaPrayed -> "prayed_novena"
                is AppEvent.NewsletterSignedUp -> "newsletter_signup"
                is AppEvent.UserLoggedIn -> "user_did_login"
            }

            val params: Map<String, Any?> = when (appEvent) {
                is AppEvent.NovenaPrayed -> mapOf("lastDayPrayed" to 0, "title" to null)
                is AppEvent.UserLoggedIn -> mapOf("method" to appEvent.method)
                else -> mapOf()
            }

            it.logEvent(eventType, params, context)
        }
    }

    fun trackException(exception: Exception) {
        exceptionHandlers.forEach {
            it.logException(exception)
        }
    }

    /**
     * Identifies the user to every analytics sink; the level is sent as text.
     */
    fun setUser(patronLevel: Int, userId: String?, email: String?, username: String?) {
        val context = appContext ?: return
        val user = UserProfile.getCurrent()
        // A missing current profile, or one linked as anonymous, sets the anonymous flag.
        val isAnon = user == null || ParseAnonymousUtils.isLinked(user)
        eventSinks.forEach {
            // A null userId or username is sent as an empty string, while a null email is passed
            // on as null.
            it.setUser(userId ?: "", email, username ?: "", isAnon, patronLevel.toString(), context)
        }
    }

    fun trackProperty(name: String, value: Any?) {
        val context = appContext ?: return
        eventSinks.forEach { it.setProperty(name, value, context) }
    }

    /**
     * Sends a purchase event with its value, currency and product to the event trackers.
     */
    fun trackPurchase(context: Context, amount: BigDecimal, currency: Currency, productId: String?) {
        // Before init the tracker list is empty, so nothing is sent even though a context is
        // supplied; BigDecimal amounts are rounded by the conversion to Double.
        eventTrackers.forEach {
            it.logEvent("purchase", mapOf(
                "value" to amount.toDouble(),
                "currency" to currency.currencyCode,
                "item_id" to productId), context)
        }
    }
}
