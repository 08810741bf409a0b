/*
 * Shows a list of users with their point totals, one inflated chef row per array entry, with the
 * avatar cropped into a circle. Each bound row gets a click listener that swaps the container for
 * that user's profile, posts a screen change event naming the user, and logs the open both through
 * the application's own event method and as a view item event to analytics. The activity and array
 * are held by reference, so the rows show whatever the array holds when they bind.
 */
package com.calnelix.zaki.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.calnelix.model.UserPoints;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;
import com.calnelix.zaki.view.UserProfileFragment;

import java.net.URLEncoder;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class TopChefsAdapter extends RecyclerView.Adapter<TopChefsAdapter.BadgeItemHolder> {
    private UserPoints[] userPoints;
    private AppCompatActivity activity;

    public TopChefsAdapter(AppCompatActivity activity, UserPoints[] userPoints) {
        this.activity = activity;
        this.userPoints = userPoints;

    }

    @Override
    public BadgeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View chefView = inflater.inflate(R.layout.chef, parent, false);
        return new BadgeItemHolder(chefView);
    }

    @Override
    public void onBindViewHolder(BadgeItemHolder holder, int position) {
        // Kept final so the listener created below captures this row's entry; rebinding the holder
        // replaces that listener with a new one.
        final UserPoints userPoints = this.userPoints[position];
        holder.title.setText(userPoints.getUser());
        holder.points.setText(String.valueOf(userPoints.getPoints()));
        // The avatar is loaded only when a 48px URL exists. Otherwise the recycled view is
        // cleared of the image it had before.
        if (userPoints.getAvatarUrls()!=null&&userPoints.getAvatarUrls().get48()!=null){
            String url = userPoints.getAvatarUrls().get48();
            try {
                // Only the last path segment is encoded, keeping the slashes intact: a name like
                // john doe.png becomes john+doe.png while the directory part is left as it was.
                url = url.substring(0,url.lastIndexOf("/")+1) + URLEncoder.encode(url.substring(url.lastIndexOf("/")+1), "utf-8");
                Picasso.get().load(url).fit().centerCrop().transform(new CropCircleTransformation()).into(holder.imageView);
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            holder.imageView.setImageBitmap(null);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                Fragment fragment = new UserProfileFragment();
                Bundle args = new Bundle();
                args.putInt("author", userPoints.getId());
                BusProvider.bus().post(new ScreenChangeEvent(null, userPoints.getUser(), 0, true));

                fragment.setArguments(args);

                // Replaces whatever is in the container and tags the profile "recipes"; with the
                // back stack entry, Back returns to the list.
                transaction.replace(R.id.container, fragment, "recipes");
                transaction.addToBackStack(null);
                // Commits even if the activity has already saved its state, in which case the
                // change can be lost when that state is restored.
                transaction.commitAllowingStateLoss();
                ((ZakiApplication) activity.getApplication()).createEvent("openProfile", "openProfile", "click", userPoints.getUser());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(userPoints.getId()));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "profile");
                ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

            }
        });
    }

    @Override
    public int getItemCount() {
        return userPoints.length;
    }

    /**
     * Static class to hold a reference to the recycler items. Finding views is
     * expensive so it should only be done once.
     */
    static final class BadgeItemHolder extends RecyclerView.ViewHolder {


        TextView title;
        TextView points;
        ImageView imageView;

        BadgeItemHolder(View itemView) {
            super(itemView);

            // The chef layout must contain views with the name, points and image ids, or these
            // fields stay null and binding fails.
            title = itemView.findViewById(R.id.name);
            points = itemView.findViewById(R.id.points);
            imageView = itemView.findViewById(R.id.image);
        }
    }
}
