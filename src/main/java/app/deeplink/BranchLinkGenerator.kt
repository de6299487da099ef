package app.deeplink

import android.content.Context
import app.model.Devotion
import app.model.UserProfile
import app.novena.parse.ResultHandler
import com.jalberel.praythecatholicnovenaapp.R
import k.a.b.e
import k.a.b.e0
import k.a.b.h0
import k.a.b.h_2
import k.a.b.r
import k.a.b.t0
import k.a.b.y0.d_2
import k.a.b.y0.f_2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class BranchLinkGenerator : LinkGenerator {

  override fun generateInviteLink(
      context: Context, user: UserProfile?, devotion: Devotion,
      linkGeneratedCallback: ResultHandler<String>
  ) {
    // Subject and message both substitute the devotion title into string resources.
    val inviteShareSubject = String.format(
        context.getString(R.string.invite_to_devotion_subject),
        devotion.title)
    val inviteShareMessage = String.format(
        context.getString(R.string.invite_to_devotion_content), devotion.title)
    // Invite and calendar links share the same canonical identifier, so both point at the same
    // devotion content.
    createLink(
        context,
        /* user= */ user,
        devotionId = devotion.objectId,
        canonicalIdentifier = "devotion/${devotion.objectId}",
        title = inviteShareSubject,
        description = inviteShareMessage,
        metadata = f_2().apply {
          j = "Pray App"
          e.add("Android Platform")
          f = "Novena Invite"
        },
        linkGeneratedCallback)
  }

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
        /* user= */ user,
        devotionId = devotion.objectId,
        canonicalIdentifier = "devotion/${devotion.objectId}",
        title = inviteShareSubject,
        description = inviteShareMessage,
        metadata = f_2().apply {
          j = "Pray App"
          f = "Calendar Reminder"
          e.add("Android Platform")
          // Unlike the invite link, this copies the devotion id into the metadata map as well,
          // which is merged into the link data below.
          i.put("devotionId", devotion.objectId)
        },
        linkGeneratedCallback)
  }

  /**
   * optString returns an empty string for a missing key, so a present object gives "" rather than
   * null; null appears only when there are no referring params.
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
      metadata: f_2,
      callback: ResultHandler<String>
  ) {

    // Builds the link data, then asks for a short URL and reports the outcome through the
    // callback.
    val stickies = mutableListOf<String>()
    val ids = HashMap<r, String?>()
    val keywords = mutableListOf<String>()
    val millis = System.currentTimeMillis()

    val universalLinkProperties = d_2()
    // Without a devotion id the link opens with no devotion to navigate to.
    if (devotionId != null) {
      universalLinkProperties.A.put("devotionId", devotionId)
    }
    if (user != null) {
      universalLinkProperties.A.put("referralUserId", user.objectId)
    }

    val callbackAdapter = LinkCallback(callback)

    val branch = e.h()
    val app = context.applicationContext

    var linkObject: JSONObject? = null

    // The link object is created lazily, so each field is added only when it has a value; a JSON
    // failure on one field skips just that field.
    if (!title.isNullOrEmpty()) {
      try {
        if (linkObject == null) linkObject = JSONObject()
        linkObject.put(r.ContentTitle.e, title)
      } catch (ignored: JSONException) {
      }
    }
    if (!canonicalIdentifier.isNullOrEmpty()) {
      try {
        if (linkObject == null) linkObject = JSONObject()
        linkObject.put(r.CanonicalIdentifier.e, canonicalIdentifier)
      } catch (ignored: JSONException) {
      }
    }
    val canonicalUrl: String? = ""
    if (!canonicalUrl.isNullOrEmpty()) {
      try {
        if (linkObject == null) linkObject = JSONObject()
        linkObject.put(r.CanonicalUrl.e, canonicalUrl)
      } catch (ignored: JSONException) {
      }
    }
    val keyword_array = JSONArray()
    for (keyword in keywords) keyword_array.put(keyword)
    if (keyword_array.length() > 0) {
      try {
        if (linkObject == null) linkObject = JSONObject()
        linkObject.put(r.ContentKeyWords.e, keyword_array)
      } catch (ignored: JSONException) {
      }
    }
    if (!description.isNullOrEmpty()) {
      try {
        if (linkObject == null) linkObject = JSONObject()
        linkObject.put(r.ContentDesc.e, description)
      } catch (ignored: JSONException) {
      }
    }
    val imageUrl: String? = "https://app-host.example/invites/invite.png"
    if (!imageUrl.isNullOrEmpty()) {
      try {
        if (linkObject == null) linkObject = JSONObject()
        linkObject.put(r.ContentImgUrl.e, imageUrl)
      } catch (ignored: JSONException) {
      }
    }
    // Added unconditionally, so the link object is always non-null from here on.
    try {
      if (linkObject == null) linkObject = JSONObject()
      linkObject.put(r.PublicallyIndexable.e, "true")
    } catch (ignored: JSONException) {
    }

    // Universal link entries are merged after the content fields and overwrite any key they share.
    val universalLinkObject = universalLinkProperties.a()
    try {
      val universalKeyItr = universalLinkObject.keys()
      while (universalKeyItr.hasNext()) {
        val key = universalKeyItr.next()
        val value = universalLinkObject[key]
        try {
          if (linkObject == null) linkObject = JSONObject()
          linkObject.put(key, value)
        } catch (ignored: JSONException) {
        }
      }
    } catch (ex: JSONException) {
      ex.printStackTrace()
    }

    // Metadata map entries are merged last and so take precedence over every earlier key.
    for ((key, value) in metadata.i) {
      try {
        if (linkObject == null) linkObject = JSONObject()
        linkObject!!.put(key, value)
      } catch (ignored: JSONException) {
      }
    }

    if (branch != null) {
      val callback = callbackAdapter
      if (linkObject == null) linkObject = JSONObject()
      try {
        linkObject!!.put("source", "android")
      } catch (ex: JSONException) {
        ex.printStackTrace()
      }

      val req = h0(
          app,
          metadata?.g,
          0,
          0,
          if (metadata?.e != null) java.util.ArrayList(metadata.e) else null,
          metadata?.j,
          metadata?.f,
          metadata?.h,
          metadata?.k,
          linkObject,
          callback,
          true,
          true)
      // The rest of this branch runs only when the request's flag is false.
      if (!req.g) {
        var urlAndContentInvalid = false
        if (!req.c(branch.d_5)) {
          val errMsg = "Trouble creating a URL."
          // An invalid request reports error code -102 through the callback and stops.
          req.k_4?.a(null, h_2(errMsg, -102))
          urlAndContentInvalid = true
        }
        if (!urlAndContentInvalid) {
          // A URL already cached for this request is returned at once without a network call.
          if (branch.i.containsKey(req.i)) {
            val url = branch.i[req.i]
            req.k_4?.a(url, null)
          } else {
            if (req.j) {
              branch.l(req)
            } else if (branch.r_2.a) {
              req.t()
            } else if (branch.k_4 == e.i_2.INITIALISED) {
              var serverResponse: t0? = null
              try {
                serverResponse = branch.e_2(null)
                    .execute(req)
                    .get(branch.b_3.B() + 2000L, TimeUnit.MILLISECONDS)
              } catch (ignored: InterruptedException) {
              } catch (ignored: ExecutionException) {
              } catch (ignored: TimeoutException) {
              }
              if (req.l) req.t()

              if (serverResponse != null) {
                // Only an HTTP 200 response stores its URL in the cache, keyed by the request.
                if (serverResponse.a == 200) {
                  try {
                    val url = serverResponse.b().getString("url")
                    if (req.i != null) {
                      branch.i.put(req.i, url)
                    }
                  } catch (ex: JSONException) {
                    ex.printStackTrace()
                  }
                }
              }
            } else {
              e0.a("Warning: User session has not been initialized")
            }
          }
        }
      }
    } else {
      val errMsg = ("session has not been initialized"
          + " Unable to initialize Branch. Check network connectivity or that your branch key is valid.")
      // When the instance is unavailable the caller still gets a callback, with a null URL and an
      // error.
      callbackAdapter.callback.handleResult(/* result= */ null, Exception(errMsg))
      val errorMessage = "Warning: User session has not been initialized"
      e0.a(errorMessage)
    }
  }

  /**
   * Converts the library callback into the app's ResultHandler; the error becomes an Exception
   * only when one was given.
   */
  class LinkCallback(val callback: ResultHandler<String>) : e.b {
    override fun a(url: String?, error: h_2?) {
      callback.handleResult(url, error?.let {
        Exception(it.a_4)
      })
    }
  }
}
