/*
 * Shows the category list in a vertical RecyclerView whose adapter is built from the host activity
 * alone. The layout is inflated in onCreateView and wired in onActivityCreated once the view
 * exists. onStart records an analytics screen through ZakiApplication each time the fragment
 * starts.
 */
package com.calnelix.zaki.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.controller.CategoryAdapter;

public final class CatagoriesFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catagories, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        // Without an attached activity there is no application to track through, so the screen is
        // recorded only while attached.
        if(activity!=null){
            ((ZakiApplication)activity.getApplication()).createScreen("التصنيفات",activity);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout. The adapter below casts the host to AppCompatActivity, so
        // any other host throws.
        RecyclerView categories = (RecyclerView) getView().findViewById(R.id.categories);
        categories.setHasFixedSize(true);
        categories.setNestedScrollingEnabled(false);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getView().getContext());
        categories.setLayoutManager(mLayoutManager);
        // specify an adapter
        CategoryAdapter mAdapter = new CategoryAdapter((AppCompatActivity) getActivity());
        categories.setAdapter(mAdapter);
    }




    @Override
    public void onResume() {
        super.onResume();
    }
}
