/*
 * Edits one recipe, taken from a stored DraftPost's JSON or built empty, through a RecyclerView
 * adapter. The fragment listens to the recipe's property changes and keeps a changed flag that
 * onBackPressed reports. Save writes the recipe back into a DraftPost row and pops the back stack.
 * Publish first validates the fields, prunes empty entries, saves, and then opens
 * ReviewRecipeFragment with that draft. Image-picker results and permission answers are passed on
 * to the adapter, so they need onCreateView to have run.
 */
package com.calnelix.htmleditor.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.calnelix.htmleditor.R;
import com.calnelix.htmleditor.anim.DragAndDropItemTouchHelper;
import com.calnelix.htmleditor.controller.NewRecipeAdapter;
import com.calnelix.htmleditor.model.Gradient;
import com.calnelix.htmleditor.model.Recipe;
import com.calnelix.model.Category;
import com.calnelix.model.orm.DraftPost;
import com.calnelix.zaki.database.DatabaseHelper;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.calnelix.zaki.view.BackButtonReceiver;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class NewRecipeFragment extends Fragment implements BackButtonReceiver, PropertyChangeListener{
  /**
   * This is the database row that holds the recipe. For a new recipe it stays null until saveDraft
   * creates it.
   */
  private DraftPost draft;
  private Recipe recipe;
  /**
   * The adapter is created in onCreateView. onActivityResult and onRequestPermissionsResult call
   * it without a null check.
   */
  private NewRecipeAdapter adapter;
  /**
   * Set by propertyChange and never cleared in this class.
   */
  private boolean change;
  /**
   * The draft travels as a serializable argument, and onCreate decodes its JSON into the recipe
   * being edited.
   */
  public static NewRecipeFragment newInstance(DraftPost draftPost) {
    
    Bundle args = new Bundle();
    args.putSerializable("recipe", draftPost);
    NewRecipeFragment fragment = new NewRecipeFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public NewRecipeFragment() {
    // Required empty public constructor
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      draft = (DraftPost) getArguments().getSerializable("recipe");
      Gson gson = new Gson();
      // Gson rebuilds the recipe from the draft's stored JSON, so edits change this copy until
      // saveDraft writes it back.
      recipe = gson.fromJson(draft.getPostAsJSON(), Recipe.class);
      recipe.startObserveChanges(this);
    }//end : if
    // A saved instance state takes priority over the draft argument, keeping edits made before
    // recreation, also while this fragment waits on the back stack without a view.
    if (savedInstanceState != null) {
      recipe = (Recipe) savedInstanceState.getSerializable("recipe");
      draft = (DraftPost) savedInstanceState.getSerializable("draft");
    }//end : if
    // Without this, the options menu callbacks below are never called for this fragment.
    setHasOptionsMenu(true);
  }//end : onCreate

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_new_receipe, container, false);

    RecyclerView recyclerView = root.findViewById(R.id.recipe_items);

    recyclerView.setNestedScrollingEnabled(false);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    // A new recipe gets one Gradient with an empty description and one empty image entry, so the
    // adapter has a field to show for each list. Entries still empty are pruned at publish.
    if (recipe == null) {
      recipe = new Recipe();
      recipe.setName("");
      recipe.setSteps("");
      recipe.setGradients(new ArrayList<Gradient>());
      Gradient gradient = new Gradient();
      gradient.setDescription("");
      recipe.getGradients().add(gradient);
      recipe.setMoreImages(new ArrayList<String>());
      recipe.getMoreImages().add("");//add empty field
    }//end : if
    // Listening again on every view creation also covers a recipe restored from saved state, which
    // was serialized with this fragment detached.
    recipe.startObserveChanges(this);
    adapter = new NewRecipeAdapter(this,recipe);
    recyclerView.setAdapter(adapter);
    // Drag gestures on the list go to DragAndDropItemTouchHelper, which works on the same adapter.
    DragAndDropItemTouchHelper dragAndDropItemTouchHelper = new DragAndDropItemTouchHelper(adapter);
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragAndDropItemTouchHelper);
    itemTouchHelper.attachToRecyclerView(recyclerView);
    // Announces this screen on the bus with the app name as its title and no image.
    BusProvider.bus().post(new ScreenChangeEvent(null,getString(R.string.my_app_name),0,true));
    return root;
  }//end : onCreateView

  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState(outState);
    // Detaching the listener before serializing keeps the fragment out of the saved recipe; it
    // listens again right after, for the edits made when the screen comes back.
    recipe.stopObserveCahanges(this);
    outState.putSerializable("recipe", recipe);
    outState.putSerializable("draft", draft);
    recipe.startObserveChanges(this);
  }


  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.add_receipe, menu);
  }
  @Override
  public boolean onOptionsItemSelected (MenuItem item) {


    boolean valid = true;
    int id = item.getItemId();
    ArrayList<Integer> emptyIndexes = new ArrayList<>();
    ArrayList<Integer> emptyImageIndexes = new ArrayList<>();
    if (id == R.id.publish) {//validate then publish
      // Both scans run from the last index down, so each list of empty indexes is in descending
      // order. For example, descriptions [a, "", b, ""] give [3, 1].
      for(int i = recipe.getGradients().size()-1 ; i >=0 ; --i){
        Gradient gradient = recipe.getGradients().get(i);
        if(gradient.getDescription() == null || "".equals(gradient.getDescription())){
          emptyIndexes.add(i);
        }//end : if
      }//end : for
      for(int i = recipe.getMoreImages().size()-1 ; i >=0 ; --i){
        String imageURL = recipe.getMoreImages().get(i);
        if(imageURL == null || "".equals(imageURL)){
          emptyImageIndexes.add(i);
        }//end : if
      }//end : for

      StringBuilder message = new StringBuilder();
      //update message to be displayed
      if("".equals(recipe.getName())){
        message.append(getString(R.string.title_error)+"\n");
        valid = false;
      }//end : if
      if("".equals(recipe.getImageURL())){
        message.append(getString(R.string.image_error)+"\n");
        valid = false;
      }//end : if
      // The check fails when every Gradient is empty. With four entries and four empty indexes,
      // nothing is left to publish.
      if(recipe.getGradients() == null || recipe.getGradients().size() == emptyIndexes.size()){
        message.append(getString(R.string.gradients_error)+"\n");
        valid = false;
      }//end : if
      if(recipe.getCategory().equals(Category.DEFAULT)){
        message.append(getString(R.string.category_error)+"\n");
        valid = false;
      }//end : if
      if(recipe.getSteps() == null || recipe.getSteps().equals("")){
        message.append(getString(R.string.steps_error)+"\n");
        valid = false;
      }//end : if

      // Each failed check appended a trailing newline, and only the last one is dropped. With
      // title and steps missing, "T\nS\n" becomes "T\nS".
      if(!valid){//delete last '\n'
        message.deleteCharAt(message.length()-1);
      }//end : if

      Log.d("error",valid + " " +recipe.getGradients() + " "+ recipe.getName());
      if(valid){
        // Removing in descending order keeps the lower indexes valid: with [3, 1], dropping 3
        // first leaves index 1 where it was. Because the loop variable is an int, remove picks by
        // position, not by value.
        for (int i : emptyIndexes) {
          recipe.getGradients().remove(i);
        }//end : for

        for (int i : emptyImageIndexes) {
          recipe.getMoreImages().remove(i);
        }//end : for

      // The save runs after pruning, so the draft handed to ReviewRecipeFragment holds the cleaned
      // recipe.
      saveDraft();

      ReviewRecipeFragment rf = ReviewRecipeFragment.newInstance(draft);
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
          .beginTransaction();
        ft.replace(R.id.container, rf);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
      }else{//show error pop up
        try{
          Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
            message, Snackbar.LENGTH_LONG);

          View snackbarView = snackbar.getView();
          snackbarView.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17 on, the Snackbar is laid out right to left.
            snackbarView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
          }//end : if
          snackbar.show();
        }catch(NullPointerException e){
          if(getActivity() != null){
            HandleErrorsUtility.reportToAnalytics(getActivity(),e);
          }//end : if
        }//end : try catch
      }//end : if
    }else if(id == R.id.save){ // save then go back
      saveDraft();
      // Saving first and then popping returns to the entry below, which is the drafts list when
      // opened from DraftsFragment.
      getFragmentManager().popBackStack();
    }//end : if else if

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * Only RESULT_OK is handled, for any request code. Codes 3111 and 4222 pass the Intent to the
   * adapter's submitImagePicker and submitCameraImagePicker, and other codes go to the superclass.
   */
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 3111:
          adapter.submitImagePicker(data);
          break;
        case 4222:
          adapter.submitCameraImagePicker(data);
          break;
        default:
          super.onActivityResult(requestCode, resultCode, data);
          break;
      }//end : switch
    }//end : if
  }//end : onActivityResult

  @Override
  public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    Log.d("submitImagePicker", grantResults.toString());
    // Only codes 1 to 299 are handled, and the code modulo 100 goes to the adapter, so 105 and 205
    // both yield 5. An empty or denied result shows a permission error instead.
    if (requestCode > 0 && requestCode < 300) {
      if (grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        adapter.choosePictureReady(requestCode % 100);
      }else{
        FragmentActivity activity = getActivity();
        if(activity != null){
          HandleErrorsUtility.handleError(getString(R.string.permission_not_exist), Snackbar.LENGTH_LONG, activity);
        }//end : if
      }//end : if else
    }//end : if
  }//end : onRequestPermissionsResult

  @Override
  public boolean onBackPressed () {
    // Returns true while no recipe property has changed and false after any change.
    return !isChange();
  }//end : onBackPressed

  /**
   * The first save creates the DraftPost stamped with the current date. Every save overwrites its
   * JSON with the current recipe and creates or updates the row. With no activity, only the
   * in-memory draft is updated. A SQLException is reported and shown as a generic error.
   */
  private void saveDraft () {
    if(draft == null){
      draft = new DraftPost();
      draft.setAddedDate(new Date());
    }//end : if
    draft.setPostAsJSON(new Gson().toJson(recipe));
    Activity activity = getActivity();
    if(activity != null){
      try{
        DatabaseHelper.getDraftPostDao(activity).createOrUpdate(draft);
      }catch(SQLException e){
        //error saving draft
        HandleErrorsUtility.reportToAnalytics(activity,e);
        HandleErrorsUtility.handleError(activity.getString(R.string.generic_error), Snackbar.LENGTH_LONG, activity);
      }//end : try catch
    }//end : if
  }//end : saveDraft

  @Override
  public void propertyChange (PropertyChangeEvent evt) {
    Log.d("changeme", evt.getPropertyName() + " " + evt.getOldValue() + " " + evt.getNewValue());
    // Any property, whatever its values, marks the recipe as changed.
    change = true;
  }//end : propertyChange

  public boolean isChange () {
    return change;
  }
}//end : NewRecipeFragment class
