/*
 * Carries the devotion and product ids read from a deep link.
 */
package app.deeplink

data class DeepLinkInfo(val devotionId: String?, val productId: String?) {
}
