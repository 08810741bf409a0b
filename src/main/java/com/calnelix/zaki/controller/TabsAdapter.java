/*
 * Supplies the five pages of the main tab strip: getCount and getPageTitle read the TITLES array,
 * and getItem builds a new fragment for each position, with positions 0 to 3 mapped one to one and
 * every other position falling through to the recent posts stream. FragmentStatePagerAdapter may
 * destroy pages and call getItem again later, so each call creates a fresh instance. Titles
 * resolve through the host fragment's resources, so that fragment must be attached when they are
 * read.
 */
package com.calnelix.zaki.controller;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calnelix.zaki.R;
import com.calnelix.zaki.view.BackendFragment;
import com.calnelix.zaki.view.CatagoriesFragment;
import com.calnelix.zaki.view.FavoritePostsStreamFragment;
import com.calnelix.zaki.view.PostsStreamFragment;
import com.calnelix.zaki.view.TopChefFragment;
import com.calnelix.zaki.view.UserProfileFragment;

public class TabsAdapter extends FragmentStatePagerAdapter {
    private final Fragment fragment;
    /**
     * Indexed by tab position; ICONS follows the same order, so both arrays must change together.
     */
    public static int[] TITLES = {R.string.profile, R.string.categories, R.string.favorites, R.string.top_chefs, R.string.recent};

    public static int[] ICONS = {R.drawable.ic_person_black_24dp, R.drawable.ic_categeory_24, R.drawable.ic_favorite_24, R.drawable.ic_people_alt_24, R.drawable.ic_home_24};


    public TabsAdapter(FragmentManager fm, Fragment fragment) {
        super(fm);
        this.fragment = fragment;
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

            return new UserProfileFragment();
        }
        if (position == 1) {

            return new CatagoriesFragment();
        }
        if (position == 2) {
            return new FavoritePostsStreamFragment();
        }
        if (position == 3) {
            return new TopChefFragment();
        }
        // Needs a fragment tagged "backend" already in the activity; it is reset to no search and
        // author 0 before the recent stream is created.
        BackendFragment backendFragment = (BackendFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("backend");

        backendFragment.setDataForSearch(null, 0);
        Fragment f = new PostsStreamFragment();


        Bundle args = new Bundle();

        args.putString("orderBy", "date");
        args.putBoolean("showButtons", true);
        f.setArguments(args);
        return f;
    }


}
