/*
 * Defines creating invite and calendar links for a devotion, delivered through a callback, and
 * parsing referral data into DeepLinkInfo.
 */
package app.deeplink

import android.content.Context
import app.model.Devotion
import app.model.UserProfile
import app.novena.parse.ResultHandler

interface LinkGenerator {
  fun generateInviteLink(
      context: Context, user: UserProfile?, devotion: Devotion,
      linkGeneratedCallback: ResultHandler<String>
  )

  fun generateCalendarLink(
      context: Context, user: UserProfile?, devotion: Devotion,
      linkGeneratedCallback: ResultHandler<String>
  )

  fun getDeepLinkInfo(referralInfo: BranchDeepLinkReferralInfo): DeepLinkInfo
}
