/*
 * Wraps the optional JSON parameters carried by a referral link.
 */
package app.deeplink

import org.json.JSONObject

data class BranchDeepLinkReferralInfo(val referringParams: JSONObject?) {
}
