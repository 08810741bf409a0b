/*
 * Fills a paged RecyclerView with the approved comments of one post and draws each as a row with
 * avatar, HTML body, author, time and actions. The comments can be top-level ones or the replies
 * under one parent comment. loadData asks for the next page over Volley, and
 * commentsOfPostListener parses the JSON array, appends the approved entries to the shared
 * comments list and tells the EndlessRecyclerView whether more pages remain. Each row owns a
 * bottom sheet whose options copy, report or delete the bound comment, and buttons that swap the
 * fragment container to a profile screen or a reply thread. Deletion and reporting send their own
 * requests, and their listener classes update the list or show a snackbar, with a retry that
 * repeats the same request. setListView must be called before a page arrives or a row binds,
 * because both read the list view.
 */
package com.calnelix.zaki.controller;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;
import com.calnelix.model.Comment;
import com.calnelix.model.Post;
import com.calnelix.model.User;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.endless.EndlessAdapterForRecyclerView;
import com.calnelix.zaki.endless.EndlessRecyclerView;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;
import com.calnelix.zaki.util.DeviceUtil;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.calnelix.zaki.view.CommentFragment;
import com.calnelix.zaki.view.CommentOptionsListView;
import com.calnelix.zaki.view.UserProfileFragment;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONObject;

/**
 * An adapter for the comments list view to display the data of comments.
 *
 */
public class CommentsAdapter extends EndlessAdapterForRecyclerView {
    /**
     * Post whose comments are listed: its ID builds the request path, its author ID picks the
     * highlighted author colour, and the whole object is handed on when a reply thread is opened.
     */
    final Post post;
    /**
     * When true, the first page that arrives scrolls the list to adapter position 4; later pages
     * never scroll.
     */
    private final boolean moveToCommentSectionsDirectely;
    /**
     * Host activity taken from the fragment at construction; every resource lookup, preference
     * read, request queue access and fragment transaction goes through it.
     */
    FragmentActivity activity;
    /**
     * ID of the parent comment sent as the parent filter; 0 lists top-level comments and is the
     * only case where rows show a reply-count button.
     */
    private final long parent;
    /**
     * Set through setListView; used to report the end of data, to scroll after the first page and
     * to size inline images from its width.
     */
    private EndlessRecyclerView endlessListView;
    /**
     * Holds only comments whose status is approved, in arrival order; an index here is the row's
     * adapter position.
     */
    private ArrayList<Comment> comments = new ArrayList();
    /**
     * Count of pages received without a parse error; the next request asks for loadedPages + 1.
     * Deleting a row does not change it.
     */
    private int loadedPages;
    /**
     * Handles one page of the comments response: it parses, filters, inserts and then updates
     * paging state, in that order.
     */
    Response.Listener<String> commentsOfPostListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String comment) {
            try {
                Gson gson = new Gson();
                // The anonymous GenericArrayType with component Comment.class makes Gson read the
                // body as a Comment[] instead of a list.
                final Comment[] commentsList = gson.fromJson(comment, new GenericArrayType() {
                    @Override
                    public Type getGenericComponentType() {
                        return Comment.class;
                    }
                });

                // The insertion point for the new rows is the size before this page is appended.
                int prevSize = comments.size();

                // Only approved entries reach the list, so a page can add fewer rows than it
                // returned.
                for (Comment mComment : commentsList) {
                    if (mComment.getStatus().equalsIgnoreCase("approved")) {
                        comments.add(mComment);
                    }
                }

                // Example: 10 rows already shown and 25 received, 2 of them not approved, gives 23
                // rows inserted from position 10.
                notifyItemRangeInserted(prevSize, comments.size() - prevSize);
                // Counted only after a successful parse, so a retry after a parse error asks for
                // the same page again.
                loadedPages++;
                // The end-of-data test uses the raw page length and ignores the filter: 25 items
                // means more may follow, while 24 or fewer marks the last page.
                endlessListView.addNewData(commentsList.length < getPageSize());

                // When the caller asked to jump straight to the comments, the list scrolls to
                // adapter position 4 once, when the first page arrives.
                if (moveToCommentSectionsDirectely && loadedPages == 1){
                    endlessListView.getLayoutManager().scrollToPosition(4);
                }

            } catch (JsonSyntaxException e){
                // A body that is not a JSON array is reported with its raw text, and a snackbar
                // that stays on screen offers to rerun loadData for the same page.
                HandleErrorsUtility.reportToAnalytics(activity, comment);
                HandleErrorsUtility.handleError(activity.getResources().getString(R.string.no_internet), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData();
                    }
                }, Snackbar.LENGTH_INDEFINITE, activity);
            }
        }
    };
    /**
     * Network or HTTP failure: the snackbar's retry calls loadData again, and since loadedPages is
     * unchanged it asks for the same page.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData();
                }
            }, Snackbar.LENGTH_INDEFINITE, activity);
        }
    };

    /**
     * A constructor for CommentsAdapter.
     *
     * @param context context
     */
    public CommentsAdapter(Fragment context, Post post, long parent, boolean toCommentSectionsDirectely) {
        // Only the activity is kept from the fragment; it must already be attached, because later
        // calls need a non-null activity.
        activity = context.getActivity();
        this.post = post;
        this.parent = parent;
        this.moveToCommentSectionsDirectely = toCommentSectionsDirectely;
    }

    @Override
    public void loadData() {
        // The page number comes from the pages already received, whatever the filter kept or a
        // delete removed. With 2 pages loaded, this requests page 3. Results are newest first and
        // limited to replies of the given parent.
        String url = "https://api.calnelix.com/zaki-api/v1/posts/" + this.post.getID() + "/comments" +
                "?filter[parent]=" + parent +
                "&filter[status]=approved" +
                "&page=" + (loadedPages + 1) +
                "&filter[comments_per_page]=" + getPageSize() +
                "&filter[orderby]=date" +
                "&filter[order]=desc";
        // Logs the full request URL under the "endless" tag.
        Log.d("endless", url);
            StringRequest strReq = new StringRequest(url,
                    commentsOfPostListener, errorListener);
                // Timeout of 120000 ms, up to 10 retries, and a backoff multiplier of 1.0, so
                // every attempt waits the same 120 seconds.
                strReq.setRetryPolicy(new DefaultRetryPolicy(120000, 10, 1.0f));
                // The tag lets Volley cancel every request of this kind at once through cancelAll.
                strReq.setTag("zakiPost");
                ((ZakiApplication) activity.getApplication()).getRequestQueue().add(strReq);

        ((ZakiApplication) activity.getApplication()).createEvent("loadMore", "title", "scroll", "loadMore");

        // Each page request also logs a list-view analytics event with the comments category.
        Bundle params = new Bundle();
        params.putString("item_category", "comments");
        ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent("view_item_list", params);
    }

    @Override
    public void setListView(EndlessRecyclerView endlessListView) {
        // Must run before the first response or bind, because both dereference this field.
        this.endlessListView = endlessListView;
    }

    /**
     * Position indexes the filtered list directly; an index outside it throws.
     */
    public Comment getItem(int position) {
        return comments.get(position);
    }

    /**
     * Returns the view holder for the list item.
     * @param parent parent view
     * @return the view holder for the list item of the list view
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view;
        // Inflated with the RecyclerView as parent but not attached, as a ViewHolder's view
        // requires.
        view = LayoutInflater.from(activity).inflate(R.layout.comment_list_item, parent, false);
        final CommentItemHolder holder = new CommentItemHolder(view);

        // Each holder gets its own bottom sheet and options view, created once and reused across
        // binds. The listeners below read holder.commentObject when they fire, so they act on the
        // comment bound at that moment.
        holder.dialog = new BottomSheetDialog(activity);
        holder.commentOptionsListView = new CommentOptionsListView(activity);
        holder.dialog.setContentView(holder.commentOptionsListView);
        holder.dialog.setOnDismissListener(DialogInterface::dismiss);

        // Every option acts on the comment bound at click time and then closes the sheet.
        holder.commentOptionsListView.setOnCommentOptionsViewListener(new CommentOptionsListView.OnCommentOptionsViewListener() {
            @Override
            public void onCopyComment() {
                copyComment(holder);
                holder.dialog.dismiss();
            }

            @Override
            public void onReportComment() {
                // Minimum length of a run of non-whitespace characters that the report reason must
                // contain.
                int countTextFeed = 3;
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
                final LayoutInflater inflater = LayoutInflater.from(activity);
                final View dialogView = inflater.inflate(R.layout.report_comment_layout, null);
                builder.setView(dialogView);

                // The builder's positive listener does nothing; the real handler is attached to
                // the button in onShow. A builder listener would close the dialog on every press,
                // while the button handler below can keep it open when the input is invalid.
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                //Set postiveButton listener.
                final AlertDialog dialog = builder.create();
                // The positive button only exists once the dialog is shown, so its click handler
                // is attached here.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btnPostive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btnPostive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TextInputLayout editText = (TextInputLayout) dialogView.findViewById(R.id.reason);
                                String reason = editText.getEditText().getText().toString();
                                // Whole-string match that needs at least countTextFeed
                                // non-whitespace characters in a row on the first line. For
                                // example "abc" and "ok abc" pass, while "ab c" and "  " fail.
                                final String pattern = ".*\\S{" + countTextFeed + ",}?(.|\\s)*";

                                // A valid reason sends the report and closes the dialog; otherwise
                                // the error text is shown and the dialog stays open.
                                if (reason.matches(pattern)) {
                                    reportComment(holder.commentObject, reason);
                                    dialog.dismiss();
                                } else {
                                    editText.setError(activity.getResources().getString(R.string.empty_field));
                                }
                            }
                        });
                    }
                });

                // Showing the dialog also logs a write event for this post before the options
                // sheet is closed.
                dialog.show();
                ((ZakiApplication) activity.getApplication()).createEvent("writeComment", "writeComment", "click", post.getTitle());

                Bundle params = new Bundle();
                params.putString("post", String.valueOf(post.getID()));
                params.putString("content_type", "comment");
                ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent("write", params);
                holder.dialog.dismiss();
            }

            @Override
            public void onDeleteComment() {
                // The comment's index in this list is captured now (inside PostAdapter the rows
                // sit below the post's own rows). The delete callback removes that index.
                deleteComment(holder.commentObject.getID(), comments.indexOf(holder.commentObject));
                holder.dialog.dismiss();
            }
        });

        // Opens the options sheet half expanded; the lookup of the standard sheet container is
        // null-checked before its behaviour is changed.
        holder.dialog.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        });

        return holder;
    }

    /**
     * Binds the view holder for the list item.
     * @param viewHolder view holder for the list item
     * @param position position of the comment to bind
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Binding overwrites every per-row view state, because holders are recycled between
        // comments.
        final Comment comment = getItem(position);
        String image = comment.getAuthor() != null ? comment.getAuthor().getAvatar() : null;
        final CommentItemHolder commentItemHolder = (CommentItemHolder) viewHolder;
        commentItemHolder.commentObject = comment;

        // Only top-level lists show the reply count button; a missing count is shown as 0.
        if (this.parent == 0) {
            commentItemHolder.replys.setVisibility(View.VISIBLE);
            commentItemHolder.replys.setText(commentItemHolder.replys.getResources().getString(R.string.replys_count, comment.getReplys_count() != null ? comment.getReplys_count() : 0));
        } else {
            commentItemHolder.replys.setVisibility(View.GONE);
        }

        // Without an avatar the bitmap is cleared so a recycled row does not keep the previous
        // author's picture.
        if (image != null) {
            Picasso.get().load(image).fit().centerCrop().transform(new CropCircleTransformation()).into(commentItemHolder.image);
        } else {
            commentItemHolder.image.setImageBitmap(null);
        }

        // Inline images in the body are sized to the list width minus 130dp. Example: a 1080 px
        // wide list at density 3 gives 1080 - 390 = 690 px.
        PicassoImgeGitter imageGetter = new PicassoImgeGitter(commentItemHolder.comment, (int) (endlessListView.getWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, commentItemHolder.comment.getResources().getDisplayMetrics())));
        Spannable html;
        // Android N and later take an explicit legacy mode flag; older versions use the
        // two-argument getter form. Either way, content the parser rejects is reported and shown
        // as empty text.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                // for 24 api and more
                html = (Spannable) Html.fromHtml(comment.getContent(), Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
            } catch (IllegalArgumentException e){
                HandleErrorsUtility.reportToAnalytics(activity, e);
                html = (Spannable) Html.fromHtml("");
            }
        } else {
            try {
                // for 23 api and less
                html = (Spannable) Html.fromHtml(comment.getContent(), imageGetter, null);
            } catch (IllegalArgumentException e){
                HandleErrorsUtility.reportToAnalytics(activity, e);
                html = (Spannable) Html.fromHtml("");
            }
        }
        commentItemHolder.comment.setText(html);

        commentItemHolder.author.setText(comment.getAuthor() != null ? comment.getAuthor().getName() : "");
        // The comment's author is drawn in bright blue when that author also wrote the post, and
        // in black otherwise; a missing author on either side means black.
        if (post.getAuthor() != null && comment.getAuthor() != null && comment.getAuthor().getID() == post.getAuthor().getID()) {
            commentItemHolder.author.setTextColor(activity.getResources().getColor(android.R.color.holo_blue_bright));
        } else {
            commentItemHolder.author.setTextColor(activity.getResources().getColor(android.R.color.black));
        }

        // Server dates look like "2021-03-05T14:07:00". The 'T' is replaced so the pattern parses,
        // and the time is shown as "02:07PM 05/03/2021".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            Date dateValue = formatter.parse(comment.getDate().replace('T', ' '));
            SimpleDateFormat newFormat = new SimpleDateFormat("hh:mmaa dd/MM/yyyy", Locale.ENGLISH);
            String finalString = newFormat.format(dateValue);
            commentItemHolder.time.setText(finalString);
        } catch (ParseException ignored) {
            ignored.printStackTrace();
        }


        // The profile button appears only for a known author with a non-zero ID.
        if (comment.getAuthor() != null && comment.getAuthor().getID() != 0) {
            commentItemHolder.userOfCommentProfile.setVisibility(View.VISIBLE);
            commentItemHolder.userOfCommentProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    Fragment fragment = new UserProfileFragment();
                    Bundle bundle = new Bundle();
                    // The author ID is narrowed from long to int for the fragment argument.
                    bundle.putInt("author", (int) commentItemHolder.commentObject.getAuthor().getID());
                    fragment.setArguments(bundle);
                    transaction.replace(R.id.container, fragment, "recipes");
                    transaction.addToBackStack(null);
                    // commitAllowingStateLoss lets the switch happen even after the activity has
                    // saved its state, at the cost of this change not being restored. The event
                    // then updates the screen title to the author's name.
                    transaction.commitAllowingStateLoss();
                    BusProvider.bus().post(new ScreenChangeEvent(null, comment.getAuthor().getName(), 0, true));

                    ((ZakiApplication) activity.getApplication()).createEvent("openProfileFromComment", "openProfileFromComment", "click", commentItemHolder.commentObject.getAuthor().getName());

                    Bundle params = new Bundle();
                    params.putString("item_id", String.valueOf(commentItemHolder.commentObject.getAuthor().getID()));
                    params.putString("content_type", "profile");
                    ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent("view_item", params);
                }
            });
        } else {
            commentItemHolder.userOfCommentProfile.setVisibility(View.GONE);
        }

        // Opens the reply thread for the comment bound at click time, passing its ID and the post;
        // the click is added to the back stack so Back returns here.
        commentItemHolder.replys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                Fragment fragment = new CommentFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("commentId", commentItemHolder.commentObject.getID());
                bundle.putSerializable("post", post);
                fragment.setArguments(bundle);
                transaction.replace(R.id.container, fragment, "comments");
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                BusProvider.bus().post(new ScreenChangeEvent(null, activity.getResources().getString(R.string.comments), 0, true));

                ((ZakiApplication) activity.getApplication()).createEvent("openComment", "openComment", "click", commentItemHolder.commentObject.getAuthor().getName());

                Bundle params = new Bundle();
                params.putString("item_id", String.valueOf(commentItemHolder.commentObject.getID()));
                params.putString("content_type", "comment");
                ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent("view_item", params);
            }
        });

        // The logged-in user is stored as JSON under "authorized_user", and a non-empty
        // "jwt_token" marks a signed-in session.
        SharedPreferences loggedUser = activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
        User authorizedUser = new Gson().fromJson(loggedUser.getString("authorized_user", ""), User.class);

        Log.d("name", (comment.getAuthor() != null ? comment.getAuthor().getUsername() : null) + " " + loggedUser.getString("authorized_user", ""));
        // Option 1 of the sheet is shown only when the user is signed in and the stored user ID
        // equals the comment author's ID. The token check runs before the stored user is
        // dereferenced.
        if (comment.getAuthor() != null && !loggedUser.getString("jwt_token", "").equals("") && authorizedUser.getId().intValue() == comment.getAuthor().getID()) {
            commentItemHolder.commentOptionsListView.showItem(1);
        } else {
            commentItemHolder.commentOptionsListView.hideItem(1);
        }
        // The row's options button only shows this holder's prebuilt sheet.
        commentItemHolder.otherOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentItemHolder.dialog.show();
            }
        });
    }

    /**
     * Holder for each row of the list view. Stores the views of the row.
     */
    class CommentItemHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView comment;
        TextView author;
        TextView time;
        private final ImageButton userOfCommentProfile;
        private final ImageButton otherOptions;
        /**
         * Set in onCreateViewHolder, not in the constructor, together with commentOptionsListView.
         */
        public BottomSheetDialog dialog;
        /**
         * Replaced on every bind; all click handlers read it when they fire rather than capturing
         * a comment.
         */
        Comment commentObject;
        private final Button replys;
        public CommentOptionsListView commentOptionsListView;

        /**
         * Constructor for CommentItemHolder.
         * @param commentItem the row view
         */
        public CommentItemHolder(View commentItem) {
            super(commentItem);
            image = (ImageView) commentItem.findViewById(R.id.image);
            comment = (TextView) commentItem.findViewById(R.id.comment);
            author = (TextView) commentItem.findViewById(R.id.author);
            time = (TextView) commentItem.findViewById(R.id.time);
            userOfCommentProfile = (ImageButton) commentItem.findViewById(R.id.user_of_comment_profile);
            otherOptions = (ImageButton) commentItem.findViewById(R.id.other_options);
            replys = (Button) commentItem.findViewById(R.id.replys);
        }
    }

    /**
     * Html.fromHtml strips the markup, so the clipboard gets the comment as plain text, and a copy
     * analytics event is logged.
     */
    final void copyComment(CommentItemHolder holder) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Zaki", Html.fromHtml(holder.commentObject.getContent()));
        clipboard.setPrimaryClip(clip);

        ((ZakiApplication) activity.getApplication()).createEvent("copyComment", "copyComment", "click", String.valueOf(holder.commentObject.getID()));

        Bundle params = new Bundle();
        params.putString("item_id", String.valueOf(holder.commentObject.getID()));
        params.putString("content_type", "comment");
        ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent("copy", params);
    }

    /**
     * Position is the list index captured when deletion was requested. The same id and position
     * travel to both callbacks so a retry repeats the identical request.
     */
    final void deleteComment(final int id, final int position) {
        Response.Listener<String> deleteCommentListener = new DeleteComment(id, position, activity);
        Response.ErrorListener deleteCommentError = new DeleteCommentError(id, position, activity);
        // Sends an authenticated DELETE for the comment ID; the headers are built when the request
        // is sent.
        StringRequest strReq = new StringRequest(Request.Method.DELETE, "https://www.calnelix.com/wp-api/wp/v2/comments/" + id, deleteCommentListener,
                deleteCommentError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                SharedPreferences loggedUser = activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
                String jwtToken = loggedUser.getString("jwt_token", null);
                // A stored JWT is sent as a Bearer Authorization header; without one the request
                // goes out with no extra headers.
                if (jwtToken != null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + jwtToken);
                    return params;
                }
                return Collections.emptyMap();
            }


            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // Caching is turned off so a repeated delete always reaches the server.
        strReq.setShouldCache(false);
        // Timeout of 360000 ms, up to 10 retries, with a constant timeout because the multiplier
        // is 1.0.
        strReq.setRetryPolicy(new DefaultRetryPolicy(360000, 10, 1.0f));
        strReq.setTag("zaki");
        ((ZakiApplication) activity.getApplication()).getRequestQueue().add(strReq);
    }

    /**
     * Report is sent as a GET whose query carries the reason and the device's unique ID,
     * URL-encoded as UTF-8.
     */
    final void reportComment(Comment comment, String reason) {
        ReportComment reportCommentListener = new ReportComment();

        ReportCommentError reportCommentError = new ReportCommentError();

        JsonObjectRequest strReq;
        try {
            // The Java literal "\\n" is a backslash followed by n, not a newline, so it is sent
            // literally between the reason and the device ID.
            strReq = new JsonObjectRequest(Request.Method.GET, "https://api.calnelix.com/zaki-api/Report/" + comment.getID() + "?reason=" + URLEncoder.encode(reason + "\\n" + DeviceUtil.getDeviceUniqueID(activity), "UTF-8"), null, reportCommentListener,
                    reportCommentError);

            // Both handlers learn the comment and reason after the request is built, so their
            // retry can resend the same report.
            reportCommentError.setComment(comment, reason);
            reportCommentListener.setComment(comment, reason);

            strReq.setRetryPolicy(new DefaultRetryPolicy(360000, 10, 1.0f));
            strReq.setTag("zaki");
            ((ZakiApplication) activity.getApplication()).getRequestQueue().add(strReq);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so in practice this branch is not reached.
            e.printStackTrace();
        }
    }

    @Override
    public long getItemId(int position) {
        // The comment ID is narrowed through intValue before being widened back to long for the
        // stable row ID.
        return getItem(position).getID().intValue();
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same view type, so every holder is a CommentItemHolder.
        return 3;


    }

    public int getPageSize() {
        // 25 rows per page, used both as the page-size query value and as the full-page mark in
        // the end-of-data check.
        return 25;
    }

    /**
     * Handles the response of a comment deletion request.
     */
    class DeleteComment implements Response.Listener<String> {
        /**
         * Stored so that a retry can rerun deleteComment with exactly the same arguments.
         */
        private int commentId;
        private int position;
        private Activity activity;

        /**
         * Constructor for DeleteComment.
         * @param commentId comment ID of the comment to be deleted
         * @param position position of the comment in the list view
         */
        public DeleteComment(int commentId, int position, Activity activity) {
            this.commentId = commentId;
            this.position = position;
            this.activity = activity;
        }

        @Override
        public void onResponse(String response) {
            try {
                try {
                    Log.d("response", response);
                    // The body is parsed only to check that it is a comment object; the result is
                    // discarded and a parse failure leads to the retry path.
                    new Gson().fromJson(response, com.calnelix.model.v2.Comment.class);
                    // Removes by the index captured when the delete was requested, not by ID.
                    comments.remove(position);
                    // Refreshes whatever adapter the list view holds, so every visible position is
                    // rebound after the removal.
                    endlessListView.getAdapter().notifyDataSetChanged();

                    Snackbar snackbar = Snackbar
                            .make(activity.findViewById(android.R.id.content), R.string.comment_removed, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    // On Android 4.2 and later the snackbar is laid out right to left.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                    snackbar.show();
                }
                catch (JsonSyntaxException e) {
                    // A body that is not a comment is reported, and the indefinite snackbar's
                    // retry sends the same delete again.
                    e.printStackTrace();
                    HandleErrorsUtility.reportToAnalytics(activity, response);
                    HandleErrorsUtility.handleError(activity.getResources().getString(R.string.no_internet), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteComment(commentId, position);
                        }
                    }, Snackbar.LENGTH_INDEFINITE, activity);
                }
            } catch (NullPointerException e){
                // A null dereference while handling the response is only reported, and only when
                // an activity is still available.
                if (activity != null) {
                    HandleErrorsUtility.reportToAnalytics(activity, e);
                }
            }
        }
    }

    /**
     * Handles a failed comment deletion request.
     */
    class DeleteCommentError implements Response.ErrorListener {
        private int commentId;
        private int position;
        private Activity activity;

        /**
         * Constructor for DeleteCommentError.
         * @param commentId comment ID of the comment to be deleted
         * @param position position of the comment in the list view
         */
        public DeleteCommentError(int commentId, int position, Activity activity) {
            this.commentId = commentId;
            this.position = position;
            this.activity = activity;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Failure of the delete request: the snackbar's retry resends the delete with the same
            // ID and position.
            error.printStackTrace();
            HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteComment(commentId, position);
                }
            }, Snackbar.LENGTH_INDEFINITE, activity);
        }
    }

    /**
     * Handles the response of a comment report request.
     */
    class ReportComment implements Response.Listener<JSONObject> {
        /**
         * Filled in through setComment before the request is queued, so a retry knows what to
         * report again.
         */
        private Comment comment;
        private String reason;

        /**
         * Sets the comment info.
         * @param aComment The comment object
         * @param reason The reason of reporting
         */
        public void setComment(Comment aComment, String reason) {
            comment = aComment;
            this.reason = reason;
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                try {
                    // A successful report only shows a confirmation snackbar, laid out right to
                    // left on Android 4.2 and later; the response body is not read.
                    Snackbar snackbar = Snackbar
                            .make(activity.findViewById(android.R.id.content), R.string.comment_reported, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                    snackbar.show();
                } catch (JsonSyntaxException e) {
                    HandleErrorsUtility.reportToAnalytics(activity, response.toString());
                    HandleErrorsUtility.handleError(activity.getResources().getString(R.string.no_internet), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportComment(comment, reason);
                        }
                    }, Snackbar.LENGTH_INDEFINITE, activity);
                }
            } catch (NullPointerException e){
                if (activity != null) {
                    HandleErrorsUtility.reportToAnalytics(activity, e);
                }
            }
        }
    }

    /**
     * Handles a failed comment report request.
     */
    class ReportCommentError implements Response.ErrorListener {
        /**
         * Same data as the success handler, kept here for the retry after a failed request.
         */
        private Comment comment;
        private String reason;

        /**
         * Sets the comment.
         * @param aComment The comment object
         * @param reason The reason of reporting
         */
        public void setComment(Comment aComment, String reason) {
            comment = aComment;
            this.reason = reason;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The snackbar stays until dismissed and its retry calls reportComment with the stored
            // comment and reason, which builds a fresh pair of handlers.
            HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportComment(comment, reason);
                }
            }, Snackbar.LENGTH_INDEFINITE, activity);
        }
    }
}
