/*
 * Builds the scrolling screen for one post as a single RecyclerView adapter with these rows: an
 * optional author badge, the post body in a WebView, an add-comment bar, an optional related-posts
 * strip, and then the comment rows. A wrapped CommentsAdapter creates, binds and pages the comment
 * rows. getItemViewType, getItemCount, getItem and onBindViewHolder share the same position
 * arithmetic, so all four must shift by the same count of fixed rows. The post HTML is rewritten
 * with Jsoup before loading so that images, iframes and boxes fit the screen, and link taps are
 * sent to the app, a basket app or an outside viewer. An image comment runs through picker
 * creation, a permission request, JPEG recompression, upload and comment posting, in that order.
 */
package com.calnelix.zaki.controller;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.squareup.picasso.Picasso;
import com.calnelix.model.Author;
import com.calnelix.model.Comment;
import com.calnelix.model.NewComment;
import com.calnelix.model.Post;
import com.calnelix.model.media.Media;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.endless.EndlessAdapterForRecyclerView;
import com.calnelix.zaki.endless.EndlessRecyclerView;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.network.ServiceGenerator;
import com.calnelix.zaki.network.rest.MediaClient;
import com.calnelix.zaki.util.AddCommentUtil;
import com.calnelix.zaki.util.BusProvider;
import com.calnelix.zaki.util.GravitySnapHelper;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.calnelix.zaki.util.ImageUtil;
import com.calnelix.zaki.view.MainActivity;
import com.calnelix.zaki.view.UserProfileFragment;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Response;

public class PostAdapter extends EndlessAdapterForRecyclerView {
    // View types
    private static final int HEADER = 1;
    private static final int ADD_COMMENT = 2;
    /**
     * COMMENT is the only type not built in onCreateViewHolder; it falls through there to
     * CommentsAdapter, which creates and binds those rows.
     */
    private static final int COMMENT = 3;
    private static final int RELATED_POSTS = 4;
    private static final int AUTHOR_BADGE = 5;

    /**
     * The post stays fixed for the adapter's life; whether its author has a non-zero ID decides if
     * the badge row exists and shifts every later position by one.
     */
    private final Post post;
    /**
     * Every position after the fixed rows maps into this adapter, and getItemCount adds its count.
     * Replacing it through setComments changes which comments are shown.
     */
    CommentsAdapter commentsAdapter;
    /**
     * Holds the WebView that last finished loading, reached full progress or was attached to the
     * window. createImage draws from it, and it stays null until one of those happens.
     */
    private WebView webView;
    private FragmentActivity activity;
    /**
     * Built lazily by createImagePicker; each tap on the add-image button builds a fresh one, so
     * the latest picker receives the result in submitImagePicker.
     */
    private ImagePicker imagePicker;
    /**
     * This flag and basketEnabled start false and are set only in the constructor, so a remote
     * config change reaches only adapters built afterwards.
     */
    private boolean relatedPostsEnabled;
    private boolean basketEnabled;
    /**
     * Holds the Jsoup tree of the post content, parsed and rewritten each time a header view is
     * created.
     */
    private Document doc;
    private final Fragment fragment;


    public PostAdapter(Fragment fragment, Post post, boolean mShowLoadingView) {
        // The comments adapter gets the same fragment and post, so it can be created before the
        // fields of this adapter are set.
        commentsAdapter = new CommentsAdapter(fragment, post, 0L, mShowLoadingView);
        activity = fragment.getActivity();
        this.post = post;
        this.fragment = fragment;
        // Each flag can only be switched on here. While an adapter exists, its row layout never
        // changes after construction.
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Log.d("sugestion", " " + firebaseRemoteConfig.getBoolean("suggestion_enabled"));
        if (firebaseRemoteConfig.getBoolean("suggestion_enabled")) {
            relatedPostsEnabled = true;
        }
        if (firebaseRemoteConfig.getBoolean("basket_enabled")) {
            basketEnabled = true;
        }
    }

    @Override
    public void loadData() {
        // Paging belongs to the comments adapter. This adapter's row count grows with it because
        // getItemCount adds its count.
        commentsAdapter.loadData();
    }

    @Override
    public void setListView(EndlessRecyclerView listView) {
        commentsAdapter.setListView(listView);
    }

    public @Nullable
    Comment getItem(int position) {
        // Subtracts the fixed rows ahead of the comments. For example, with related posts enabled
        // and an author present, counter is 4, so position 6 returns comment 2.
        int counter = 2;
        if (relatedPostsEnabled) {
            counter = 3;
        }
        if (post.getAuthor() != null && post.getAuthor().getID() != 0) {
            counter++;
        }
        return commentsAdapter.getItem(position - counter);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEADER) {
            // The header row inflates a WebView directly as its item view, and HeaderItemHolder
            // later casts that view back to WebView.
            WebView webView = (WebView) LayoutInflater.from(activity).inflate(R.layout.post_content, parent, false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Older WebViews call this string form; both overloads share handleUri, so a
                    // link behaves the same on every Android version.
                    return handleUri(Uri.parse(url));
                }

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();

                    Log.d("url", String.valueOf(uri.getHost()));
                    return handleUri(uri);
                }

                private boolean handleUri(Uri uri) {
                    // Decides the destination from the host and path. Every branch returns true,
                    // so the WebView never leaves the post page; the target opens outside it
                    // instead.
                    final String host = uri.getHost();
                    final List<String> segments = uri.getPathSegments();
                    if (segments.size() > 0) {
                        final String pageTypeString = segments.get(0);
                        // A link such as host calnelix with path post/123 has two segments, the
                        // first being "post" and the second numeric. It reopens MainActivity with
                        // that URI instead of loading it in the WebView.
                        if (host.contains("calnelix") && segments.size() > 1 && "post".equalsIgnoreCase(pageTypeString) && StringUtil.isNumeric(segments.get(1))) {

                            Intent view = new Intent(activity, MainActivity.class);
                            view.setData(uri);
                            activity.startActivity(view);
                            ((ZakiApplication) activity.getApplication()).createEvent("openLink", "zakiLink", "link", segments.get(1));
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "link");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, segments.get(1));
                            ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                            return true;
                        }
                        else if (host.contains("basket") && segments.size() == 1) {
                            try {
                                // Tries the basket app directly through an explicit package and
                                // action. If no activity matches, startActivity throws and the
                                // catch block takes over.
                                Intent intent = new Intent("serveme.com.saletalmoshtariat.new-item");
                                intent.setPackage("serveme.com.saletalmoshtariat");
                                intent.setData(uri);
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Intent view = new Intent(Intent.ACTION_VIEW);
                                // When the basket app is missing, the same URI is wrapped in a
                                // dynamic link on the basket link domain and opened with
                                // ACTION_VIEW, so a browser or store can resolve it.
                                DynamicLink.Builder dynamicLinkBuilder = FirebaseDynamicLinks.getInstance()
                                        .createDynamicLink();
                                dynamicLinkBuilder.setLink(uri);
                                dynamicLinkBuilder.setDynamicLinkDomain("basket-links.example");
                                DynamicLink.AndroidParameters androidParameters = new DynamicLink.AndroidParameters.Builder().build();
                                dynamicLinkBuilder.setAndroidParameters(androidParameters);
                                Uri dynamicLinkUri = dynamicLinkBuilder.buildDynamicLink().getUri();
                                Log.d("uril", dynamicLinkUri.toString());
                                view.setData(dynamicLinkUri);
                                activity.startActivity(view);
                            }
                            try {
                                ((ZakiApplication) activity.getApplication()).createEvent("openLink", "createBasketLink", "link", URLEncoder.encode(pageTypeString, "UTF-8"));
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "basketLink");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, pageTypeString);
                                ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            return true;
                        }
                    }
                    // Every other link is logged by host and opened in an outside viewer. If
                    // nothing can handle it, the error is reported and the tap is still consumed.
                    try {
                        ((ZakiApplication) activity.getApplication()).createEvent("openLink", "zakiLink", "link", host);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "link");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, host);
                        ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                        Intent view = new Intent(Intent.ACTION_VIEW);
                        view.setData(uri);
                        FirebaseCrashlytics.getInstance().log(uri.toString());
                        activity.startActivity(view);
                    } catch (ActivityNotFoundException e) {
                        HandleErrorsUtility.reportToAnalytics(activity, e);

                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The header sits at position 0 when there is no badge and at 1 when there is
                    // one. Asking for the type of row 0 picks the right index, and the refresh
                    // lets the row take the loaded page's height.
                    notifyItemChanged(getItemViewType(0) == HEADER ? 0 : 1);
                    PostAdapter.this.webView = view;
                }


                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // A null response still produces a message, such as "onReceivedHttpError <url>
                    // errorResponse=null", so the report never fails on the missing response.
                    final String errorMessage = "onReceivedHttpError " + request.getUrl().toString() + " " + (errorResponse != null ? errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase() : " errorResponse=null");
                    HandleErrorsUtility.reportToAnalytics(activity, errorMessage);

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    final String errorMessage = "onReceivedError " + errorCode + " " + description + " " + failingUrl;
                    HandleErrorsUtility.reportToAnalytics(activity, errorMessage);

                }

                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The base WebViewClient cancels the request by default, so the page with the
                    // certificate error is not shown. This override only adds the report.
                    super.onReceivedSslError(view, handler, error);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        String errorMessage = "SSLerror " + (error != null ? error.getUrl() : "error=null");
                        HandleErrorsUtility.reportToAnalytics(activity, errorMessage);

                    }

                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    // Reaching 100 does the same refresh as onPageFinished and records the view
                    // for createImage, because either callback can arrive first.
                    if (progress == 100) {
                        notifyItemChanged(getItemViewType(0) == HEADER ? 0 : 1);
                        PostAdapter.this.webView = view;
                    }
                }


            });
            // Parsing rebuilds doc from the post content each time a header is created, so every
            // rewrite below starts from the unmodified HTML.
            doc = Jsoup.parse(post.getContent(), "utf-8");
            final Elements images = doc.getElementsByTag("img");
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            final int widthpixels = displayMetrics.widthPixels;
            final float density = displayMetrics.density;
            // Available width in dp is the screen width minus twice the vertical margin. For
            // example, 1080 px at density 3 is 360 dp, and a 48 px margin takes 32 dp off, leaving
            // 328.
            int dpWidth = (int) (widthpixels / density - activity.getResources().getDimension(R.dimen.activity_vertical_margin) * 2 / density);

            for (Element image : images) {
                String width = image.attr("width");
                String height = image.attr("height");
                // Only images carrying both width and height are resized; an image missing either
                // one keeps its layout.
                if (width != null && !width.isEmpty() && height != null && !height.isEmpty()) {
                    // A size that is not a number, such as "auto", leaves the image as it is.
                    try {
                        // Cuts the value at its first unit character, so "600px" gives "600" and
                        // "50%" gives "50". A value that starts with a unit leaves an empty
                        // string, which makes parseDouble throw.
                        String w = width.split("[a-zA-z%]")[0];
                        double widthD = Double.parseDouble(w);
                        // With 328 dp available and a width of 600, scale is about 0.547. Height
                        // 400 then becomes 218, and the image is written as 328px by 218px,
                        // keeping its aspect ratio.
                        double scale = (dpWidth) / widthD;
                        if (scale < 1) {
                            String h = height.split("[a-zA-z%]")[0];
                            double heightD = Double.parseDouble(h);
                            int dpHeight = (int) (scale * heightD);

                            image.attr("width", dpWidth + "px");
                            image.attr("height", dpHeight + "px");
                        }
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        // keeps its own size
                    }
                }
            }
            // Embedded frames go through the same shrink-to-fit arithmetic as the images above.
            final Elements iframes = doc.getElementsByTag("iframe");

            for (Element iframe : iframes) {
                String width = iframe.attr("width");
                String height = iframe.attr("height");
                if (width != null && !width.isEmpty() && height != null && !height.isEmpty()) {
                    try {
                        String w = width.split("[a-zA-z%]")[0];
                        double widthD = Double.parseDouble(w);
                        double scale = (dpWidth) / widthD;
                        // only shrink, never enlarge
                        if (scale < 1) {
                            String h = height.split("[a-zA-z%]")[0];
                            double heightD = Double.parseDouble(h);
                            int dpHeight = (int) (scale * heightD);

                            iframe.attr("width", dpWidth + "px");
                            iframe.attr("height", dpHeight + "px");
                        }
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        // keeps its own size
                    }
                }
            }
            final Elements divs = doc.getElementsByTag("div");

            for (Element div : divs) {
                String style = div.attr("style");
                // Prepending an important full width overrides a plain width set later in the same
                // style, and removing the width attribute keeps boxes from exceeding the screen.
                style = "width:100% !important;" + style;
                div.attr("style", style);
                div.removeAttr("width");
            }

            final Elements figures = doc.getElementsByTag("figure");

            for (Element figure : figures) {
                String style = figure.attr("style");
                // Figures also lose margin and padding, so their images can use the whole width
                // computed above.
                style = "width:100% !important;" + "margin:0px;padding:0px;" + style;
                figure.attr("style", style);
                figure.removeAttr("width");
            }
            // The reader's font size is stored in the activity preferences; when none is saved, 14
            // is used. It sets the body text size and the basket item spacing.
            int fontSize = activity.getPreferences(Context.MODE_PRIVATE).getInt("fontSize", 14);

            if (basketEnabled) {
                // Only list items directly under a section's unordered list are treated as basket
                // entries.
                final Elements list = doc.select("section > ul > li");
                for (Element li : list) {
                    // The item HTML is captured before the span is appended, so the link carries
                    // only the original entry and not the button added below.
                    final String link = li.html();
                    // The bottom padding is twice the font size, so 28px at the default 14, which
                    // leaves room for the add button.
                    li.attr("style", "padding-bottom: " + fontSize * 2 + "px;");
                    final Element a = li.appendElement("span");
                    a.attr("style", "margin: 10px;");
                    final String itemName = li.text().trim();
                    // An item whose text ends with a colon acts as a group heading and gets
                    // spacing but no add button.
                    if (!itemName.endsWith(":")){
                        try {

                            final DynamicLink.Builder dynamicLinkBuilder = FirebaseDynamicLinks.getInstance()
                                    .createDynamicLink();
                            // The entry is URL-decoded into an add path and wrapped in a dynamic
                            // link on the basket domain; the resulting link becomes the href of
                            // the "add" anchor.
                            dynamicLinkBuilder.setLink(Uri.parse("http://family-basket/zaki basket/add/" + URLDecoder.decode(link, "UTF-8")));
                            dynamicLinkBuilder.setDynamicLinkDomain("basket-links.example");
                            DynamicLink.AndroidParameters androidParameters = new DynamicLink.AndroidParameters.Builder().build();
                            dynamicLinkBuilder.setAndroidParameters(androidParameters);
                            final Uri dynamicLinkUri = dynamicLinkBuilder.buildDynamicLink().getUri();
                            final Element addButton = a.appendElement("a");
                            addButton.appendText("أضف");
                            addButton.attr("href", dynamicLinkUri.toString());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (IllegalArgumentException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
            final WebSettings webSettings = webView.getSettings();
            // Matching the UTF-8 encoding used when loading the data keeps the Arabic text
            // readable.
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(
                        WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webSettings.setJavaScriptEnabled(true);

            FirebaseAnalytics firebaseAnalytics = ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics();
            // The WebView user agent is stored as a user property, so reported page errors can be
            // grouped by WebView build.
            firebaseAnalytics.setUserProperty("web_view_version", webSettings.getUserAgentString());

            // The body gets the chosen font size, wraps long words, scrolls sideways instead of
            // overflowing, and is centered and right-to-left for Arabic content.
            doc.body().attr("style", "font-size:" + String.valueOf(fontSize) + "px;word-wrap:break-word;overflow-x: auto;text-align:center");
            doc.body().attr("dir", "rtl");
            // Loading a blank page first clears whatever the view held before the rewritten HTML
            // is loaded with a null base URL.
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(null, doc.outerHtml(), "text/html",
                    "utf-8", null);
            return new HeaderItemHolder(webView);

        } else if (viewType == RELATED_POSTS) {
            // The inflated layout's root is itself an EndlessRecyclerView, so the same view is
            // both the holder's list and the target of the snap helper and the adapter below.
            View view = LayoutInflater.from(activity).inflate(R.layout.related_posts, parent, false);
            RelatedPostsHeader header = new RelatedPostsHeader(view);
            LinearLayoutManager manager
                    = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            // The strip scrolls horizontally and prefetches five cards; the snap helper aligns the
            // first visible card to the start edge after a fling.
            manager.setInitialPrefetchItemCount(5);
            header.relatedPostsList.setLayoutManager(manager);
            RelatedPostsAdapter relatedPostsAdapter = new RelatedPostsAdapter(fragment, post);
            GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
            snapHelper.attachToRecyclerView((RecyclerView) view);
            ((EndlessRecyclerView) view).setEndlessAdapter(relatedPostsAdapter);
            return header;

        } else if (viewType == ADD_COMMENT) {
            View commentsFrame = LayoutInflater.from(activity).inflate(R.layout.add_comment, parent, false);
            AddCommentHeader addCommentHeader = new AddCommentHeader(commentsFrame);
            // Without a saved token in LOGGED_USER the image button is hidden, because the upload
            // below needs that token.
            if (activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE).getString("jwt_token", null) == null) {

                addCommentHeader.addImageButton.setVisibility(View.GONE);
            }
            return addCommentHeader;
        }  else if (viewType == AUTHOR_BADGE) {
            View authorView = LayoutInflater.from(activity).inflate(R.layout.author, parent, false);
            return new BadgeItemHolder(authorView);
        }

        // Every other type, which is COMMENT, is created by the comments adapter.
        return commentsAdapter.onCreateViewHolder(parent, viewType);
    }

    /**
     * Feeds a picker result back into the picker. If the picker was lost, for example after the
     * adapter was rebuilt, a new one with the same callback is created first so the result is not
     * dropped.
     */
    public void submitImagePicker(final Intent data) {
        if (imagePicker != null) {
            Log.d("submitImagePicker", data.toString());
        } else {
            createImagePicker();
        }
        imagePicker.submit(data);
    }

    private void createImagePicker() {
        // The picker is tied to the fragment, so the fragment's result and permission callbacks
        // can route back to it.
        imagePicker = new ImagePicker(fragment);

        imagePicker.setImagePickerCallback(new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> images) {
                insertImageComment(images);
            }

            private void insertImageComment(List<ChosenImage> images) {
                // Only the first chosen image is used. Its path goes through recompression, upload
                // and comment posting as one stream.
                Observable.just(images.get(0).getOriginalPath())
                        .map(new Function<String, File>() {
                            @Override
                            public File apply(String firstImagePath) {
                                // The copy is written to the external storage root under a random
                                // name from 0 to 9999 with a .jpeg ending.
                                final String rootPath = Environment
                                        .getExternalStorageDirectory().toString();
                                int r = (int) (Math.random() * 10000);
                                File file = new File(rootPath + "/" + r + ".jpeg");
                                OutputStream fOut = null;

                                try {
                                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                    crashlytics.log("image url =" + firstImagePath);
                                    fOut = new FileOutputStream(file);

                                    Bitmap bitmap = BitmapFactory.decodeFile(firstImagePath);
                                    if (bitmap != null) {
                                        // Quality 20 shrinks the upload size. The bitmap is
                                        // recycled right after writing to free its memory.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fOut);
                                        fOut.flush();
                                        bitmap.recycle();
                                    } else {
                                        crashlytics.recordException(new Exception("Can not decode image"));
                                    }
                                    try {
                                        // Scanning makes the new copy visible to the gallery. A
                                        // failure here is only logged and does not stop the
                                        // upload.
                                        MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, null,
                                                new MediaScannerConnection.OnScanCompletedListener() {
                                                    public void onScanCompleted(String path, Uri uri) {
                                                    }
                                                });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.i("TAG", "There was an issue scanning gallery.");
                                    }
                                    return file;
                                } catch (IOException e) {
                                    HandleErrorsUtility.reportToAnalytics(activity, e);
                                    return null;
                                } finally {
                                    if (fOut != null) {
                                        try {
                                            fOut.close();
                                        } catch (IOException e) {

                                            HandleErrorsUtility.reportToAnalytics(activity, e);
                                        }
                                    }
                                }
                            }

                        }).observeOn(Schedulers.computation())
                        .map(new Function<File, Media>() {
                            @Override
                            public Media apply(File image) throws Exception {
                                // The stored token authorises the upload client built by
                                // ServiceGenerator; the file is sent as an image/jpeg body.
                                final String jwtToken = activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE).getString("jwt_token", null);
                                final RequestBody requestFile =
                                        RequestBody.create(
                                                MediaType.parse("image/jpeg"), image);
                                final MediaClient mediaService =
                                        ServiceGenerator.createService(MediaClient.class, jwtToken);
                                final Call<Media> call = mediaService.upload(requestFile);
                                Response<Media> response;
                                try {
                                    response = call.execute();
                                    // For a rejected upload, the server's JSON "message" becomes
                                    // the exception text that onError shows. An unreadable or
                                    // non-JSON body falls back to the generic error string.
                                    if (response.errorBody() != null) {
                                        try {
                                            try {
                                                final String jsonErrorText = response.errorBody().string();
                                                Log.d("requestCode", jsonErrorText);
                                                final JSONObject jsonObject = new JSONObject(jsonErrorText);
                                                throw new ImageUploadException(jsonObject.getString("message"));
                                            } catch (JSONException | IOException e) {
                                                HandleErrorsUtility.reportToAnalytics(activity, e);
                                                throw new ImageUploadException(activity.getString(R.string.generic_error));
                                            }
                                        } catch (NullPointerException e) {
                                            HandleErrorsUtility.reportToAnalytics(activity, e);
                                            throw new ImageUploadException(activity.getString(R.string.generic_error));
                                        }
                                    }
                                    // A successful response's body is logged as JSON and passed on
                                    // to the subscriber.
                                    final Media media = response.body();
                                    Gson gson = new Gson();
                                    Log.d("media", gson.toJson(media, Media.class));
                                    return media;
                                } catch (IOException e) {
                                    HandleErrorsUtility.reportToAnalytics(activity, e);
                                    throw new ImageUploadException(activity.getString(R.string.generic_error));

                                }
                            }
                        })
                        .observeOn(Schedulers.io())
                        .subscribe(new Observer<Media>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Media media) {
                                final NewComment newComment = new NewComment();
                                // The uploaded file's rendered URL is wrapped in an img tag and
                                // posted as a top-level comment, with parent 0, on this post.
                                String imageTagContent = "<img src=\"" + media.getGuid().getRendered() + "\" img/>";
                                newComment.setContent(imageTagContent);
                                newComment.setPost(post.getID());
                                newComment.setParent(0L);
                                AddCommentUtil.addComment(newComment, activity);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The message from the upload step is shown in an indefinite
                                // snackbar whose action retries the whole chain with the same
                                // chosen images.
                                HandleErrorsUtility.handleError(e.getMessage(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        insertImageComment(images);
                                    }
                                }, Snackbar.LENGTH_INDEFINITE, activity);
                            }

                            @Override
                            public void onComplete() {


                            }
                        });
            }

            @Override
            public void onError(String message) {

                // A picker failure shows a short right-to-left snackbar in the primary color and
                // reports the message.
                Snackbar snackbar = Snackbar.make(fragment.getActivity().findViewById(android.R.id.content), R.string.image_added_failed, Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }
                snackbar.show();
                HandleErrorsUtility.reportToAnalytics(activity, message);

            }
        });
    }

    /**
     * Asks for storage access with the request code plus 100, so 1 becomes 101. If access is
     * already granted, the current picker opens at once.
     */
    public void requestWritePermission(int requestCode) {
        final String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request; the rationale check does not change what is
            // asked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                fragment.requestPermissions(permissions, requestCode + 100);

            } else {
                fragment.requestPermissions(permissions, requestCode + 100);
            }
        } else {
            // With permission granted but no picker yet, nothing opens; the add-image tap always
            // creates one before calling this.
            if (imagePicker != null) {
                Log.d("submitImagePicker", "permission");
                imagePicker.pickImage();
            }
            Log.d("requestCode", "" + requestCode % 100);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // With an author: 0 is the badge, 1 the header, 2 add comment, and 3 related posts when
        // enabled. Without an author, each of these moves up one. Every later position is a
        // comment.
        if (post.getAuthor() != null && post.getAuthor().getID() != 0) {
            if (position == 0) {
                return AUTHOR_BADGE;
            } else if (position == 1) {
                return HEADER;
            } else if (position == 2) {
                return ADD_COMMENT;
            } else if (position == 3 && relatedPostsEnabled) {
                return RELATED_POSTS;
            }
        } else {
            if (position == 0) {
                return HEADER;
            } else if (position == 1) {
                return ADD_COMMENT;
            } else if (position == 2 && relatedPostsEnabled) {
                return RELATED_POSTS;
            }
        }
        return COMMENT;
    }

    @Override
    public long getItemId(int position) {
        // The comment's ID is narrowed to int and widened back to long, so IDs beyond the int
        // range change value.
        return getItem(position).getID().intValue();
    }

    @Override
    public int getItemCount() {
        // Two fixed rows, or three with related posts, plus one for a badge. With both enabled and
        // 10 comments loaded, the count is 14.
        int counter = 2;
        if (relatedPostsEnabled) {
            counter = 3;
        }
        if (post.getAuthor() != null && post.getAuthor().getID() != 0) {
            counter++;
        }

        return counter + commentsAdapter.getItemCount();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Resuming on attach and pausing on detach keeps the page's scripts and media paused while
        // the header is off screen.
        if (holder instanceof HeaderItemHolder) {
            ((HeaderItemHolder) holder).webView.onResume();
            // Back on screen after a scroll, the header keeps its page, which can be saved as an
            // image.
            webView = ((HeaderItemHolder) holder).webView;
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof HeaderItemHolder) {
            ((HeaderItemHolder) holder).webView.onPause();

        }
    }

    public CommentsAdapter getComments() {
        return commentsAdapter;
    }

    /**
     * The new adapter is used for counts, items and comment rows, but the caller must refresh the
     * list to show its content.
     */
    public void setComments(CommentsAdapter commentsAdapter) {
        this.commentsAdapter = commentsAdapter;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Focus goes to the header WebView each time it is bound.
        if (getItemViewType(position) == HEADER) {
            HeaderItemHolder headerItemHolder = (HeaderItemHolder) holder;
            headerItemHolder.webView.requestFocus();
        } else if (getItemViewType(position) == ADD_COMMENT) {
            final AddCommentHeader addCommentHeader = (AddCommentHeader) holder;
            addCommentHeader.addCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the comment dialog for this post as a top-level comment, with parent
                    // 0.
                    AddCommentUtil.getAlertDialog(activity, post.getID(), 0L).show();
                }
            });

            addCommentHeader.addImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createImagePicker();
                    // 1 gives request code 101, apart from the 100 that PostFragment uses for
                    // create image.
                    requestWritePermission(1);
                }
            });
        } else if (getItemViewType(position) == COMMENT) {
            // Comment index is the position minus the fixed rows, minus one more when the badge is
            // shown, the same arithmetic as getItem and getItemCount.
            final int counter;
            if (relatedPostsEnabled) {
                counter = 3;
            } else {
                counter = 2;
            }

            int commentPosition = position - counter;
            if (post.getAuthor() != null && post.getAuthor().getID() != 0) {
                commentsAdapter.onBindViewHolder(holder, commentPosition - 1);

            } else {
                commentsAdapter.onBindViewHolder(holder, commentPosition);

            }
        }else if(getItemViewType(position)==AUTHOR_BADGE){
            final Author author = post.getAuthor();
            BadgeItemHolder badgeItemHolder = (BadgeItemHolder) holder;
            badgeItemHolder.title.setText(author.getName());
            // Only the last path segment of the 48 px avatar URL is encoded. For example, a file
            // named "a b.png" becomes "a+b.png", while the directory part is kept as it is.
            if(author.getAvatarUrls()!=null&&author.getAvatarUrls().get48()!=null){
                final String imageUrl = author.getAvatarUrls().get48();
                try {
                    final String encodedImageName = URLEncoder.encode(imageUrl.substring(imageUrl.lastIndexOf("/")+1),"utf-8");
                    String finalURL = imageUrl.substring(0,imageUrl.lastIndexOf("/")+1)+encodedImageName;
                    // The avatar is fitted and center-cropped into the badge image. A URL problem
                    // is only printed and leaves the image empty.
                    Picasso.get().load(finalURL).fit().centerCrop().into(badgeItemHolder.imageView);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            badgeItemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replaces the container with the author's profile, adding it to the back
                    // stack so Back returns to the post. It commits even after state is saved.
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment fragment = new UserProfileFragment();
                    final Bundle args = new Bundle();
                    args.putInt("author", (int) author.getID());
                    fragment.setArguments(args);
                    fragmentTransaction.replace(R.id.container, fragment, "recipes");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                    // The bus event carries the author name as the new screen title, and the
                    // profile opening is recorded in both the app's own analytics and Firebase
                    // analytics.
                    BusProvider.bus().post(new ScreenChangeEvent(null, author.getName(), 0, true));
                    ((ZakiApplication) activity.getApplication()).createEvent("openProfile", "openProfile", "click", author.getName());

                    final Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(author.getID()));
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "profile");
                    ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

                }
            });
        }
    }

    public void createImage() {
        // Does nothing until a header page has loaded or been attached; ImageUtil then saves the
        // current WebView as a bitmap.
        if (webView != null) {
            ImageUtil.saveBitMap(activity, webView);
        }
    }

    /**
     * Holds the add-comment bar's two buttons. Their listeners are set on every bind, so a
     * recycled holder always acts on this post.
     */
    class AddCommentHeader extends RecyclerView.ViewHolder {

        private final Button addCommentButton;
        private final Button addImageButton;

        public AddCommentHeader(View addCommentFrameView) {
            super(addCommentFrameView);
            addCommentButton = addCommentFrameView.findViewById(R.id.add_comment);
            addImageButton = addCommentFrameView.findViewById(R.id.add_image);
        }
    }

    class HeaderItemHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view as itemView, cast to WebView so attach, detach and bind can reach it
         * directly.
         */
        WebView webView;

        public HeaderItemHolder(View webView) {
            super(webView);
            this.webView = (WebView) webView;
        }
    }

    /**
     * Holds the author name and avatar views that are filled when the badge row is bound.
     */
    public static final class BadgeItemHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView imageView;

        public BadgeItemHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.name);
            this.imageView = view.findViewById(R.id.image);

        }
    }


    class RelatedPostsHeader extends RecyclerView.ViewHolder {
        /**
         * Holds the related-posts strip, whose root view is itself the RecyclerView.
         */
        private final RecyclerView relatedPostsList;

        public RelatedPostsHeader(View relatedPostsList) {
            super(relatedPostsList);
            this.relatedPostsList = (RecyclerView) relatedPostsList;
        }

    }
}
