/*
 * Handles the negative button of the sheet's enable-notifications dialog. It marks the sheet so
 * the dialog is not offered again this session and bumps the stored deny count, which the sheet
 * caps at three. It then carries on with the save callback.
 */
package app.novena.actions

import android.content.Context
import android.content.DialogInterface

class NotificationDenyListener(private val sheet: NovenaActionSheet,
                               private val context: Context,
                               private val onDenied: (() -> Unit)) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        sheet.notificationDeniedInSession = true
        val prefs = context.getSharedPreferences(
            "PRAY", Context.MODE_PRIVATE)
        val deniedCount = prefs.getInt("DenyChangeNotificationSettingsCount", 0)
        prefs.edit().putInt("DenyChangeNotificationSettingsCount", deniedCount + 1).apply()
        dialog.dismiss()
        // Continue saving the reminder
        onDenied()
    }
}
