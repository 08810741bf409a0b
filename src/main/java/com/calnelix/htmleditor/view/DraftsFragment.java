/*
 * Shows the list of saved drafts and a floating button that opens an empty NewRecipeFragment.
 * onCreateView only inflates the layout and keeps the list and the button in fields.
 * onActivityCreated, which runs after it, wires both to the host activity, so those fields must
 * already be set.
 */
package com.calnelix.htmleditor.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calnelix.htmleditor.R;
import com.calnelix.htmleditor.controller.DraftsAdapter;

public class DraftsFragment extends Fragment{
  private RecyclerView recyclerView;
  private FloatingActionButton fab;

  @Nullable
  @Override
  public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The view is inflated without attaching, because the fragment manager adds the returned root
    // to the container itself.
    View root = inflater.inflate(R.layout.fragment_drafts, container, false);
    recyclerView = root.findViewById(R.id.drafts);
    fab = root.findViewById(R.id.write_recipe);
    return root;
  }//end : onCreateView

  @Override
  public void onActivityCreated (@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    final FragmentActivity activity = getActivity();
    // With no activity nothing is wired, so the button does nothing and the list has no adapter.
    if(activity != null){
      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View v) {
          NewRecipeFragment nr = new NewRecipeFragment();
          FragmentTransaction ft = activity.getSupportFragmentManager()
            .beginTransaction();
          ft.replace(R.id.container, nr, "newRecipeFragment");
          // Putting the swap on the back stack lets Back return to this list.
          ft.addToBackStack(null);
          // commitAllowingStateLoss still runs the switch after the activity has saved its state,
          // but the switch can be lost if the activity is then recreated.
          ft.commitAllowingStateLoss();
        }//end : onClick
      });

      recyclerView.setNestedScrollingEnabled(false);
      recyclerView.setLayoutManager(new LinearLayoutManager(activity));
      recyclerView.setAdapter(new DraftsAdapter(activity));
    }//end : if
  }//end : onActivityCreated
}//end : DraftsFragment class
