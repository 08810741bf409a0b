/*
 * Previews a stored draft before publishing. The DraftPost comes from the arguments or from saved
 * state. Its JSON is decoded into a Recipe, turned into HTML by RecipeHTMLUtil and loaded into a
 * WebView, while the title bar is updated over the bus. The menu either starts PublishService for
 * the draft or leaves the preview by popping the back stack.
 */
package com.calnelix.htmleditor.view;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.calnelix.htmleditor.R;
import com.calnelix.htmleditor.controller.PublishService;
import com.calnelix.htmleditor.model.Recipe;
import com.calnelix.htmleditor.util.RecipeHTMLUtil;
import com.calnelix.model.orm.DraftPost;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;

import java.io.File;

public class ReviewRecipeFragment extends Fragment{
  private DraftPost draftPost;
  /**
   * Only draftPost is saved in the state bundle, and recipe is decoded again from its JSON in each
   * onCreateView.
   */
  private Recipe recipe;

  public ReviewRecipeFragment () {
  }

  public static ReviewRecipeFragment newInstance (DraftPost recipe) {
    ReviewRecipeFragment fragment = new ReviewRecipeFragment();
    Bundle args = new Bundle();
    args.putSerializable("draftPost", recipe);
    fragment.setArguments(args);
    return fragment;
  }

  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      draftPost = (DraftPost) getArguments().getSerializable("draftPost");
    }//end : if
    setHasOptionsMenu(true);
  }//end : onCreate

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // When restoring, the saved draft replaces the one from the arguments.
    if (savedInstanceState != null) {
      draftPost = (DraftPost) savedInstanceState.getSerializable("draftPost");
    }//end : if
    Gson gson = new Gson();
    recipe = gson.fromJson(draftPost.getPostAsJSON(), Recipe.class);
    View root = inflater.inflate(R.layout.fragment_review_recipe, container, false);

    WebView myWebView = root.findViewById(R.id.webview);
    // If the recipe's image path names an existing local file, that path goes with the title and
    // 1. Otherwise no image and 0 are sent.
    if (new File(recipe.getImageURL()).exists()) {
      Log.d("image", " " + recipe.getImageURL());
      BusProvider.bus().post(new ScreenChangeEvent(recipe.getImageURL(), recipe.getName(), 1, true));
    } else {
      Log.d("image2", " " + recipe.getImageURL());
      BusProvider.bus().post(new ScreenChangeEvent(null, recipe.getName(), 0, true));
    }//end : if else
    WebSettings webSettings = myWebView.getSettings();
    webSettings.setDefaultTextEncodingName("utf-8");
    // JavaScript and file access are switched on so the generated page can run its scripts and
    // read local files by path.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowFileAccess(true);
    String html = RecipeHTMLUtil.getRecipeAsHTML(recipe, null, getActivity());
    Log.d("html", html);
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      myWebView.loadDataWithBaseURL("file:///", html, "text/html; charset=utf-8", "utf-8", null);
    } else {
      myWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }//end : if
    return root;
  }//end : onCreateView


  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.review_receipe, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    Log.d("test","create");
  }//end : onPrepareOptionsMenu

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    // Handle item selection
    int id = item.getItemId();
    if (id == R.id.publish) {
      PublishService.startPublishing(getContext(), draftPost);

      // popBackStack is asynchronous, so the item is disabled right away and cannot start a second
      // publish before the screen goes.
      item.setEnabled(false);
      // The second pop undoes a second back stack entry. Coming from NewRecipeFragment's publish,
      // that removes this preview and the editor.
      getFragmentManager().popBackStack();
      getFragmentManager().popBackStack();
    }//end : if
    else if(id == R.id.discard){
      // Discarding only leaves the preview, and the draft saved before it opened stays in the
      // database.
      getFragmentManager().popBackStack();
    }//end : if else
    // The superclass result is returned even when the item was handled above.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("draftPost", draftPost);
  }
}//end : ReviewRecipeFragment class
