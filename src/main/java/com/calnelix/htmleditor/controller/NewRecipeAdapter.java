/*
 * Drives a RecyclerView form for editing one Recipe: a title, a main picture, a list of gradient
 * rows, a category spinner, a steps field and a list of extra pictures, with each row writing its
 * edits straight into the shared Recipe. getItemViewType and getItemCount lay the rows out from
 * the current gradient and extra-image counts, and click, text and drag handlers turn adapter
 * positions back into list indices using the same offsets. On construction a Volley request
 * fetches the categories; that response, or a copy cached in SharedPreferences when the request
 * fails, fills the spinner once both the list and the bound spinner exist. Picking a picture goes
 * from a click handler to requestWritePermission to choosePictureReady, which launches the gallery
 * or camera picker and records the target slot. Result intents come back through submitImagePicker
 * or submitCameraImagePicker, whose callback stores the path and refreshes that row.
 */
package com.calnelix.htmleditor.controller;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.squareup.picasso.Picasso;
import com.calnelix.htmleditor.R;
import com.calnelix.htmleditor.model.Gradient;
import com.calnelix.htmleditor.model.Recipe;
import com.calnelix.model.Category;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.util.HandleErrorsUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.helper.StringUtil;

public class NewRecipeAdapter extends RecyclerView.Adapter {
    private ImagePicker imagePicker;
    private CameraImagePicker cameraImagePicker;
    /**
     * Target slot for the next chosen image: 0 means the main recipe picture, and k of 1 or more
     * means extra image index k-1. choosePictureReady sets it and the picker callbacks read it.
     */
    private int requestCode;
    /**
     * Spinner of the type row, captured when that row is bound; stays null until then, and
     * initializeRecipeType needs it.
     */
    private Spinner spinner;
    /**
     * Null until a categories response or cached copy is parsed; index 0 is always
     * Category.DEFAULT.
     */
    private ArrayList<Category> newCategories;
    private FragmentActivity activity;
    private Recipe recipe;
    private final Fragment fragment;

    public NewRecipeAdapter(Fragment fragment, Recipe recipe) {
        this.activity = fragment.getActivity();
        this.fragment=fragment;
        this.recipe = recipe;

        // The categories request starts as soon as the adapter exists, so the spinner may be bound
        // before or after the list arrives.
        doRequest();
    }


    /**
     * Builds the category list as DEFAULT followed by the parsed JSON array. A malformed response
     * makes Gson throw JsonSyntaxException before newCategories is filled. If the spinner row is
     * already bound it is filled now; otherwise binding the type row does it later.
     */
    private void initializeCategories(String response) {
        Gson gson = new Gson();
        newCategories = new ArrayList<Category>();
        newCategories.add(Category.DEFAULT);

        Collections.addAll(newCategories, gson.fromJson(response, Category[].class));
        Log.d("cat", newCategories.toString());
        if (spinner != null)
            initializeRecipeType();
    }


    private void doRequest() {
        Request<String> stringRequest = new StringRequest("http://api.recipes.example/recipes-api/catagories", categoriesListener, errorListener);
        // 2500 ms initial timeout, up to 10 retries, backoff multiplier 1, so each retry keeps the
        // same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 10, 1));
        // The tag lets the request queue cancel this request by that tag.
        stringRequest.setTag("zaki");
        ((ZakiApplication) activity.getApplication()).getRequestQueue().add(stringRequest);
    }

    /**
     * Gradient rows start at adapter position 3, so position p maps to gradient p-3; for example,
     * position 4 returns gradient 1. Any other position, including title, header and image rows,
     * returns null.
     */
    public Gradient getItem(int position) {
        if (position >= 3 && (position - 3) < recipe.getGradients().size())
            return recipe.getGradients().get(position - 3);
        else
            return null;
    }

    Response.Listener<String> categoriesListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            try {
                // Parsing runs before the response is cached, so a response that fails to parse
                // throws here and never overwrites a good cached copy.
                NewRecipeAdapter.this.initializeCategories(response);
                SharedPreferences sharedPref;
                sharedPref = activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("categories", response);
                editor.apply();
            } catch (JsonSyntaxException ex) {
                // An unparseable response is reported and treated as a connectivity problem, with
                // an indefinite snackbar whose action retries the request.
                try {
                    HandleErrorsUtility.reportToAnalytics(activity, response);
                    HandleErrorsUtility.handleError(activity.getResources().getString(R.string.no_internet),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doRequest();
                                }
                            },
                            Snackbar.LENGTH_INDEFINITE,
                            activity);
                } catch (NullPointerException e) {
                    if (activity != null)
                        HandleErrorsUtility.reportToAnalytics(activity, e);
                }
            }
        }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // When the request fails, the last response that parsed successfully is loaded from
            // preferences so the spinner can still be filled. The error snackbar is shown either
            // way.
            SharedPreferences sharedPref = activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
            String json = sharedPref.getString("categories", null);
            if (json != null) {
                initializeCategories(json);
            }
            HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doRequest();
                }
            }, Snackbar.LENGTH_INDEFINITE, activity);
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type numbers match those returned by getItemViewType; any other value cannot come
        // from this adapter and throws.
        if (viewType == 1)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.recipe_title, parent, false);
            return new TitleItemHolder(view);
        } else if (viewType == 2)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.gradients, parent, false);
            return new GradientsTitleItemHolder(view);
        } else if (viewType == 4)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.add_gredient, parent, false);
            return new AddGradientItemHolder(view);
        } else if (viewType == 3)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.gredient, parent, false);
            return new GradientItemHolder(view);
        } else if (viewType == 5)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.content, parent, false);
            return new ContentItemHolder(view);
        } else if (viewType == 6)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.recipe_type, parent, false);
            return new TypeItemHolder(view);
        } else if (viewType == 7)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.recipe_picture, parent, false);
            return new PictureItemHolder(view);
        } else if (viewType == 8)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.more_recipe_pictures, parent, false);
            return new MorePictureItemHolder(view);
        } else if (viewType == 9)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.add_more_images, parent, false);
            return new AddMoreImagesItemHolder(view);
        } else
            throw new RuntimeException("impossible");
    }




    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Each EditText row follows the same pattern: remove the watcher stored in the view's tag,
        // set the text from the model, then attach a new watcher and store it in the tag. Removing
        // first stops setText, and edits made after recycling, from writing into the recipe
        // through a watcher from an earlier bind.
        if (getItemViewType(position) == 1) {
            TitleItemHolder titleItemHolder = (TitleItemHolder) holder;
            final EditText controller = titleItemHolder.title;
            TextWatcher listener = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable != null) {
                        recipe.setName(editable.toString());
                    }
                }
            };
            controller.removeTextChangedListener((TextWatcher) controller.getTag());
            titleItemHolder.title.setText(recipe.getName());

            controller.addTextChangedListener(listener);

            controller.setTag(listener);
        } else if (getItemViewType(position) == 2) {


        } else if (getItemViewType(position) == 3) {
            final Gradient item = getItem(position);
            final GradientItemHolder itemHolder = (GradientItemHolder) holder;

            // The index is read from the holder when clicked, not from the bind position, because
            // rows shift after earlier inserts, removals and moves. Clearing hasPrevious makes the
            // recycled holder take focus again on its next bind.
            itemHolder.removeGradient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recipe.removeGradient(holder.getAdapterPosition() - 3);
                    notifyItemRemoved(holder.getAdapterPosition());
                    itemHolder.hasPrevious = false;
                }
            });
            final EditText gradientcontroller = itemHolder.gradient;
            TextWatcher listener = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable != null) {
                        // The gradient index comes from the holder's current position at each
                        // keystroke, so the text lands on the right gradient after rows move.
                        recipe.setGradient(holder.getAdapterPosition() - 3, editable.toString());
                    }
                }
            };
            // Only the first bind of a holder requests focus, so rebinding an existing row does
            // not pull focus back to it.
            if (!itemHolder.hasPrevious) {
                itemHolder.hasPrevious = true;
                gradientcontroller.requestFocus();
            }
            gradientcontroller.removeTextChangedListener((TextWatcher) gradientcontroller.getTag());
            itemHolder.gradient.setText(item.getDescription());

            gradientcontroller.addTextChangedListener(listener);
            gradientcontroller.setTag(listener);

        } else if (getItemViewType(position) == 4) {
            AddGradientItemHolder addGradientItemHolder = (AddGradientItemHolder) holder;
            addGradientItemHolder.addGradientButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recipe.addGradient(new Gradient());
                    // The new gradient sits at position g+2 after the add (3 + old g).
                    notifyItemInserted(recipe.getGradients().size() + 2);
                }
            });

        } else if (getItemViewType(position) == 6) {
            TypeItemHolder typeItemHolder = (TypeItemHolder) holder;
            // Keeps the bound spinner so a categories response that arrives later can fill it.
            spinner = typeItemHolder.spinnertype;
            if (newCategories != null)
                initializeRecipeType();

        } else if (getItemViewType(position) == 5) {
            final ContentItemHolder itemHolder = (ContentItemHolder) holder;
            final EditText controller = itemHolder.content;
            TextWatcher listener = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable != null) {
                        recipe.setSteps(editable.toString());
                    }
                }
            };
            controller.removeTextChangedListener((TextWatcher) controller.getTag());
            itemHolder.content.setText(recipe.getSteps());
            controller.addTextChangedListener(listener);
            controller.setTag(listener);

        } else if (getItemViewType(position) == 7) {
            PictureItemHolder pictureItemHolder = (PictureItemHolder) holder;
            // The gallery and camera buttons each set up their own picker and clear the other, so
            // choosePictureReady launches the one just chosen. Slot 0 targets the main picture.
            pictureItemHolder.studio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createImagePicker();
                    cameraImagePicker = null;
                    requestWritePermission(0);
                }
            });
            pictureItemHolder.camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createCameraImagePicker();
                    imagePicker = null;
                    requestWritePermission(0);
                }
            });
            // The stored value is a local file path, loaded through a file URI as a 100x100
            // thumbnail; a blank path shows the placeholder icon.
            if (!StringUtil.isBlank(recipe.getImageURL())) {
                Picasso.get().load("file:///" + recipe.getImageURL())
                        .resize(100, 100)
                        .into(pictureItemHolder.added_image);
            } else {
                pictureItemHolder.added_image
                        .setImageResource(R.drawable.ic_image_black_24dp);
            }

        } else if (getItemViewType(position) == 8) {
            final MorePictureItemHolder itemHolder = (MorePictureItemHolder) holder;
            itemHolder.removeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Extra images start after the title, picture, header, g gradient rows,
                    // add-gradient, type and content rows, so image index = position - g - 6. For
                    // example, with g=2, position 8 is image 0.
                    recipe.removeImage(itemHolder.getAdapterPosition() - recipe.getGradients().size() - 6);
                    notifyItemRemoved(itemHolder.getAdapterPosition());
                }
            });


            itemHolder.studio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createImagePicker();
                    cameraImagePicker = null;
                    // Slot numbers for extra images are the image index plus 1, so slot 0 stays
                    // free for the main picture. With g=2, the row at position 8 asks for slot 1.
                    requestWritePermission((itemHolder.getAdapterPosition() - recipe.getGradients().size() - 6) + 1);
                }
            });
            itemHolder.camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createCameraImagePicker();
                    imagePicker = null;
                    requestWritePermission((itemHolder.getAdapterPosition() - recipe.getGradients().size() - 6) + 1);
                }
            });
            // A blank entry, as added by the add-image row, shows the placeholder until a picture
            // is chosen.
            String s = recipe.getMoreImages().get(itemHolder.getAdapterPosition() - recipe.getGradients().size() - 6);
            if (!StringUtil.isBlank(s)) {
                Picasso.get().load("file:///" + s)
                        .resize(100, 100)
                        .into(itemHolder.added_image);
            } else {
                itemHolder.added_image
                        .setImageResource(R.drawable.ic_image_black_24dp);
            }

        } else if (getItemViewType(position) == 9)
        {
            AddMoreImagesItemHolder addmoreImagesItemHolder = (AddMoreImagesItemHolder) holder;
            addmoreImagesItemHolder.addImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recipe.addImage("");
                    // The new image sits just above the add-image row, which stays last.
                    notifyItemInserted(NewRecipeAdapter.this.getItemCount() - 2);
                }
            });

        }
    }

    /**
     * Creates a camera picker bound to the fragment. Its callback takes the first chosen image and
     * stores its path in the slot given by requestCode, then refreshes that row: position 1 for
     * the main picture, or 6 + g + (slot - 1) for an extra image.
     */
    private void createCameraImagePicker() {
        cameraImagePicker = new CameraImagePicker(fragment);
        cameraImagePicker.setImagePickerCallback(new ImagePickerCallback() {


            @Override
            public void onImagesChosen(List<ChosenImage> list) {
                if (requestCode == 0) {
                    recipe.setImageURL(list.get(0).getOriginalPath());
                    notifyItemChanged(1);
                } else {
                    recipe.setImage(requestCode - 1, list.get(0).getOriginalPath());
                    // With g=2 and slot 1, image 0 is set and position 6+2+0=8 is refreshed.
                    notifyItemChanged(6 + recipe.getGradients().size() + requestCode - 1);

                }
                try {
                    // fragment.getActivity() is null when the fragment is detached; the resulting
                    // NullPointerException is reported and no snackbar is shown.
                    Snackbar snackbar = Snackbar.make(fragment.getActivity().findViewById(android.R.id.content)
                            , R.string.image_added, Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(fragment.getActivity().getResources().getColor(R.color.colorPrimary));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // The snackbar layout is forced right-to-left on API 17 and above, where
                        // layout direction exists.
                        snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                    snackbar.show();
                } catch (NullPointerException e) {
                    HandleErrorsUtility.reportToAnalytics(activity, e);
                }

            }

            @Override
            public void onError(String s) {
                Snackbar snackbar = Snackbar.make(fragment.getActivity().findViewById(android.R.id.content)
                        , R.string.image_added_failed, Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }
                snackbar.show();
                // The picker's error text is sent to analytics after the failure snackbar is
                // shown.
                HandleErrorsUtility.reportToAnalytics(activity, s);
            }

        });
    }

    /**
     * Gallery counterpart of createCameraImagePicker, with the same slot handling and row refresh
     * in its callback.
     */
    private void createImagePicker() {
        imagePicker = new ImagePicker(fragment);
        imagePicker.setImagePickerCallback(new ImagePickerCallback() {


            @Override
            public void onImagesChosen(List<ChosenImage> list) {
                if (requestCode == 0) {
                    recipe.setImageURL(list.get(0).getOriginalPath());
                    notifyItemChanged(1);
                } else {
                    recipe.setImage(requestCode - 1, list.get(0).getOriginalPath());
                    notifyItemChanged(6 + recipe.getGradients().size() + requestCode - 1);

                }
                try {
                    Snackbar snackbar = Snackbar.make(fragment.getActivity().findViewById(android.R.id.content)
                            , R.string.image_added, Snackbar.LENGTH_SHORT);
                    snackbar.getView().setBackgroundColor(fragment.getActivity().getResources().getColor(R.color.colorPrimary));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                    snackbar.show();
                } catch (NullPointerException e) {
                    if (activity != null)
                        HandleErrorsUtility.reportToAnalytics(activity, e);
                }

            }

            @Override
            public void onError(String s) {
                Snackbar snackbar = Snackbar.make(fragment.getActivity().findViewById(android.R.id.content)
                        , R.string.image_added_failed, Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }
                snackbar.show();
                HandleErrorsUtility.reportToAnalytics(activity, s);
            }

        });
    }

    /**
     * The request code sent for permissions is 100 + slot, so the slot can be recovered from the
     * result code. When READ_EXTERNAL_STORAGE is already granted, the picker launches at once;
     * slot % 100 equals the slot for every slot below 100.
     */
    private void requestWritePermission(int requestCode) {

        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission request codes carry the image slot offset by 100
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                fragment.requestPermissions(permissions, 100 + requestCode);
            } else {
                fragment.requestPermissions(permissions, 100 + requestCode);
            }
        } else {
            choosePictureReady(requestCode % 100);

            Log.d("requestCode", (requestCode % 100) + "");
        }


    }

    /**
     * Rows in order: 0 title, 1 picture, 2 gradients header, g gradient rows, add-gradient, type,
     * content, m extra images, add-image. For example, with g=2 and m=1: positions 3-4 are
     * gradients, 5 add-gradient, 6 type, 7 content, 8 an extra image, 9 add-image.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) return 1; // TITLE
        else if (position == 1) return 7; // PICTURE
        else if (position == 2) return 2; //GRADIENTS
        else if (position - 3 < recipe.getGradients().size()) return 3;//GRADIENTS ITEM
        else if (position - 3 == recipe.getGradients().size()) return 4;//ADD GRADIENTS ITEM
        else if (position - 4 == recipe.getGradients().size()) return 6;// TYPE
        else if (position - 5 == recipe.getGradients().size()) return 5;// CONTENT
        else if (position - 6 - recipe.getGradients().size() < recipe.getMoreImages().size()) return 8;//MORE PHOTOS ITEM
        else return 9;// ADD MORE PHOTOS
    }

    @Override
    public int getItemCount() {
        // Seven fixed rows plus one per gradient and one per extra image; with g=2 and m=1 that is
        // 10.
        return 7 + recipe.getGradients().size() + recipe.getMoreImages().size();
    }

    /**
     * If the picker was lost, for example after the adapter was recreated, a new one is created so
     * the result intent still reaches a callback. That callback uses whatever requestCode
     * currently holds.
     */
    public void submitImagePicker(Intent intent) {
        if (imagePicker != null) {
            Log.d("submitImagePicker", intent.toString());
        } else {
            createImagePicker();
        }
        imagePicker.submit(intent);
    }

    public void submitCameraImagePicker(Intent intent) {
        if (cameraImagePicker == null) {
            createCameraImagePicker();
        }
        cameraImagePicker.submit(intent);
    }

    /**
     * Launches whichever picker the last click left non-null, checking the gallery picker first,
     * and records the slot the callback will fill. If neither picker exists, only the slot is
     * stored.
     */
    public void choosePictureReady(int requestCode) {
        if (imagePicker != null) {
            Log.d("submitImagePicker", "permission");
            imagePicker.pickImage();
        } else {
            if (cameraImagePicker != null) {
                Log.d("submitImagePicker", "permission");
                cameraImagePicker.pickImage();
            }

        }
        this.requestCode = requestCode;
    }

    /**
     * Fills the spinner from newCategories and selects the recipe's current category by its index
     * in that list. Any later selection is written back into the recipe, and clearing the
     * selection sets the category to null.
     */
    private void initializeRecipeType() {

        ArrayAdapter adapter = new ArrayAdapter<Category>(activity,
                android.R.layout.simple_spinner_item,
                newCategories) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        @NonNull ViewGroup parent) {

                // Newly created dropdown rows use the R.layout.type layout; super then fills in
                // the category text.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    convertView = inflater.inflate(R.layout.type, parent, false);
                }
                return super.getDropDownView(position, convertView, parent);
            }

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The closed spinner shows its text in the theme's primary text color.
                TextView tvSpinner = (TextView) super.getView(position, convertView, parent);
                tvSpinner.setTextColor(activity.getResources().getColor(R.color.textColorPrimary));
                return tvSpinner;
            }
        };
        spinner.setAdapter(adapter);
        spinner.setSelection(newCategories.indexOf(recipe.getCategory()));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                recipe.setCategory(newCategories.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                recipe.setCategory(null);
            }
        });
    }

    /**
     * Drags are accepted only between two gradient rows or two extra-image rows. The swap uses
     * list indices (position - 3 for gradients, position - g - 6 for images), and the move is
     * reported back to the RecyclerView.
     */
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        if (viewHolder.getItemViewType() == 3 && target.getItemViewType() == 3) {
            int fromPosition = target.getAdapterPosition();
            int toPosition = viewHolder.getAdapterPosition();
            recipe.swapGradients(fromPosition - 3, toPosition - 3);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }else if (viewHolder.getItemViewType() == 8 && target.getItemViewType() == 8) {
            int fromPosition = target.getAdapterPosition();
            int toPosition = viewHolder.getAdapterPosition();
            recipe.swapImages(fromPosition - recipe.getGradients().size() - 6, toPosition - recipe.getGradients().size() - 6);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    /**
     * Removes the recipe entry and the row for the swiped holder. getMovementFlags grants no swipe
     * directions.
     */
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        recipe.removeGradient(viewHolder.getAdapterPosition());
        notifyItemRemoved(viewHolder.getAdapterPosition());
    }

    /**
     * Gradient and extra-image rows may be dragged up or down; every other row is fixed, and no
     * row gets swipe flags.
     */
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, ItemTouchHelper.Callback callback) {
        return ItemTouchHelper.Callback.makeMovementFlags(viewHolder.getItemViewType() == 3 || viewHolder.getItemViewType() == 8 ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
    }

    /**
     * Holds the recipe name field at position 0.
     */
    class TitleItemHolder extends RecyclerView.ViewHolder {
        private EditText title;

        public TitleItemHolder(View v) {
            super(v);
            title = (EditText) v.findViewById(R.id.title);
        }
    }
    /**
     * Holds the camera and gallery buttons and the thumbnail for the main recipe picture.
     */
    class PictureItemHolder extends RecyclerView.ViewHolder {
        private final Button camera;
        private final Button studio;
        private final ImageView added_image;

        public PictureItemHolder(View v) {
            super(v);
            camera = (Button) v.findViewById(R.id.camera);
            studio = (Button) v.findViewById(R.id.studio);
            added_image = (ImageView) v.findViewById(R.id.added_image);
        }
    }
    /**
     * Holds one extra picture row with pick buttons, a thumbnail and a remove button.
     */
    class MorePictureItemHolder extends RecyclerView.ViewHolder {
        private final Button camera;
        private final Button studio;
        private  final ImageButton removeImage;
        private final ImageView added_image;

        public MorePictureItemHolder(View v) {
            super(v);
            camera = (Button) v.findViewById(R.id.camera);
            studio = (Button) v.findViewById(R.id.studio);
            removeImage = (ImageButton) v.findViewById(R.id.remove_gradient);
            added_image = (ImageView) v.findViewById(R.id.added_image);
        }
    }

    class GradientsTitleItemHolder extends RecyclerView.ViewHolder {
        public GradientsTitleItemHolder(View v) {
            super(v);
        }
    }

    /**
     * hasPrevious starts false, so a holder's first bind requests focus on its field; the remove
     * click resets it.
     */
    class GradientItemHolder extends RecyclerView.ViewHolder {
        ImageButton removeGradient;
        EditText gradient;
        boolean hasPrevious;

        public GradientItemHolder(View v) {
            super(v);
            removeGradient = (ImageButton) v.findViewById(R.id.remove_gradient);
            gradient = (EditText) v.findViewById(R.id.gradient);
        }
    }

    class AddGradientItemHolder extends RecyclerView.ViewHolder {
        private final TextView addGradientButton;

        public AddGradientItemHolder(View v) {
            super(v);
            addGradientButton = (TextView) v.findViewById(R.id.add_gradient);
        }
    }

    class AddMoreImagesItemHolder extends RecyclerView.ViewHolder {
        private final TextView addImageButton;

        public AddMoreImagesItemHolder(View v) {
            super(v);
            addImageButton = (TextView) v.findViewById(R.id.add_image);
        }
    }

    /**
     * Holds the category spinner that initializeRecipeType fills.
     */
    class TypeItemHolder extends RecyclerView.ViewHolder {
        private final Spinner spinnertype;


        public TypeItemHolder(View v) {
            super(v);
            spinnertype = (Spinner) v.findViewById(R.id.type);
        }
    }

    class ContentItemHolder extends RecyclerView.ViewHolder {
        private EditText content;

        public ContentItemHolder(View v) {
            super(v);
            content = (EditText) v.findViewById(R.id.content);
        }
    }

    /**
     * Each id equals its position, so an id follows the row slot rather than the item that fills
     * it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
