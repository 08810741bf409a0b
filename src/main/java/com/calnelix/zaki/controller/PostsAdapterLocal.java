/*
 * Shows favorite posts stored in the local database as a list, with one ad row at every position
 * that is a multiple of ten. Positions map to cursor rows by subtracting the ads before them: a
 * post at position p reads row p - (p / 10 + 1), so positions 1 to 9 show rows 0 to 8 and
 * positions 11 to 19 show rows 9 to 17. Each post is stored as JSON, decoded with Gson when bound,
 * and a click opens it in PostFragment and logs analytics events. setAdView must supply the ad
 * view before position 0 is drawn.
 */
package com.calnelix.zaki.controller;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;
import com.squareup.picasso.Picasso;
import com.calnelix.model.Featured_image;
import com.calnelix.model.Post;
import com.calnelix.model.Thumbnail;
import com.calnelix.model.orm.FavoritePost;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.database.DatabaseHelper;
import com.calnelix.zaki.util.WordPressUtil;
import com.calnelix.zaki.view.PostFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;

public class PostsAdapterLocal extends OrmliteCursorAdapter<FavoritePost> {


    private final Fragment fragment;
    private View adView;

	public PostsAdapterLocal(Context context, PreparedQuery<FavoritePost> query, Fragment fragment) throws SQLException {

		// Compiles the prepared query against a read-only connection to get a live Android cursor;
		// the cast relies on the connection source being ORMLite's Android one, and the query is
		// handed on with it.
		super(
				context,
				((AndroidCompiledStatement) query.compile(
						DatabaseHelper.getHelper(context).getConnectionSource()
								.getReadOnlyConnection(),
						StatementBuilder.StatementType.SELECT)).getCursor(),
				query);
        this.fragment = fragment;
	}

    @Override
    public int getCount() {

        // Total rows are posts plus ads, e.g. 10 favorites give 10 + 2 = 12 rows.
        return super.getCount() + getAdsCount();
    }

    /**
     * Equals ceil(n / 9) with at least one ad: 9 posts give (9 + 8) / 9 = 1, 10 posts give 18 / 9
     * = 2, and an empty table still shows a single ad.
     */
    private int getAdsCount(){
        // An ad opens every run of ten rows, so each ad stands before up to nine posts.
        return Math.max(1, (super.getCount() + 8) / 9);
    }
    @Override
    public long getItemId(int position) {

		// Post rows return the database id of the mapped row; ad rows get -1, -2, ... for
		// positions 0, 10, ..., so each ad slot has its own id.
		if (getItemViewType(position) == 0) {
			try {
				return getRealItem(position - (position / 10 + 1)).getId();
			} catch (SQLException e) {
				// SQLException is checked, so it is wrapped to fit the getItemId signature.
				throw new RuntimeException(e);
			}
		} else {
			return - (position/10 +1 );
		}

    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the list from offering an ad view as convertView for a post row or
        // the other way round.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position % 10 == 0) {
            return 1;
        } else {
            return 0;
        }
    }
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
		View v = inflater.inflate(R.layout.post_list_item, parent, false);

		// Caches the row's child views in the tag so bindView does not look them up on every bind.
		PostItemHolder holder = new PostItemHolder();
		holder.image = (ImageView) v.findViewById(R.id.image);
		holder.title = (TextView) v.findViewById(R.id.title);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

		v.setTag(holder);

		return v;
	}

    public void setAdView(View adView) {
        this.adView = adView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == 0) {
            // The base adapter is given the cursor row index, not the list position.
            return super.getView(position - (position / 10 + 1), convertView, parent);
        } else {
            // Every ad position returns the one stored adView, and convertView is ignored for ads.
            return adView;
        }
    }

	@Override
	public void bindView(View view, Context context, FavoritePost favoritePost, int cursorPosition) {
		PostItemHolder holder = (PostItemHolder) view.getTag();
        final Gson gson = new Gson();
        // Posts are kept as JSON in the favorites table and decoded again on every bind.
        final Post post = gson.fromJson(favoritePost.getPostAsJSON(), Post.class);


        Featured_image featured_image = post.getFeatured_image();
        if (featured_image != null && featured_image.getAttachment_meta() != null) {
            // Prefers a thumbnail chosen by WordPressUtil and falls back to the featured image's
            // guid URL.
            Thumbnail thumbnail = WordPressUtil.getThumbnail(fragment.getActivity(), post);
            String thumbnailUrl = null;
            if (thumbnail != null) {
                thumbnailUrl = thumbnail.getUrl();
            } else {
                thumbnailUrl = featured_image.getGuid();
            }
            if (thumbnailUrl != null) {
                try {
                    // Only the file name after the last slash is encoded; URLEncoder writes spaces
                    // as '+', so they are turned into %20, e.g. ".../my photo.jpg" becomes
                    // ".../my%20photo.jpg".
                    thumbnailUrl = thumbnailUrl.substring(0, thumbnailUrl.lastIndexOf("/") + 1)
                            + URLEncoder.encode(thumbnailUrl.substring(thumbnailUrl.lastIndexOf("/") + 1), "utf-8").replace("+", "%20");

                    Picasso.get().load(thumbnailUrl)
                            .fit()
                            .centerInside()
                            .into(holder.image);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                // Clearing the image keeps a recycled row from showing a previous post's picture.
                holder.image.setImageBitmap(null);
            }
        } else {
            holder.image.setImageBitmap(null);
        }


		holder.title.setText(post.getTitle());


		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FragmentTransaction transaction = fragment.getActivity()
                        .getSupportFragmentManager().beginTransaction();
				Fragment postFragment = new PostFragment();
				Bundle args = new Bundle();
				// The whole decoded Post goes to PostFragment as a serializable argument under
				// "post".
				args.putSerializable("post", post);

				postFragment.setArguments(args);
                PostFragment.showPostHeader(post, fragment.getActivity());
				transaction.replace(R.id.container, postFragment);
				transaction.addToBackStack(null);
				// commitAllowingStateLoss lets the transaction run even after the activity's state
				// has been saved, at the cost of the change possibly being lost on restore.
				transaction.commitAllowingStateLoss();

                ((ZakiApplication) fragment.getActivity().getApplication()).createEvent("openPostFromFavorite",
                        "post", "click", "openPostFromFavorite");

                Bundle bundle = new Bundle();
                bundle.putString(
                        FirebaseAnalytics.Param.ITEM_ID, String.valueOf(post.getID()));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, post.getTitle());
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "favorite_post");
                ((ZakiApplication) fragment.getActivity().getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			}
		});
	}

	class PostItemHolder {
		ImageView image;
		TextView title;

	}


}
