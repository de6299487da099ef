package com.jalberel.praythecatholicnovenaapp.POJOs;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalberel.praythecatholicnovenaapp.R;
import com.parse.Parse;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.analytics.AnalyticsTracker;
import app.model.Devotion;
import app.model.DevotionOrderComparator;
import app.model.InstanceIdListener;
import app.model.PriorityComparator;
import app.model.Transaction;
import app.model.UpdatedAtComparator;
import app.model.UserDevotion;
import app.model.UserProfile;
import io.branch.referral.Branch;

/**
 * The application: starts Parse, Firebase, analytics, Branch and WorkManager, and holds the loaded
 * devotions and the user's novenas for every screen.
 */
public class MasterObject extends Application implements Parcelable, Configuration.Provider {

    /** Every devotion, in DevotionOrderComparator order. */
    public List<Devotion> devotions = new ArrayList<>();
    /** Every devotion ordered for recommendations. */
    public List<Devotion> novenas = new ArrayList<>();
    /** The devotions of the user's unfinished novenas, by priority. */
    public List<Devotion> recentNovenas = new ArrayList<>();
    /** The user's unfinished novenas. */
    public List<UserDevotion> userNovenas = new ArrayList<>();
    /** The user's finished novenas. */
    public List<UserDevotion> userDevotions = new ArrayList<>();
    /** Unfinished novenas that have a reminder. */
    public List<UserDevotion> activeReminders = new ArrayList<>();
    public List<Devotion> favorites = new ArrayList<>();
    /** All the user's novenas, least recently updated first. */
    public List<UserDevotion> history = new ArrayList<>();
    public List<String> intentions = new ArrayList<>();
    /** Ids of the devotions the user has finished. */
    public Set<String> completedIds = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is started explicitly before the analytics tracker is set up.
        FirebaseApp.initializeApp(this);
        AnalyticsTracker.INSTANCE.init(this);

        // Parse subclasses must be registered before Parse.initialize, so that queries and logins
        // return these types.
        ParseObject.registerSubclass(Devotion.class);
        ParseObject.registerSubclass(UserDevotion.class);
        ParseObject.registerSubclass(UserProfile.class);
        ParseObject.registerSubclass(Transaction.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());

        Branch.setAPIUrl(getString(R.string.branch_api_url));
        Branch.getAutoInstance(this);

        // Fetched asynchronously. The listener gets the application.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new InstanceIdListener(this));
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // As a Configuration.Provider, the application hands WorkManager its configuration on
        // demand; this is the default one.
        return new Configuration.Builder().build();
    }

    public List<Devotion> getDevotions() {
        return devotions;
    }

    public List<Devotion> getNovenas() {
        return novenas;
    }

    /**
     * The devotions of the user's unfinished novenas.
     */
    public List<Devotion> getUserDevotions() {
        return recentNovenas;
    }

    public void setDevotions(List<Devotion> loaded) {
        // Copied, so later changes to the caller's list do not reach it, and the caller's list is
        // not sorted.
        devotions = new ArrayList<>(loaded);
        Collections.sort(devotions, new DevotionOrderComparator(this));
    }

    /**
     * Splits the user's novenas into unfinished and finished ones.
     */
    public void setUserDevotions(List<UserDevotion> loaded) {
        // Every list is replaced, not cleared, so lists handed out earlier keep their old
        // contents.
        userNovenas = new ArrayList<>();
        userDevotions = new ArrayList<>();
        activeReminders = new ArrayList<>();
        intentions = new ArrayList<>();
        completedIds = new HashSet<>();
        for (UserDevotion userDevotion : loaded) {
            // A null finishedAt marks a novena as unfinished.
            if (userDevotion.getFinishedAt() == null) {
                userNovenas.add(userDevotion);
                if (userDevotion.getReminderDateTime() != null) {
                    activeReminders.add(userDevotion);
                }
            } else {
                userDevotions.add(userDevotion);
                // Every finished novena needs a devotion here.
                completedIds.add(userDevotion.getDevotion().getObjectId());
            }
            // Taken from finished and unfinished novenas alike. Empty intentions are skipped;
            // duplicates are kept.
            String intention = userDevotion.getString(UserDevotion.UserDevotionField.intention.name());
            if (intention != null && !intention.isEmpty()) {
                intentions.add(intention);
            }
        }
        history = new ArrayList<>(loaded);
        Collections.sort(history, new UpdatedAtComparator(this));
    }

    /**
     * Takes the devotions of the user's unfinished novenas, and every devotion, already in
     * DevotionOrderComparator order, for recommendations.
     */
    public void sort(List<Devotion> userNovenaDevotions) {
        recentNovenas = new ArrayList<>(userNovenaDevotions);
        Collections.sort(recentNovenas, new PriorityComparator(this));
        // A copy of devotions, so setDevotions must run first for this to be in
        // DevotionOrderComparator order.
        novenas = new ArrayList<>(devotions);
    }

    /**
     * Ids of the devotions the user has hidden from the novena list.
     */
    public Set<String> getHiddenIds() {
        // The set returned belongs to SharedPreferences and must not be modified; copy it before
        // changing. An absent key gives a new empty set.
        return getSharedPreferences("PRAY", Context.MODE_PRIVATE)
                .getStringSet("HiddenDevotionIds", new HashSet<String>());
    }

    /**
     * Adds a novena the user just started, with its reminder, to the user's novenas.
     */
    public void registerDevotion(UserDevotion userDevotion) {
        // Replacing by objectId keeps one entry per novena.
        replaceOrAdd(userNovenas, userDevotion);
        replaceOrAdd(activeReminders, userDevotion);
        Devotion devotion = userDevotion.getDevotion();
        // Checked with Devotion's equals to avoid duplicates. The new devotion goes at the end,
        // not into priority order.
        if (devotion != null && !recentNovenas.contains(devotion)) {
            recentNovenas.add(devotion);
        }
    }

    /**
     * Saves a novena whose reminder changed and keeps it among the active reminders.
     */
    public void saveUserDevotion(UserDevotion userDevotion) {
        // The save is not awaited. The list is updated at once.
        userDevotion.saveInBackground();
        replaceOrAdd(activeReminders, userDevotion);
    }

    /**
     * Puts the given copy of a user novena in place of the one held.
     */
    public void updateUserDevotion(UserDevotion userDevotion) {
        replaceOrAdd(userNovenas, userDevotion);
    }

    /**
     * Matches on objectId, so every held entry needs one. With [A, B] and a new copy B2 of B, the
     * list becomes [A, B2]. An unknown id is appended.
     */
    static void replaceOrAdd(List<UserDevotion> list, UserDevotion userDevotion) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getObjectId().equals(userDevotion.getObjectId())) {
                list.set(i, userDevotion);
                return;
            }
        }
        list.add(userDevotion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two lists are written. Every other list starts empty after restore.
        dest.writeList(devotions);
        dest.writeList(novenas);
    }

    public static final Creator<MasterObject> CREATOR = new Creator<MasterObject>() {
        @Override
        public MasterObject createFromParcel(Parcel source) {
            // A plain instance, not the running application: onCreate is never called on it.
            MasterObject restored = new MasterObject();
            // Read in the same order as written: devotions, then novenas.
            source.readList(restored.devotions, Devotion.class.getClassLoader());
            source.readList(restored.novenas, Devotion.class.getClassLoader());
            return restored;
        }

        @Override
        public MasterObject[] newArray(int size) {
            return new MasterObject[size];
        }
    };
}
