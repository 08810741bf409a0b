/*
 * RecyclerView adapter that fetches the category list over HTTP when constructed and shows each
 * category's name and image. loadData queues a Volley string request on the application's shared
 * queue. categoriesListener parses the response into Category objects, appends them and refreshes
 * the list, while parse failures and network errors both show an indefinite snackbar whose action
 * calls loadData again. Tapping a category tells the backend fragment which category is selected,
 * swaps in a posts stream for it, posts a screen change on the bus and logs the tap to both
 * analytics services.
 */
package com.calnelix.zaki.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.calnelix.model.Category;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.calnelix.zaki.view.BackendFragment;
import com.calnelix.zaki.view.PostsStreamFragment;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryItemHolder> {

    /**
     * Starts empty and only grows: each successful response appends its categories without
     * clearing, so loading twice would list every category twice.
     */
    ArrayList<Category> categories = new ArrayList<>();
    private AppCompatActivity activity;

    public CategoryAdapter(AppCompatActivity activity) {
        super();
        this.activity = activity;
        loadData(0, Integer.MAX_VALUE);
    }

    public void loadData(int number, int limit) {
        final SharedPreferences userSharedPreferences = activity.getSharedPreferences("user_data",
                Context.MODE_PRIVATE);
        String savedCategory = userSharedPreferences.getString("categories", null);
        if (savedCategory != null && !savedCategory.equals("")) {
            Type listType = new TypeToken<ArrayList<Category>>() {
            }.getType();
        }
        String categoriesUrl = "http://api.reader-app.example/app-api/catagories";
        StringRequest request = new StringRequest(categoriesUrl,
                categoriesListener, errorListener);
        // The first timeout is 2500 ms, with up to 10 retries and a backoff multiplier of 1, which
        // doubles the timeout on each retry: 2500, 5000, 10000 ms and so on.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 10, 1f));
        // The tag lets requests tagged zaki be cancelled together through the queue's cancelAll.
        request.setTag("zaki");
        ((ZakiApplication) this.activity.getApplication()).getRequestQueue().add(
                request);

    }

    Response.Listener<String> categoriesListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            try {
                // The anonymous GenericArrayType whose component is Category tells Gson to read
                // the body as a JSON array into a Category[]; a body that does not fit, such as
                // one that is not an array, throws JsonSyntaxException instead.
                Category[] cats = new Gson().fromJson(response,
                        new GenericArrayType() {

                            @Override
                            public Type getGenericComponentType() {
                                return Category.class;
                            }
                        });
                Collections.addAll(categories, cats);
                notifyDataSetChanged();
            } catch (JsonSyntaxException jse) {
                // The raw response text is reported, then a no-internet snackbar with a retry
                // action is shown.
                HandleErrorsUtility.reportToAnalytics(activity, response);
                HandleErrorsUtility.handleError(activity.getResources().getString(R.string.no_internet), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The retry runs a fresh request through the same listeners; the arguments
                        // do not change which URL is fetched.
                        loadData(1, 25);

                    }
                }, Snackbar.LENGTH_INDEFINITE, activity);

            }
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley calls this once all retries have failed; the snackbar stays until dismissed,
            // and its action starts the request again.
            HandleErrorsUtility.handleError(error, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadData(1, 25);

                }
            }, Snackbar.LENGTH_INDEFINITE, activity);

        }
    };

    @Override
    public CategoryItemHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.post_list_item, parent, false);
        return new CategoryItemHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryItemHolder holder,
                                 int position) {
        final Category category = categories.get(position);
        holder.title.setText(category.getName());
        try {
            String urlString = category.getImage();
            // Encodes only the file name, as BadgeAdapter does. A category without an image
            // loads none, so Picasso shows the placeholder.
            if (urlString != null)
                urlString = urlString.substring(0, urlString.lastIndexOf("/") + 1)
                        + URLEncoder.encode(urlString.substring(urlString.lastIndexOf("/") + 1), "utf-8");
            // Unlike BadgeAdapter, spaces stay encoded as plus signs, so "a b.png" becomes
            // "a+b.png". fit waits until the view is measured and scales the image to its size,
            // keeping the whole image inside it.
            Picasso.get().load(urlString)
                    .placeholder(R.drawable.place_holder).error(android.R.drawable.ic_dialog_alert).fit().centerInside().into(holder.imageView);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        holder.mainView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The activity must already hold a fragment tagged backend; without one the lookup
                // returns null and setDataForSearch throws.
                BackendFragment backendFragment = (BackendFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("backend");
                backendFragment.setDataForSearch(category, 0);

                FragmentTransaction ft = activity.getSupportFragmentManager()
                        .beginTransaction();
                Fragment fr = new PostsStreamFragment();
                Bundle b = new Bundle();
                b.putString("orderBy", "date");

                b.putSerializable("category", category);
                fr.setArguments(b);
                // Replacing the container under the tag main and adding to the back stack lets
                // Back return to the category list; commitAllowingStateLoss allows the commit even
                // after the activity saved its state, at the risk of losing it on restore.
                ft.replace(R.id.container, fr, "main");
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
                BusProvider.bus().post(
                        new ScreenChangeEvent(null, category.getName(), 0,
                                true));
                ((ZakiApplication) activity.getApplication()).createEvent("openCategory", "category",
                        "click", "openCategory");

                // Firebase receives a standard select-content event naming the category by ID and
                // name, with content type category.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(category.getID()));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, category.getName());
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "category");
                ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static final class CategoryItemHolder extends
            RecyclerView.ViewHolder {
        TextView title;
        View mainView;
        ImageView imageView;

        /**
         * Bold, centered text and center-crop scaling are applied once when the holder is created,
         * not on each bind.
         */
        public CategoryItemHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            title.setTypeface(null, Typeface.BOLD);
            title.setGravity(Gravity.CENTER_HORIZONTAL
                    | Gravity.CENTER_VERTICAL);
            mainView = v;

            imageView = (ImageView) v.findViewById(R.id.image);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }
    }
}
