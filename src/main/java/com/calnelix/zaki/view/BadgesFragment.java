/*
 * Lists a user's badges in a vertical RecyclerView, or shows an empty-state view when the user has
 * none. The User comes as a serializable "user" argument read in onCreate. onStart records an
 * analytics screen named after the user's id.
 */
package com.calnelix.zaki.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelix.model.User;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.controller.BadgeAdapter;

public class BadgesFragment extends Fragment {


    private User user;
    private RecyclerView badges;
    private View empty;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without this argument user stays null, and onStart and onCreateView then throw
            // NullPointerException.
            user=(User)getArguments().getSerializable("user");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        // A detached fragment has no activity, so the screen is tracked only while attached.
        // Example: a user with id 42 is tracked as the screen "Badges 42".
        if(activity!=null){
            ((ZakiApplication)activity.getApplication()).createScreen("Badges "+user.getId(),activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_badges, container, false);

        badges= (RecyclerView) view.findViewById(R.id.badges);
        badges.setHasFixedSize(true);

        badges.setNestedScrollingEnabled(false);
        empty=view.findViewById(R.id.empty);


        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        badges.setLayoutManager(layoutManager);

        // A null badge list and an empty one are treated alike, and only one of the two views is
        // visible at a time.
        if (user.getBadges() == null || user.getBadges().size() == 0) {
            empty.setVisibility(View.VISIBLE);
            badges.setVisibility(View.GONE);
        } else {
            // The cast requires the host to be an AppCompatActivity.
            BadgeAdapter adapter = new BadgeAdapter((AppCompatActivity) getActivity(), user.getBadges());
            badges.setAdapter(adapter);
            empty.setVisibility(View.GONE);
            badges.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
