/*
 * Builds the tab pager, gives each tab its label and icon, and reports every tab change on the bus
 * as a ScreenChangeEvent. MainActivity uses that event to show the tab's title and hide the header
 * image.
 */
package com.calnelix.zaki.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calnelix.zaki.R;
import com.calnelix.zaki.controller.TabsAdapter;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;
import com.google.android.material.tabs.TabLayout;

/**
 * The main screen: the five tabs of TabsAdapter, opening on the recent posts.
 */
public class MainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        final ViewPager pager = view.findViewById(R.id.pager);
        // The child fragment manager ties the tab fragments to this fragment, so they are saved
        // and restored along with it.
        pager.setAdapter(new TabsAdapter(getChildFragmentManager(), this));
        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        // Runs after setupWithViewPager has created the tabs. ICONS must not have more entries
        // than the adapter has pages, because getTabAt returns null past the last tab.
        for (int i = 0; i < TabsAdapter.ICONS.length; i++) {
            tabs.getTabAt(i).setIcon(TabsAdapter.ICONS[i]);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Push is false, so MainActivity replaces the last entry of its screen list
                // instead of adding one, and a tab swipe adds no Back step.
                BusProvider.bus().post(new ScreenChangeEvent(null, getString(TabsAdapter.TITLES[position]), 0, false));
            }
        });
        if (savedInstanceState == null) {
            // With five titles this selects index 4. The listener is already attached, so this
            // selection also posts the first title. The call is skipped on recreation so that the
            // pager restores the tab the user was on.
            pager.setCurrentItem(TabsAdapter.TITLES.length - 1, false);
        }
        return view;
    }
}
