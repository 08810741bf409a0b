/*
 * Reads the signed-in user, stored as JSON under "authorized_user", and the "jwt_token" from the
 * LOGGED_USER preferences. It then hands the user id and token to a NotificationAdapter inside an
 * endless list.
 */
package com.calnelix.zaki.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.calnelix.model.User;
import com.calnelix.zaki.R;
import com.calnelix.zaki.controller.NotificationAdapter;
import com.calnelix.zaki.endless.EndlessRecyclerView;
import com.google.gson.Gson;

/**
 * Comments that others left on the signed-in user's posts, newest first.
 */
public class NotificationsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the list itself, so the same view is cast, configured and returned.
        EndlessRecyclerView listView = (EndlessRecyclerView) inflater.inflate(R.layout.fragment_posts_stream, container, false);
        SharedPreferences preferences = getActivity().getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
        // Expects a user to be saved beside the token; MainActivity offers this screen only when
        // the stored token is not empty.
        User user = new Gson().fromJson(preferences.getString("authorized_user", null), User.class);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Passes an empty string when no token is stored.
        listView.setEndlessAdapter(new NotificationAdapter(this, user.getId(), preferences.getString("jwt_token", "")));
        return listView;
    }
}
