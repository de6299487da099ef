/*
 * Shares a generated invite link as plain text. A non-null result becomes a send intent whose body
 * is the invite text, a newline, then the link, and it is offered through an app chooser.
 */
package app.novena.actions

import android.content.Context
import android.content.Intent
import app.model.Devotion
import app.novena.parse.ResultHandler
import com.jalberel.praythecatholicnovenaapp.R

class InviteShareCallback(private val context: Context,
                          private val sheet: NovenaActionSheet,
                          devotion: Devotion
) : ResultHandler<String> {

    override fun handleResult(result: String?, e: Throwable?) {
        // A null result ends here silently; the error argument is never read.
        result ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_email_subject))
            putExtra(Intent.EXTRA_TEXT, "${context.getString(R.string.invite_content)}\n$result")
        }
        sheet.startActivity(Intent.createChooser(intent, sheet.getString(R.string.invite_using)))
    }
}
