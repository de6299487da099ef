/*
 * Bottom sheet that shows a devotion's title and reminder time, and offers four actions: change
 * the time, forward an invite, add to the calendar, and dismiss. It reads the devotion and user
 * profile from its arguments and keeps the chosen time in reminderTime, which onTimeSet updates
 * and SaveReminderAction later reads. Dismiss first checks whether notifications are allowed and
 * may show a dialog pointing to system settings before saving. The two share buttons ask
 * linkGenerator for a link and pass it to a callback that starts the share or calendar activity.
 * The host context must implement SheetDismissListener.
 */
package app.novena.actions

import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import app.deeplink.LinkGenerator
import app.deeplink.LinkGeneratorHolder
import app.model.Devotion
import app.model.UserDevotion
import app.model.UserProfile
import app.util.TimeUtils
import com.jalberel.praythecatholicnovenaapp.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class NovenaActionSheet : BottomSheetDialogFragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * Last parsed reminder time. showReminderTime sets it, the time picker uses it as its starting
     * value, and SaveReminderAction reads it when saving. It stays null until the view is set up
     * with a user.
     */
    var reminderTime: LocalTime? = null
    var dismissListener: SheetDismissListener? = null
    var notificationDeniedInSession = false // when a user says "No" to daily reminder notification once in a session, don't ask him/her again
    /**
     * Defaults to the shared generator, and can be replaced before a share button is tapped since
     * it is a var.
     */
    var linkGenerator: LinkGenerator = LinkGeneratorHolder.generator

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is kept as the listener that SaveReminderAction notifies after the sheet
        // closes; a host without the interface is refused during attach.
        if (context is SheetDismissListener) {
            this.dismissListener = context
        } else {
            throw(ClassCastException("Require sheet dismiss listener"))
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.novena_action_bottom_sheet, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The time is stored as unpadded "hour:minute", so 7:05 becomes "7:5". On recreation
        // onViewCreated passes it back to showReminderTime, where it takes priority over the
        // profile default.
        outState.putString("key_reminder_time", "${reminderTime?.hourOfDay}:${reminderTime?.minuteOfHour}")
        outState.putBoolean("key_denied_notification_in_session", notificationDeniedInSession)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a devotion argument the view is left unwired: no title, time or listeners are
        // set.
        val devotion = arguments?.get("arg_key_devotion") as Devotion?
            ?: return

        // The same applies when no user profile argument is present.
        val user = getUser() ?: return

        var savedReminderTime: String? = null
        if (savedInstanceState != null) {
            savedReminderTime = savedInstanceState.getString("key_reminder_time")
            // The session flag is restored so that recreating the sheet does not bring back a
            // dialog the user already refused.
            notificationDeniedInSession = savedInstanceState.getBoolean("key_denied_notification_in_session", false)
        }
        // A restored time wins; otherwise the profile's default reminder time is shown.
        showReminderTime(savedReminderTime ?: user.defaultReminderTime)

        val title = view.findViewById<TextView>(R.id.novena_actions_novena_title)
        title.text = devotion.title

        val rContainer = view.findViewById<RelativeLayout>(R.id.novena_actions_edit_reminder_container)
        rContainer.setOnClickListener(SheetClickListener(SheetClickAction.ChangeReminderTime, this))

        val dismiss = view.findViewById<TextView>(R.id.novena_actions_dismiss)
        dismiss.setOnClickListener(SheetClickListener(SheetClickAction.Dismiss, this))

        val forwardToFriend = view.findViewById<MaterialButton>(R.id.novena_actions_forward_to_friend)
        forwardToFriend.setOnClickListener(ActionButtonListener(ActionButtonExtra.ForwardToFriend, this, devotion))

        val addToCalendar = view.findViewById<MaterialButton>(R.id.novena_actions_add_to_calendar)
        addToCalendar.setOnClickListener(ActionButtonListener(ActionButtonExtra.AddToCalendar, this, devotion))
    }

    /**
     * Returns null when the sheet has no arguments or no user entry.
     */
    fun getUser(): UserProfile? =
        arguments?.get("arg_key_user") as UserProfile?

    fun showReminderTime(reminderTime: String) {
        // The time is parsed and stored even when the view is gone, so reminderTime stays current
        // for saving; only the label update is skipped then.
        val time = TimeUtils.parseLocalTime(reminderTime)
        this.reminderTime = time

        val timeText = view?.findViewById<TextView>(R.id.novena_actions_reminder_time) ?: return
        // Shown in the device's short time format, so 19:30 may appear as 7:30 PM.
        timeText.text = time.toString(DateTimeFormat.shortTime())
    }

    /**
     * Receives 24-hour values from the picker, because the sheet is the listener passed to
     * createTimePickerDialog.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        val user = getUser()
        val newTime = "$hourOfDay:$minute"
        // The new text is compared as a string with the profile default. For example, 9 and 5 give
        // "9:5", and the profile is saved in the background only if its stored text differs. The
        // local time is updated even with no user.
        if (user != null && newTime != user.defaultReminderTime) {
            user.put(UserProfile.UserProfileField.defaultReminderTime.name, newTime)
            user.saveInBackground()
        }
        showReminderTime(newTime)
    }

    enum class SheetClickAction {
        ChangeReminderTime, Dismiss
    }

    /**
     * Handles the two non-button taps. Both read the sheet's state at click time, not when the
     * listener was built.
     */
    class SheetClickListener(private val action: SheetClickAction,
                             private val sheet: NovenaActionSheet): View.OnClickListener {
        override fun onClick(v: View?) {
            when (action) {
                SheetClickAction.ChangeReminderTime -> {
                    val reminderTime = sheet.reminderTime
                    // The picker opens on the current reminder time, with null hour and minute
                    // when none is set. If the dialog comes back null, nothing is shown.
                    val dialog = TimeUtils.createTimePickerDialog(sheet.context, sheet, reminderTime?.hourOfDay, reminderTime?.minuteOfHour)
                    dialog?.show()
                }
                SheetClickAction.Dismiss -> {

                    // Check for permission
                    var havePermission = true
                    // This runs as a block so a missing context skips the check. havePermission
                    // then stays true and the reminder is saved without prompting.
                    run {
                        val ctx = sheet.context ?: return@run
                        val manager = NotificationManagerCompat.from(ctx)
                        // Looked up by its fixed id; it is null when the app has no such channel.
                        val channel = manager.getNotificationChannel("daily_prayers_01")
                        // On Android O and later, a reminder channel with importance NONE counts as disabled
                        havePermission = manager.areNotificationsEnabled().let { notifEnabled ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // For example, notifications on for the app but this channel set
                                // to NONE gives false. A missing channel, or a version before O,
                                // falls back to the app-wide setting.
                                channel?.let { c ->
                                    if (c.importance != NotificationManager.IMPORTANCE_NONE) notifEnabled
                                    else false
                                } ?: notifEnabled
                            } else notifEnabled
                        }
                    }

                    // Built before the branch so that the dialog's deny and never buttons and the
                    // direct path below all end with the same save.
                    val saveAction = SaveReminderAction(sheet, sheet.context)

                    // Ask the user to enable notifications, unless denied in this session,
                    // turned off for good, or denied three times already
                    if (!havePermission && sheet.context != null
                            && !sheet.notificationDeniedInSession // if the notification was denied in the session, don't bother
                            && sheet.context?.getSharedPreferences("PRAY", Context.MODE_PRIVATE)
                                ?.getBoolean("NeverChangeNotificationSettings", false) == false // if the user chose never to be asked, don't bother asking again
                            && (sheet.context?.getSharedPreferences("PRAY", Context.MODE_PRIVATE)
                                ?.getInt("DenyChangeNotificationSettingsCount", 0) ?: 0) < 3) { // Don't ask more than three times
                        // The check above already required a context; this only binds it as
                        // non-null for the dialog.
                        val ctx = sheet.context ?: return
                        val manager = NotificationManagerCompat.from(ctx)
                        val channel = manager.getNotificationChannel("daily_prayers_01")
                        val canOpenChannel = manager.areNotificationsEnabled().let { notifEnabled ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                channel?.let { notifEnabled } ?: notifEnabled
                            } else notifEnabled
                        }
                        // From O on, this opens the reminder channel's settings when notifications
                        // are on app-wide and the channel exists, and otherwise the app's
                        // notification page. Older versions get the general settings screen.
                        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val i = Intent()
                            with(i) {
                                if (canOpenChannel && channel != null) {
                                    action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                                    putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
                                } else {
                                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                                }
                                putExtra(Settings.EXTRA_APP_PACKAGE, sheet.context?.packageName)
                            }
                            i
                        } else {
                            Intent(Settings.ACTION_SETTINGS)
                        }
                        // The three-part bold message is used only when the channel settings page
                        // will open; every other target gets the generic text.
                        val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                intent.action == Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS) {
                            SpannableStringBuilder().apply {
                                append(sheet.getString(R.string.notification_daily_reminder_disabled_dialog_message_pt_1)).append(" ")
                                val style = StyleSpan(Typeface.BOLD)
                                val start = length
                                append(sheet.getString(R.string.notification_daily_reminder_disabled_dialog_message_pt_2))
                                val end = length
                                // The span runs from the length before the second part to the
                                // length after it, so it covers exactly that part and leaves the
                                // surrounding spaces plain.
                                setSpan(style, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                append(" ").append(sheet.getString(R.string.notification_daily_reminder_disabled_dialog_message_pt_3))
                            }
                        } else {
                            sheet.getString(R.string.notifications_disabled_dialog_message)
                        }
                        AlertDialog.Builder(ctx).apply {
                            setTitle(R.string.notifications_disabled_dialog_title)
                            setMessage(message)
                            // Approving opens settings but neither saves the reminder nor closes
                            // the sheet.
                            setPositiveButton(R.string.notifications_disabled_dialog_approve) { _, _ ->
                                sheet.startActivity(intent)
                            }
                            setNegativeButton(R.string.notifications_disabled_dialog_deny,
                                    NotificationDenyListener(sheet, ctx, saveAction))
                            // Never stores a flag that suppresses every later prompt, then saves
                            // like deny, but without counting a denial or setting the session
                            // flag.
                            setNeutralButton(R.string.notifications_disabled_dialog_never) { _, _ ->
                                val prefs = ctx.getSharedPreferences(
                                        "PRAY", Context.MODE_PRIVATE)
                                prefs.edit().putBoolean("NeverChangeNotificationSettings", true).apply()
                                saveAction()
                            }
                            show()
                        }
                        // Returning here leaves saving to the deny and never buttons.
                        return
                    }

                    // Reached when notifications are allowed or asking is suppressed; it saves and
                    // closes at once.
                    saveAction()

                    return
                }
            }
        }
    }

    enum class ActionButtonExtra {
        ForwardToFriend, AddToCalendar
    }

    /**
     * Both buttons follow the same path. They need a context, ask linkGenerator for a link for
     * this user and devotion, and hand the result to a callback that starts the share or calendar
     * activity. With no context the tap is ignored.
     */
    class ActionButtonListener(private val extra: ActionButtonExtra,
                               private val sheet: NovenaActionSheet,
                               private val devotion: Devotion): View.OnClickListener {
        override fun onClick(v: View?) {
            when (extra) {
                ActionButtonExtra.ForwardToFriend -> {
                    val context = sheet.context
                    context ?: return
                    // The user may be null here when the arguments lack a profile.
                    sheet.linkGenerator.generateInviteLink(context, sheet.getUser(), devotion, InviteShareCallback(context, sheet, devotion))
                }
                ActionButtonExtra.AddToCalendar -> {
                    val context = sheet.context
                    context ?: return

                    sheet.linkGenerator.generateCalendarLink(context, sheet.getUser(),
                        devotion, CalendarEventCallback(context, sheet, devotion))
                }
            }
        }
    }

    /**
     * SaveReminderAction calls this after dismissing, passing the user devotion from the
     * arguments, which may be null.
     */
    interface SheetDismissListener {
        fun onDismissRequested(userDevotion: UserDevotion?)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
