/*
 * Shows one novena's daily prayers in a pager and records a day as prayed. onCreate reads the
 * Devotion and UserDevotion from the launching intent, opens the pager on the last prayed day,
 * counts the days since the start and cancels any pending snooze alarm for this novena. markPrayed
 * starts background updates through ParseController, updates the app-wide copy, then either opens
 * the completion screen or advances the pager. isAwaitingRefresh carries that advance over to
 * onResume when the completion screen returns. Picking a reminder time from the menu enqueues the
 * reminder job for this novena.
 */
package com.jalberel.praythecatholicnovenaapp.Praying

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity
import com.jalberel.praythecatholicnovenaapp.Managers.Reminders.NovenaAlarmReceiver
import com.jalberel.praythecatholicnovenaapp.Novenas.Novena_Activity
import com.jalberel.praythecatholicnovenaapp.POJOs.MasterObject
import com.jalberel.praythecatholicnovenaapp.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.ParseObject
import com.parse.ParseQuery

import app.analytics.AnalyticsTracker
import app.deeplink.LinkGenerator
import app.deeplink.LinkGeneratorHolder
import app.model.Devotion
import app.model.UserDevotion
import app.novena.parse.DevotionProgressUpdater
import app.novena.parse.ParseController
import app.novena.parse.PrayedCountIncrementer
import app.praying.AppBarOffsetListener
import app.praying.BackClickListener
import app.praying.DismissDialogListener
import app.praying.PrayerPagerAdapter
import app.praying.PrayingSaveCallback
import app.praying.UserDevotionQueryListener
import app.praying.UserLoadCallback
import app.reminders.ReminderAlarmScheduler
import app.util.TimeUtils

import github.chenupt.springindicator.SpringIndicator

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class Praying_Activity : AppCompatActivity(), TimePickerDialog.OnTimeSetListener {
    @JvmField var devotion: Devotion? = null
    @JvmField var userDevotion: UserDevotion? = null
    /**
     * True only when the launching intent says so, and createIntent always passes false; it
     * decides where back navigation goes and which value currentDay starts from.
     */
    var newPrayer: Boolean = false
    var pagerAdapter: PrayerPagerAdapter? = null
    var viewPager: ViewPager? = null
    var springIndicator: SpringIndicator? = null
    var lastDayIndex: Int = -1
    var isLoading: Boolean = false
    /**
     * Set by markPrayed and cleared by refreshPager; while it is true, onResume advances the pager
     * after a delay.
     */
    var isAwaitingRefresh: Boolean = false
    @JvmField var linkGenerator: LinkGenerator = LinkGeneratorHolder.generator
    /**
     * Starts at 0 for a new prayer and at the last prayed day otherwise; it goes up by one each
     * time the pager advances after praying.
     */
    @JvmField var currentDay: Int = 0
    /**
     * Days from the start date to today, counting both ends; sent to the completion screen when
     * the ninth day is prayed.
     */
    @JvmField var totalDays: Int = 0
    var logger = AnalyticsTracker
    /** -1 until the app bar has been measured. */
    @JvmField var scrollRange: Int = -1
    @JvmField var isTitleShown: Boolean = false

    companion object {
        const val DEFAULT_PAGE = 0

        /**
         * These extras keys must match the ones onCreate reads.
         */
        @JvmStatic
        fun createIntent(context: Context, devotion: Devotion?,
                         userDevotion: UserDevotion?): Intent {
            val intent = Intent(context, Praying_Activity::class.java)
            intent.putExtra("devotion", devotion)
            intent.putExtra("userDevotion", userDevotion)
            intent.putExtra("newPrayer", false)
            return intent
        }
    }

    fun markPrayed(completed: Boolean) {
        val currentUserDev = userDevotion
        if (currentUserDev == null) {
            logger.trackException(Exception("Praying_Activity.mUserDev is null"))
            finish()
            return
        }

        isAwaitingRefresh = true

        val controller = ParseController(applicationContext)
        // A lastPrayedDay of 8 means this call prays the ninth and final day, so the whole novena
        // is counted.
        val countNovena = currentUserDev.lastPrayedDay == 8
        controller.withCurrentUser(true, PrayedCountIncrementer(controller, countNovena))

        val objectId = currentUserDev.objectId
        val lastPrayedDay = currentUserDev.lastPrayedDay
        val query = ParseQuery<ParseObject>("UserDevotion")
        // Gets the count from before the increment below, plus flags for the first day (0) and the
        // last (8); the fetch runs in the background, so its callback may run after the local
        // increment.
        val progressUpdater = DevotionProgressUpdater(
            controller, lastPrayedDay,
            lastPrayedDay == 0, lastPrayedDay == 8)
        query.getInBackground(objectId, progressUpdater)

        // The local and app-wide copies are updated at once, without waiting for the server.
        currentUserDev.lastPrayedDay = currentUserDev.lastPrayedDay + 1
        val myApp: MasterObject = this.applicationContext as MasterObject
        myApp.updateUserDevotion(currentUserDev)

        if (completed) {
            val lastDayPrayed = currentUserDev.lastPrayedDay
            val novenaTitle = devotion!!.title
            val firstDayOnly: Boolean

            val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // Until HAS_COMPLETED_NOVENA is true, day events use the first_day name: praying the
            // third day logs prayed_first_day_3, and after that preference is set it logs
            // prayed_day_3.
            firstDayOnly = !prefs.getBoolean("HAS_COMPLETED_NOVENA", false)

            val lastDayName = if (firstDayOnly) "prayed_first_day_$lastDayPrayed" else "prayed_day_$lastDayPrayed"
            val bundle = Bundle()
            bundle.putString("title", novenaTitle)

            FirebaseAnalytics.getInstance(applicationContext).logEvent(lastDayName, bundle)
            FirebaseAnalytics.getInstance(applicationContext).logEvent("prayed_novena", bundle)

            // isAwaitingRefresh stays true on this path, so onResume advances the pager when the
            // user comes back.
            val completeIntent = Intent(this, Praying_Completed::class.java)
            completeIntent.putExtra("novenaTitle", devotion!!.title)
            completeIntent.putExtra("lastDayPrayed", currentUserDev.lastPrayedDay)

            // 9 means the novena is now complete, so the completion screen also gets the feast
            // flag and the count of days since the start.
            if (currentUserDev.lastPrayedDay == 9) {
                completeIntent.putExtra("isFeastDay", true)
                completeIntent.putExtra("daysSinceStart", totalDays)
            }
            startActivity(completeIntent)
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out)

        } else {
            // Without the completion screen, the pager advances at once, and refreshPager clears
            // the flag.
            currentDay += 1
            refreshPager()
        }
    }

    fun refreshPager() {
        // lastPrayedDay has already been incremented, so this scrolls to the next day: after
        // praying day index 2, the pager shows page 3. notifyDataSetChanged then makes the adapter
        // rebuild its pages.
        viewPager!!.setCurrentItem(userDevotion!!.lastPrayedDay, true)
        pagerAdapter!!.notifyDataSetChanged()
        isAwaitingRefresh = false
    }

    override fun onBackPressed() {
        // A new prayer returns to a cleared-top main screen that is asked to reload its novenas;
        // otherwise the praying session ends and this screen just closes.
        if (newPrayer) {
            val mainIntent = Intent(this, Main_Activity::class.java)
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            mainIntent.putExtra("rePopulateDevotions", true)
            startActivity(mainIntent)
        } else {
            PrayingSession.end()
        }
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right)
        finish()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_praying)

        val toolbar = findViewById<Toolbar>(R.id.praying_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        toolbar.setNavigationOnClickListener(BackClickListener(this))
        val imageView: ImageView = findViewById(R.id.toolbarImage_praying)

        viewPager = findViewById(R.id.praying_viewPager)
        springIndicator = findViewById(R.id.indicator)

        val intent = intent
        // Without an intent, or without either parcelable, the screen logs the problem and closes
        // before any pager setup.
        if (intent == null) {
            logger.trackException(Exception("Praying_Activity.getIntent is null"))
            finish()
            return
        }
        devotion = intent.getParcelableExtra("devotion")
        userDevotion = intent.getParcelableExtra("userDevotion")
        newPrayer = intent.getBooleanExtra("newPrayer", false)

        val devotion: Devotion? = devotion
        val userDev: UserDevotion? = userDevotion
        if (devotion == null || userDev == null) {
            logger.trackException(
                Exception("Praying_Activity.mDevotion or mUserDev are null"))
            finish()
            return
        }

        Glide.with(this).load(devotion.imageUrl).into(imageView)

        // For a new prayer, currentDay and the page shown differ: currentDay starts at 0 while the
        // pager still opens on lastPrayedDay.
        currentDay = if (newPrayer)
            DEFAULT_PAGE
        else
            userDev.lastPrayedDay
        // Both instants are cut to midnight in the default time zone, so the hour of day never
        // changes the count.
        val startOfPrayer = DateTime(userDev.startedAt).withTimeAtStartOfDay()
        val nowTime = DateTime().withTimeAtStartOfDay()

        val startDate: LocalDate = startOfPrayer.toLocalDate()
        // Counts the days since the start, both dates taken at start of day. For example,
        // starting 10 days ago gives totalDays 11.
        val numDays: Days = Days.daysBetween(startDate, nowTime.toLocalDate())
        totalDays = numDays.days + 1

        supportActionBar!!.setTitle(" ")
        val collapsingToolbarLayout: CollapsingToolbarLayout = findViewById(R.id.praying_collapsing_toolbar)
        val appBarLayout: AppBarLayout = findViewById(R.id.appBar)
        appBarLayout.addOnOffsetChangedListener(
            AppBarOffsetListener(this, collapsingToolbarLayout))

        // setCurrentItem only takes effect once the adapter is set, and the indicator is bound
        // after both.
        this.pagerAdapter = PrayerPagerAdapter(supportFragmentManager, devotion)
        viewPager!!.setAdapter(this.pagerAdapter)
        viewPager!!.setCurrentItem(userDev.lastPrayedDay)
        springIndicator!!.setViewPager(viewPager)

        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val novenaObjectId: String = userDev.objectId
        // Falls back to the title of the record's own devotion when the passed devotion has none.
        val novenaName: String? = devotion.title ?: userDev.devotion?.title
        val numDaysPrayed: Int = userDev.lastPrayedDay

        val notificationIntent = Intent(this, NovenaAlarmReceiver::class.java)
        // PendingIntent matching ignores extras, so the receiver class, this data URI and the
        // request code decide which scheduled alarm the cancel below hits; the extras only mirror
        // the receiver's format.
        notificationIntent.data = Uri.parse("prayCatholicNovenas://snooze_$novenaObjectId")

        notificationIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_NAME, novenaName)
        notificationIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_NUM_DAYS_PRAYED, numDaysPrayed)
        notificationIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOVENA_OBJECT_ID, novenaObjectId)
        notificationIntent.putExtra(NovenaAlarmReceiver.AlarmExtras.NOTIFICATION_TYPE,
            NovenaAlarmReceiver.NovenaUserReminder.SNOOZE)

        val snoozeIntent = PendingIntent.getBroadcast(
            this,
            636,
            notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        //Reset snooze alarm if it's set
        alarmManager.cancel(snoozeIntent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_praying_alarm, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_novena_show -> {
                val novenaIntent = Intent(this, Novena_Activity::class.java)
                novenaIntent.putExtra("devotion", devotion)
                novenaIntent.putExtra("isReShowingHistory", true)
                startActivity(novenaIntent)
            }
            R.id.action_novena_edit_alarm -> {
                // The stored time may be null, and then null hour and minute go to the dialog
                // builder; the builder's result may also be null, and then no dialog is shown. The
                // chosen time comes back through onTimeSet.
                val time = userDevotion!!.reminderDateTime
                TimeUtils.createTimePickerDialog(this, this,
                    time?.hourOfDay,
                    time?.minuteOfHour)?.show()
            }
            R.id.action_novena_forward_invite -> {
                // Loads the current user and hands the result to UserLoadCallback.
                ParseController(this).withCurrentUser(true, UserLoadCallback(this))
            }
            R.id.action_delete -> AlertDialog.Builder(this).apply {
                this.setTitle(getString(R.string.delete_dialog_title))
                this.setNegativeButton(getString(R.string.cancel), DismissDialogListener(this@Praying_Activity))
                this.setPositiveButton(getString(R.string.delete), UserDevotionQueryListener(this@Praying_Activity))
            }.show()
        }
        // Every handled item still falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The keys must match onSaveInstanceState. This runs after onCreate, so these values
        // replace the ones onCreate read from the intent.
        devotion = savedInstanceState.getParcelable("devotion")
        userDevotion = savedInstanceState.getParcelable("userDevotion")
        newPrayer = savedInstanceState.getBoolean("isNewPrayer")
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        if (isAwaitingRefresh)
            // The flag is set when markPrayed opened the completion screen. Coming back advances
            // currentDay and the pager after 600 ms, on the main thread, because the Handler is
            // created here.
            Handler().postDelayed(Runnable {
                currentDay += 1
                refreshPager()
            }, 600)
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("devotion", devotion)
        outState.putParcelable("userDevotion", userDevotion)
        outState.putBoolean("isNewPrayer", newPrayer)
        super.onSaveInstanceState(outState)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        val newTime = LocalTime(hourOfDay, minute)

        // Formatted as HH:mm, so 7:05 becomes "07:05", the form the reminder job parses for this
        // novena. The job resets alarms for all of the user's novenas, and only this one takes the
        // new time.
        ReminderAlarmScheduler.WorkEnqueuer.enqueue(
            this, userDevotion!!.objectId, DateTimeFormat.forPattern("HH:mm").print(newTime)
        )

        // The new time and a scheduler also go to PrayingSaveCallback, which runs once the current
        // user is loaded.
        val scheduler = ReminderAlarmScheduler(this)
        ParseController(applicationContext).withCurrentUser(
            true, PrayingSaveCallback(this, scheduler, newTime))
    }

}
