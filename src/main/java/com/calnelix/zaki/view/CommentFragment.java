/*
 * Shows the comments for a post and comment id passed as arguments in an endless list, with a
 * banner ad and a button that opens the add-comment dialog. The ad network is chosen from the
 * Firebase Remote Config key "ad_type1" when the view is created. The fragment's pause, resume and
 * destroy callbacks are forwarded to both ad views so they follow its lifecycle.
 */
package com.calnelix.zaki.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.calnelix.model.Post;
import com.calnelix.zaki.R;
import com.calnelix.zaki.controller.CommentsAdapter;
import com.calnelix.zaki.endless.EndlessRecyclerView;
import com.calnelix.zaki.util.AddCommentUtil;

public class CommentFragment extends Fragment {

    private Post post;
    private int commentId;

    private CommentsAdapter commentsAdapter;

    private PublisherAdView publisherAdView;
    private View adView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when "commentId" is absent, and that 0 is what the adapter and the
            // add-comment dialog receive.
            commentId = getArguments().getInt("commentId");
            post = (Post) getArguments().getSerializable("post");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        adView=rootView.findViewById(R.id.adView);
        publisherAdView=rootView.findViewById(R.id.publisherAdView);
        FirebaseRemoteConfig firebaseRemoteConfig=FirebaseRemoteConfig.getInstance();
        // The value is matched without regard to case. "dfp" selects the publisher view, while
        // "admob" and any other value select the AdMob view, so only one of the two views is
        // shown.
        if(firebaseRemoteConfig.getString("ad_type1").equalsIgnoreCase("dfp")){
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            publisherAdView.setVisibility(View.VISIBLE);
            publisherAdView.loadAd(adRequest);
            adView.setVisibility(View.GONE);
        }else if(firebaseRemoteConfig.getString("ad_type1").equalsIgnoreCase("admob")) {
            // R.id.adView must be an AdView in the layout, since adView is typed View and is cast
            // both here and in the lifecycle methods.
            adView.setVisibility(View.VISIBLE);
            publisherAdView.setVisibility(View.GONE);
            // The registered test devices get test ads instead of live ones. This request is
            // identical in the admob branch and the fallback.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("BB1A3EFCD09879D87EF680A57619C63A")
                    .build();
            ((AdView) adView).loadAd(adRequest);
        }else{
            adView.setVisibility(View.VISIBLE);
            publisherAdView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("BB1A3EFCD09879D87EF680A57619C63A")
                    .build();
            ((AdView) adView).loadAd(adRequest);
        }


        EndlessRecyclerView endlessRecycler = rootView.findViewById(R.id.listView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // When this list is nested inside another RecyclerView, five items are prefetched ahead of
        // time.
        layoutManager.setInitialPrefetchItemCount(5);

        endlessRecycler.setLayoutManager(layoutManager);
        endlessRecycler.setHasFixedSize(false);
        ViewCompat.setNestedScrollingEnabled(endlessRecycler, false);
        commentsAdapter = new CommentsAdapter(this, post, commentId, false);
        endlessRecycler.setEndlessAdapter(commentsAdapter);

        rootView.findViewById(R.id.add_comment).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The comment id is widened to long for the dialog, and the activity check
                    // skips the click if the fragment is no longer attached.
                    AddCommentUtil.getAlertDialog(activity, post.getID(), (long) commentId).show();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both ad views get each lifecycle call, whichever one is showing. The null checks cover a
        // fragment destroyed before onCreateView ran.
        if (adView != null) {
            ((AdView) adView).destroy();
        }
        if (publisherAdView != null) {
            publisherAdView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            ((AdView) adView).resume();
        }
        if (publisherAdView != null) {
            publisherAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            ((AdView) adView).pause();
        }
        if (publisherAdView != null) {
            publisherAdView.pause();
        }
    }
}
