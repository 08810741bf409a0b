/*
 * Fetches the top-chefs list from the API and shows it in a RecyclerView that is the fragment's
 * whole view. onCreateView builds the list and starts the first load. A successful answer sets the
 * adapter, so a null adapter marks a list that has not loaded yet, and setUserVisibleHint uses
 * that to retry when the tab is shown. Failures show a retry snackbar only while the tab is
 * visible, and its action calls loadData again.
 */
package com.calnelix.zaki.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calnelix.model.UserPoints;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.controller.TopChefsAdapter;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

/**
 * Lists the users with the most points, from the app's own API.
 */
public class TopChefFragment extends Fragment {

    /**
     * The inflated layout root itself. It is null until onCreateView runs, which is why the
     * visibility hook checks it before use.
     */
    private RecyclerView chefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is cast straight to RecyclerView, so fragment_top_chefs must have a
        // RecyclerView as its root element.
        chefs = (RecyclerView) inflater.inflate(R.layout.fragment_top_chefs, container, false);
        chefs.setLayoutManager(new LinearLayoutManager(getContext()));
        loadData();
        return chefs;
    }

    /**
     * A tab that failed while off screen tries again when it is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && chefs != null && chefs.getAdapter() == null) {
            loadData();
        }
    }

    private void loadData() {
        // The response body is parsed by Gson as a JSON array of UserPoints and handed to the
        // adapter in that order.
        StringRequest request = new StringRequest("https://api.calnelix.com/zaki-api/v1/top-chefs", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The answer can arrive after the fragment has left its activity. getActivity() is
                // then null and the result is dropped, which leaves the adapter null so a later
                // showing of the tab loads again.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    chefs.setAdapter(new TopChefsAdapter((AppCompatActivity) activity, new Gson().fromJson(response, UserPoints[].class)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Off screen, the one snackbar is left to the tab that the user sees.
                if (!getUserVisibleHint()) {
                    return;
                }
                HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData();
                    }
                }, Snackbar.LENGTH_INDEFINITE, getActivity());
            }
        });
        // The tag groups this request with the app's other requests on the shared Volley queue, so
        // they can be cancelled together by tag.
        request.setTag("zaki");
        ((ZakiApplication) getActivity().getApplication()).getRequestQueue().add(request);
    }
}
