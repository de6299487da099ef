package app.profile;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalberel.praythecatholicnovenaapp.Profile.Profile_Completed_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.model.Devotion;
import app.model.UserDevotion;
import d.c.a.k.o.c.l_2;
import d.c.a.k.o.c.q;
import d.c.a.k.o.c.w;
import d.c.a.q.j_2;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Lists completed novenas on the profile with thumbnail, title and finish date; tapping one opens
 * its detail screen.
 */
public class ProfileAdapter extends RecyclerView.e {

  public SimpleDateFormat dateFormat =
      new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
  public List<UserDevotion> devotions;
  public Context context;
  public d.c.a.o.e requestOptions;

  public ProfileAdapter(Context context, List<UserDevotion> devotions) {
    this.devotions = devotions;
    this.context = context;
    d.c.a.o.a baseOptions = new d.c.a.o.e().o(l_2.a, new q());
    baseOptions.C = true;
    // Rounded-corner transform of 26 is applied to every thumbnail through these shared options.
    requestOptions = ((d.c.a.o.e) baseOptions).n(new w(26), true);
  }

  @Override
  public ProfileViewHolder e(ViewGroup viewGroup, int i) {
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.item_profile_cardview, viewGroup, false);
    ProfileViewHolder viewHolder = new ProfileViewHolder(view);
    return viewHolder;
  }

  @Override
  public void d(RecyclerView.a0 holder, int i) {
    ProfileViewHolder viewHolder = (ProfileViewHolder) holder;
    // A null list or a devotion with no Devotion leaves the recycled row's old content in place.
    if (devotions == null) {
      return;
    }
    UserDevotion userDevotion = devotions.get(i);
    Devotion devotion = userDevotion.getDevotion();
    if (devotion == null) {
      return;
    }
    viewHolder.titleText.setText(devotion.getTitle());

    // Pick the image request manager that matches the host of the item view (fragment or activity)
    View itemView = viewHolder.e_3;
    d.c.a.l.l_2 retriever = d.c.a.b.c(itemView.getContext());
    d.c.a.g_2 requestManager;
    if (j_2.g()) {
      requestManager = retriever.g(itemView.getContext().getApplicationContext());
    } else {
      h.i.b.e.i(itemView.getContext(), "Unable to obtain a request manager for a view without a Context");
      Activity activity = d.c.a.l.l_2.b(itemView.getContext());
      if (activity != null) {
        if (activity instanceof h.l.a.e) {
          h.l.a.e fragmentActivity = (h.l.a.e) activity;
          // The view-to-fragment map is filled only for this lookup and cleared again afterwards.
          retriever.j.clear();
          d.c.a.l.l_2.d(fragmentActivity.p().e(), retriever.j);
          View contentView = fragmentActivity.findViewById(android.R.id.content);
          Fragment fragment = null;
          for (; !itemView.equals(contentView); itemView = (View) itemView.getParent()) {
            fragment = retriever.j.getOrDefault(itemView, null);
            // Stops at the first fragment found or when the parent is no longer a View.
            if (fragment != null || !(itemView.getParent() instanceof View)) {
              break;
            }
          }
          retriever.j.clear();
          if (fragment != null) {
            h.i.b.e.i(fragment.n(),
                "You cannot start a load on a fragment before it is attached or after it is destroyed");
            if (j_2.g()) {
              requestManager = retriever.g(fragment.n().getApplicationContext());
            } else {
              h.l.a.j_2 childManager = fragment.m();
              Context fragmentContext = fragment.n();
              View fragmentView;
              boolean isVisible;
              // Treated as visible only when added, not hidden, and its view is attached to a
              // window and VISIBLE.
              if (fragment.C() && !fragment.C && (fragmentView = fragment.I) != null
                  && fragmentView.getWindowToken() != null && fragment.I.getVisibility() == 0) {
                isVisible = true;
              } else {
                isVisible = false;
              }
              requestManager = retriever.l(fragmentContext, childManager, fragment, isVisible);
            }
          } else {
            requestManager = retriever.h(fragmentActivity);
          }
        } else {
          retriever.k.clear();
          retriever.c(activity.getFragmentManager(), retriever.k);
          View contentView = activity.findViewById(android.R.id.content);
          android.app.Fragment fragment = null;
          for (; !itemView.equals(contentView); itemView = (View) itemView.getParent()) {
            fragment = retriever.k.getOrDefault(itemView, null);
            if (fragment != null || !(itemView.getParent() instanceof View)) {
              break;
            }
          }
          retriever.k.clear();
          // With no fragment found, loads are tied to the activity.
          if (fragment == null) {
            requestManager = retriever.f(activity);
          } else {
            if (fragment.getActivity() == null) {
              throw new IllegalArgumentException("You cannot start a load on a fragment before it is attached");
            }
            if (!j_2.g() && Build.VERSION.SDK_INT >= 17) {
              FragmentManager childFragmentManager = fragment.getChildFragmentManager();
              requestManager = retriever.e(fragment.getActivity(), childFragmentManager, fragment,
                  fragment.isVisible());
            } else {
              requestManager = retriever.g(fragment.getActivity().getApplicationContext());
            }
          }
        }
      } else {
        requestManager = retriever.g(itemView.getContext().getApplicationContext());
      }
    }
    requestManager.j(devotion.getThumbnailUrl())
        .b(requestOptions)
        .v(viewHolder.thumbnailImage);
    try {
      // A missing or unformattable finish date is logged and the date text is left as it was.
      viewHolder.dateText.setText(dateFormat.format(userDevotion.getFinishedAt()));
    } catch (Exception e) {
      android.util.Log.e("Profile_Adapter", "Failed to apply format to user devotion");
    }
  }

  @Override
  public int a() {
    // A null or empty list gives zero rows.
    if (devotions != null) {
      if (devotions.size() > 0) {
        return devotions.size();
      }
    }
    return 0;
  }

  /**
   * Holds one card's views and opens the completed-devotion screen on tap.
   */
  public class ProfileViewHolder extends RecyclerView.a0 implements View.OnClickListener {

    public TextView dateText;
    public TextView titleText;
    public ImageView thumbnailImage;

    public ProfileViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(ProfileViewHolder.this);

      dateText = (TextView) itemView.findViewById(R.id.profile_cardview_subtitle_date);
      titleText = (TextView) itemView.findViewById(R.id.profile_cardview_title);
      thumbnailImage = (ImageView) itemView.findViewById(R.id.profile_cardview_thumbnail);
    }

    @Override
    public void onClick(View view) {
      // Uses the holder's current position, so the tap reaches the item now bound to this card.
      UserDevotion userDevotion = devotions.get(e());
      Devotion devo = userDevotion.getDevotion();
      Intent intent = new Intent(context, Profile_Completed_Activity.class);
      intent.putExtra("devotion", devo);
      intent.putExtra("userDevotion", userDevotion);
      context.startActivity(intent);
    }
  }
}
