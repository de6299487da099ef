/*
 * Empty marker type that AnalyticsTracker.trackEvent takes; AppEvent implements it.
 */
package app.analytics

interface AnalyticsEvent
