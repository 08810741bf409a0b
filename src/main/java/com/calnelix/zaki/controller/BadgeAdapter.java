/*
 * RecyclerView adapter that shows each badge's title and icon from a caller-supplied list.
 * onBindViewHolder encodes the icon's file name before Picasso loads it. It attaches a click
 * listener that opens a dialog with the badge content only when there is content to show.
 */
package com.calnelix.zaki.controller;

import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.calnelix.model.Badge;
import com.calnelix.zaki.R;
import com.calnelix.zaki.util.HandleErrorsUtility;

import java.net.URLEncoder;
import java.util.List;

public class BadgeAdapter extends RecyclerView.Adapter<BadgeAdapter.BadgeItemHolder> {
    /**
     * Held by reference, so the caller's later changes appear once it notifies the adapter;
     * getItemCount reads its size.
     */
    List<Badge> badges;
    private AppCompatActivity activity;

    public BadgeAdapter(AppCompatActivity activity, List<Badge> badges) {
        super();
        this.activity = activity;
        this.badges = badges;
    }

    @Override
    public BadgeItemHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.badge, parent, false);
        return new BadgeItemHolder(v);
    }

    @Override
    public void onBindViewHolder(BadgeItemHolder holder,
                                 int position) {
        final Badge badge = badges.get(position);
        holder.title.setText(badge.getTitle());

        String urlString = badge.getBadgeIcon();
        try {
            // Only the last path segment is URL-encoded, so the slashes stay intact. For example,
            // ".../img/a b.png" becomes ".../img/a%20b.png". A null icon throws here and is
            // reported to analytics.
            urlString = urlString.substring(0, urlString.lastIndexOf("/") + 1)
                    + URLEncoder.encode(urlString.substring(urlString.lastIndexOf("/") + 1), "utf-8").replace("+", "%20");
            Log.d("url", urlString);
            // Picasso resizes the decoded icon to 92 by 92 pixels before showing it.
            Picasso.get().load(urlString).resize(92, 92).into(holder.imageView);
        } catch (Exception e) {
            e.printStackTrace();
            HandleErrorsUtility.reportToAnalytics(activity, e);
        }
        // A click listener is attached only when the badge has non-empty content; otherwise a
        // recycled holder's earlier listener is cleared.
        holder.itemView.setOnClickListener(null);
        if (badge.getContent() != null && !badge.getContent().equals("")) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    TextView title = new TextView(activity);
                    title.setGravity(Gravity.RIGHT);
                    // The 16 dp and 12 dp values are converted to pixels for the current density;
                    // at a density of 2.0 they become 32 px of padding and 24 px of text, and
                    // setting the size in PX keeps it from being scaled again by the user's font
                    // setting.
                    int padding = (int) TypedValue
                            .applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    16,
                                    alertDialogBuilder.getContext().getResources()
                                            .getDisplayMetrics());
                    int fontBig = (int) TypedValue
                            .applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    12,
                                    alertDialogBuilder.getContext().getResources()
                                            .getDisplayMetrics());
                    // The left side gets no padding, so the right-aligned title sits 16 dp from
                    // the right edge and from the top and bottom.
                    title.setPadding(0, padding, padding,
                            padding);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontBig);
                    title.setText(R.string.badge_detail);
                    title.setTextColor(activity.getResources().getColor(
                            R.color.textColorPrimary));
                    alertDialogBuilder.setCustomTitle(title);
                    // The message is the badge content, which the check above guarantees is
                    // non-null and non-empty.
                    alertDialogBuilder.setMessage(badge.getContent());
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return badges.size();
    }

    /**
     * Looks the two views up once per holder, so binding only sets their content.
     */
    public static final class BadgeItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView imageView;

        public BadgeItemHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.name);

            imageView = (ImageView) v.findViewById(R.id.image);
        }
    }
}
