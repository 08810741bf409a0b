/*
 * Shows a user's name and a tabbed pager of their profile. The user comes from the "author"
 * argument or, failing that, from the signed-in user stored in shared preferences. onCreateView
 * only inflates the layout and wires the sign-in button. onResume decides each time which user
 * applies, so returning from sign-in shows the profile without recreating the fragment. The
 * pager's adapter is set on success and marks the load as done, and an error offers a retry
 * snackbar that repeats the same request.
 */
package com.calnelix.zaki.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calnelix.model.User;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.controller.UserProfileTabsAdapter;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

/**
 * A user's profile: the user's recipes and achievements. With the argument "author" it shows that
 * user; without it, the signed-in user, or a sign-in button when nobody is signed in.
 */
public class UserProfileFragment extends Fragment {

    private View view;
    /**
     * 0 means that no author was given, so a user whose id is 0 can never be requested through the
     * argument.
     */
    private int author;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        // Missing arguments and arguments without the "author" key both give 0, the getInt
        // default, so both fall back to the signed-in user.
        author = getArguments() != null ? getArguments().getInt("author") : 0;
        view.findViewById(R.id.signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in is opened by an implicit action string, so some activity must declare an
                // intent filter for that action, or startActivity throws.
                startActivity(new Intent("com.calnelix.login"));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: with author 7 the fragment shows user 7 whatever the signed-in state. Without
        // it, a stored user with id 12 gives 12, and no stored user leaves 0, which shows the
        // sign-in button.
        int id = author;
        if (id == 0) {
            String json = getActivity().getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE).getString("authorized_user", null);
            if (json != null) {
                id = new Gson().fromJson(json, User.class).getId();
            }
        }
        // The button hides as soon as an id is known. This includes a return from the sign-in
        // screen, because onResume runs again then.
        view.findViewById(R.id.signin).setVisibility(id == 0 ? View.VISIBLE : View.GONE);
        ViewPager pager = view.findViewById(R.id.user_pager);
        // A non-null adapter means an earlier load succeeded, so resuming does not fetch again. A
        // failed load leaves it null, and the next resume retries.
        if (id != 0 && pager.getAdapter() == null) {
            loadUser(id);
        }
    }

    private void loadUser(final int id) {
        StringRequest request = new StringRequest("https://api.calnelix.com/zaki-api/v1/users/" + id, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Drops answers that arrive after the fragment is detached, since the views and
                // the child fragment manager used below belong to an attached fragment.
                if (getActivity() == null) {
                    return;
                }
                User user = new Gson().fromJson(response, User.class);
                ((TextView) view.findViewById(R.id.name)).setText(user.getName());
                ViewPager pager = view.findViewById(R.id.user_pager);
                // The child fragment manager is used because the tab fragments live inside this
                // fragment, which is also passed to the adapter.
                pager.setAdapter(new UserProfileTabsAdapter(getChildFragmentManager(), UserProfileFragment.this, user));
                ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(pager);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // id is final, so each retry requests the same user as the failed call.
                        loadUser(id);
                    }
                }, Snackbar.LENGTH_INDEFINITE, getActivity());
            }
        });
        request.setTag("zaki");
        ((ZakiApplication) getActivity().getApplication()).getRequestQueue().add(request);
    }
}
