/*
 * Builds shareable Branch short links for a devotion and reads the devotion and product ids back
 * out of referral parameters. Both link kinds share the same subject, message and canonical
 * identifier and differ only in the link properties handed to createLink. createLink packs the
 * devotion id and the referring user's id into content metadata and asks Branch for a short URL.
 * The URL or error then comes back through LinkCallback, which turns a Branch error into an
 * Exception for the caller's ResultHandler.
 */
package app.deeplink

import android.content.Context
import app.model.Devotion
import app.model.UserProfile
import app.novena.parse.ResultHandler
import com.jalberel.praythecatholicnovenaapp.R
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.ContentMetadata
import io.branch.referral.util.LinkProperties

class BranchLinkGenerator : LinkGenerator {

  override fun generateInviteLink(
      context: Context, user: UserProfile?, devotion: Devotion,
      linkGeneratedCallback: ResultHandler<String>
  ) {
    // Each resource string is a format template whose placeholder receives the devotion title.
    val inviteShareSubject = String.format(
        context.getString(R.string.invite_to_devotion_subject),
        devotion.title)
    val inviteShareMessage = String.format(
        context.getString(R.string.invite_to_devotion_content), devotion.title)
    createLink(
        context,
        user = user,
        devotionId = devotion.objectId,
        canonicalIdentifier = "devotion/${devotion.objectId}",
        title = inviteShareSubject,
        description = inviteShareMessage,
        linkProperties = LinkProperties()
          .setChannel("Pray App")
          .addTag("Android Platform")
          .setFeature("Novena Invite"),
        linkGeneratedCallback)
  }

  /**
   * Produces the same subject, message and canonical identifier as the invite link; only the
   * feature name and the extra control parameter differ.
   */
  override fun generateCalendarLink(
      context: Context, user: UserProfile?, devotion: Devotion,
      linkGeneratedCallback: ResultHandler<String>
  ) {
    val inviteShareSubject = String.format(
        context.getString(R.string.invite_to_devotion_subject),
        devotion.title)
    val inviteShareMessage = String.format(
        context.getString(R.string.invite_to_devotion_content), devotion.title)
    createLink(
        context,
        user = user,
        devotionId = devotion.objectId,
        canonicalIdentifier = "devotion/${devotion.objectId}",
        title = inviteShareSubject,
        description = inviteShareMessage,
        linkProperties = LinkProperties()
          .setChannel("Pray App")
          .setFeature("Calendar Reminder")
          .addTag("Android Platform")
          // Unlike the invite link, this copies the devotion id into the control parameters as
          // well, which are merged into the link data.
          .addControlParameter("devotionId", devotion.objectId),
        linkGeneratedCallback)
  }

  /**
   * If referringParams is null both ids are null; if a key is missing, optString yields an empty
   * string instead of null, so callers may see empty ids.
   */
  override fun getDeepLinkInfo(referralInfo: BranchDeepLinkReferralInfo): DeepLinkInfo {
    return DeepLinkInfo(
        devotionId = referralInfo.referringParams?.optString("devotionId"),
        productId = referralInfo.referringParams?.optString("productId"))
  }

  // Builds the link parameters and asks Branch for a short URL, reported through the callback.
  fun createLink(
      context: Context,
      user: UserProfile?,
      devotionId: String?,
      canonicalIdentifier: String?,
      title: String?,
      description: String?,
      linkProperties: LinkProperties,
      callback: ResultHandler<String>
  ) {
    // Keys are added only when a value exists, so a link made without a user carries no
    // referralUserId.
    val metadata = ContentMetadata()
    if (devotionId != null) {
      metadata.addCustomMetadata("devotionId", devotionId)
    }
    if (user != null) {
      metadata.addCustomMetadata("referralUserId", user.objectId)
    }

    // Null text arguments are replaced with empty strings, and the application context is passed
    // instead of the caller's context.
    BranchUniversalObject()
        .setCanonicalIdentifier(canonicalIdentifier ?: "")
        .setTitle(title ?: "")
        .setContentDescription(description ?: "")
        .setContentImageUrl("https://app-host.example/invites/invite.png")
        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
        .setContentMetadata(metadata)
        .generateShortUrl(context.applicationContext, linkProperties, LinkCallback(callback))
  }

  /**
   * Adapts Branch's listener to ResultHandler, passing the URL as given, wrapping a BranchError's
   * message in a plain Exception and passing null when there is no error.
   */
  class LinkCallback(val callback: ResultHandler<String>) : Branch.BranchLinkCreateListener {
    override fun onLinkCreate(url: String?, error: BranchError?) {
      callback.handleResult(url, error?.let {
        Exception(it.message)
      })
    }
  }
}
