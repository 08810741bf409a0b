/*
 * Provides the two tabs of a user's profile: the first lists that user's posts ordered by date,
 * and any other position shows the user's badges. Both getCount and getPageTitle read TITLES, so
 * adding a tab means extending that array and getItem together. FragmentPagerAdapter keeps created
 * pages in the fragment manager, so getItem normally runs once per position.
 */
package com.calnelix.zaki.controller;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calnelix.model.User;
import com.calnelix.zaki.R;
import com.calnelix.zaki.view.BackendFragment;
import com.calnelix.zaki.view.BadgesFragment;
import com.calnelix.zaki.view.PostsStreamFragment;

public class UserProfileTabsAdapter extends FragmentPagerAdapter {
    private final Fragment fragment;
    private final User user;

    public int[] TITLES = {R.string.recipes, R.string.achivements};


    public UserProfileTabsAdapter(FragmentManager fm, Fragment fragment, User user) {
        super(fm);
        this.fragment = fragment;
        this.user = user;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // This method returns the title of the tab according to the position.
        return fragment.getResources().getString(TITLES[position]);
    }

    @Override
    public int getCount() {
        // This method returns the number of tabs for the tabs strip.
        return TITLES.length;
    }

    public Fragment getItem(int position) {
        // return fragment by this position
        if (position == 0) {

            Fragment f = new PostsStreamFragment();

            Bundle args = new Bundle();

            args.putString("orderBy", "date");
            args.putInt("author", user.getId());
            // Before the posts page is built, the shared "backend" fragment is pointed at this
            // user's id, so it must already exist in the activity.
            BackendFragment backendFragment = (BackendFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("backend");
            backendFragment.setDataForSearch(null, user.getId());
            f.setArguments(args);
            return f;
        }
        Fragment f = new BadgesFragment();

        Bundle args = new Bundle();
        // The whole user object travels in the arguments, so User must stay Serializable.
        args.putSerializable("user", user);

        f.setArguments(args);
        return f;

    }


}
