package app.praying;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.model.Devotion;

/**
 * Pager adapter that makes one page per entry in the devotion's dailyPrayers array.
 */
public class PrayerPagerAdapter extends FragmentStatePagerAdapter {

  public Devotion devotion;

  public PrayerPagerAdapter(FragmentManager fm, Devotion devotion) {
    super(fm);
    this.devotion = devotion;
  }

  // Returns total number of pages
  @Override
  public int getCount() {
    // A null devotion gives zero pages.
    int days = 0;
    if (devotion != null) {
      days = devotion.getJSONArray(Devotion.DevotionField.dailyPrayers.name()).length();
    }
    return days;
  }

  // One PrayingFragment per day, told its position and the devotion
  @Override
  public Fragment getItem(int position) {
    Bundle args = new Bundle();
    args.putInt("position", position);
    args.putParcelable("devotion", devotion);
    PrayingFragment fragment = new PrayingFragment();
    fragment.setArguments(args);
    return fragment;
  }

  // Every page is made again on notifyDataSetChanged, so the pages see the new current day
  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

}
