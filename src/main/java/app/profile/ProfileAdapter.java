/*
 * RecyclerView adapter that shows each UserDevotion as a card with its devotion's title, a rounded
 * thumbnail and the finish date. Each card's holder is its own click listener and opens
 * Profile_Completed_Activity with the Devotion and UserDevotion as extras. The list is held by
 * reference, and ProfileFragment builds a new adapter on each bind.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalberel.praythecatholicnovenaapp.Profile.Profile_Completed_Activity;
import com.jalberel.praythecatholicnovenaapp.R;

import app.model.Devotion;
import app.model.UserDevotion;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * One formatter per adapter: abbreviated month, unpadded day and four-digit year, in the device
   * locale.
   */
  public SimpleDateFormat dateFormat =
      new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
  public List<UserDevotion> devotions;
  public Context context;
  public RequestOptions requestOptions;

  public ProfileAdapter(Context context, List<UserDevotion> devotions) {
    this.devotions = devotions;
    this.context = context;
    // Images are cropped to fill the view, then their corners are rounded by 26 pixels. The
    // placeholder image is shown both while loading and when a load fails.
    requestOptions = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(26))
        .placeholder(R.drawable.placeholder_image).error(R.drawable.placeholder_image);
  }

  @Override
  public ProfileViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.item_profile_cardview, viewGroup, false);
    return new ProfileViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ProfileViewHolder viewHolder = (ProfileViewHolder) holder;
    // With no list, or no linked Devotion, the holder is left unbound.
    if (devotions == null) {
      return;
    }
    UserDevotion userDevotion = devotions.get(position);
    Devotion devotion = userDevotion.getDevotion();
    if (devotion == null) {
      return;
    }
    viewHolder.titleText.setText(devotion.getTitle());

    Glide.with(viewHolder.itemView)
        .load(devotion.getThumbnailUrl())
        .apply(requestOptions)
        .into(viewHolder.thumbnailImage);
    // Any exception while formatting the finish date is logged, and the date text is left as it
    // was.
    try {
      viewHolder.dateText.setText(dateFormat.format(userDevotion.getFinishedAt()));
    } catch (Exception e) {
      android.util.Log.e("Profile_Adapter", "Failed to apply format to user devotion");
    }
  }

  @Override
  public int getItemCount() {
    // A null list and an empty list both report 0 items.
    if (devotions != null) {
      if (devotions.size() > 0) {
        return devotions.size();
      }
    }
    return 0;
  }

  /**
   * Inner class, so a tap can read the adapter's devotions and context.
   */
  public class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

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
      // getAdapterPosition gives the row's current position in the adapter, which is used to look
      // up the tapped entry.
      UserDevotion userDevotion = devotions.get(getAdapterPosition());
      Devotion devo = userDevotion.getDevotion();
      Intent intent = new Intent(context, Profile_Completed_Activity.class);
      intent.putExtra("devotion", devo);
      intent.putExtra("userDevotion", userDevotion);
      context.startActivity(intent);
    }
  }
}
