package app.praying;

import app.model.Devotion;

/**
 * Pager adapter that makes one page per entry in the devotion's dailyPrayers array.
 */
public class PrayerPagerAdapter extends h.l.a.r {

  public Devotion devotion;

  public PrayerPagerAdapter(h.l.a.j_2 fm, Devotion devotion) {
    super(fm);
    this.devotion = devotion;
  }

  // Returns total number of pages
  @Override
  public int c() {
    // A null devotion gives zero pages.
    int days = 0;
    if (devotion != null) {
      days = devotion.getJSONArray(Devotion.DevotionField.dailyPrayers.name()).length();
    }
    return days;
  }

}
