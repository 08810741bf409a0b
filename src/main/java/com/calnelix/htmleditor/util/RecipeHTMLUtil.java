/*
 * Turns a Recipe into an HTML string by filling a fixed right-to-left template with Jsoup. Both
 * overloads first read the logged-in user's name from JSON kept in the "LOGGED_USER" preferences
 * and parse the template. They then fill in the main image, one list item per gradient, the steps
 * text with newlines turned into breaks, and one img per step image, and finally force every div
 * to full width. The Activity overload links images as local file URIs, reads their pixel sizes
 * from the files, and shrinks wide images and iframes to the screen content width. The Media
 * overload instead takes URLs and sizes from getImageMeta, which prefers the media's large size
 * and otherwise reads the local file's bounds.
 */
package com.calnelix.htmleditor.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.calnelix.htmleditor.R;
import com.calnelix.htmleditor.model.Gradient;
import com.calnelix.htmleditor.model.Recipe;
import com.calnelix.model.User;
import com.calnelix.model.media.Large;
import com.calnelix.model.media.Media;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RecipeHTMLUtil {
    /**
     * When imageMediaPath is null, the main image is the local file at recipe.getImageURL() with
     * its measured size. Otherwise the path is used as src as given, with no width or height, so
     * the scaling pass later leaves it untouched.
     */
    public static String getRecipeAsHTML(Recipe recipe, String imageMediaPath,Activity activity){
        SharedPreferences sharedPref = activity.getSharedPreferences("LOGGED_USER",Context.MODE_PRIVATE);
        // The user is stored as JSON under "authorized_user" and turned back into a User with
        // Gson; only its name is used.
        String json = sharedPref.getString("authorized_user", "");
        Gson gson = new Gson();
        User user = gson.fromJson(json, User.class);
        // The name attributes on the sections are what the later CSS selectors match, such as
        // section[name=image], and each lookup takes get(0), so renaming a section breaks the fill
        // steps.
        String html = "<style>img{display:block;margin:auto;}</style>"+
                "<article name=\"recipe\">\n" +
                "<section name=\"name\">\n" +
                "<h1 style=\"text-align: center;color: #ff00ff;\">"+recipe.getName()+"</h1>\n" +
                "</section>\n" +
                "<section name=\"image\">\n" +
                "<img src=\"\" alt=\"\"/>\n" +
                "</section>\n" +
                "<h2 style=\"color: #800080;\">"+recipe.getName()+"</h2>\n" +
                "<section name=\"description\">\n" +
                "<p>"+recipe.getName()+", معكم صديقة زاكي الشيف الموهوبة ,"+
                "<strong><span style=\"color: #ff6600;\">"+
                user.getName() +
                "</span></strong></p>"+
                "</section>\n" +
                "<section name=\"gradients\">\n" +
                "<h3 style=\"color: #00ff00;\">المقادير</h3>\n" +
                "<ul style=\"padding:0px;\">\n" +
                "\n" +
                "</ul>\n" +
                "</section>\n" +
                "<section name=\"steps\">\n" +
                "<h3 style=\"color: #00ff00;\">الخطوات</h3>\n" +
                "\n" +
                "</section>\n" +
                "</article>";
        // Jsoup places the fragment inside a generated html and body, which is why doc.body() can
        // be styled at the end.
        Document doc = Jsoup.parse(html,"utf-8");

        // The template holds exactly one img in the image section, so get(0) is always that
        // element.
        Elements images = doc.select("section[name=image] > img");

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();


        if(imageMediaPath == null) {
            //Get width and height
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream allocates no pixels and only fills
            // outWidth, outHeight and outMimeType.
            options.inJustDecodeBounds = true;
            InputStream inputStream = null;
            try {
                // A missing file is caught and ignored, so the image is still emitted, with
                // whatever size the options hold without a successful decode.
                inputStream = activity.getContentResolver().openInputStream(Uri.parse("file:///" + recipe.getImageURL()));
                // We start by calling decodeStream. This would skip reading the bitmap but will fill outWidth, outHeight and outMimeType.
                BitmapFactory.decodeStream(inputStream, null, options);
            }catch(FileNotFoundException e){

            }finally{
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch ( IOException e) {
                        //Ignore IOException
                    }
            }


            int height = options.outHeight;
            int width = options.outWidth;


            //Add recipe image
            images.get(0).attr("src","file:///"+recipe.getImageURL());

            // Written as "NNNpx" attributes so the scaling pass below can parse and shrink them.
            images.get(0).attr("width",width+"px");
            images.get(0).attr("height",height+"px");

        }else {

            images.get(0).attr("src", imageMediaPath);
        }
        // Set in both branches, so the alt text is always the recipe name.
        images.get(0).attr("alt",recipe.getName());

        //Add recipe's gradients
        Elements gradients = doc.select("section[name=gradients] > ul");

        List<Gradient> recipeGradients = recipe.getGradients();

        for(Gradient recipeGradient: recipeGradients){
            // append parses the description as HTML, so markup inside a gradient becomes real
            // elements, including any iframe the scaling pass later resizes.
            gradients.get(0).append("<li>"+recipeGradient.getDescription()+"</li>");
        }

        //Add recipe's steps instructions
        Elements steps = doc.select("section[name=steps]");
        // Newlines become break tags; the text lands after the steps heading, and the step images
        // follow it.
        steps.get(0).append(recipe.getSteps().replace("\n","</br>"));

        //Add recipe's steps images
        List<String> moreImages = recipe.getMoreImages();

        // Each extra image is measured the same way as the main image, appended after the steps
        // text, and followed by a break.
        for(String img: moreImages){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream inputStream = null;
            try {
                inputStream = activity.getContentResolver().openInputStream(Uri.parse("file:///" + img));
                // We start by calling decodeStream. This would skip reading the bitmap but will fill outWidth, outHeight and outMimeType.
                BitmapFactory.decodeStream(inputStream, null, options);
            }catch(FileNotFoundException e){

            }finally{
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch ( IOException e) {
                        //Ignore IOException
                    }
            }
            int height = options.outHeight;
            int width = options.outWidth;

            Element recipeImage = steps.get(0).appendElement("img");

            recipeImage.attr("width",width+"px");
            recipeImage.attr("height",height+"px");
            recipeImage.attr("src","file:///"+img);


            steps.get(0).append(""+"</br>");
        }
        //Fix width and height of external images
        Elements allIMGs = doc.getElementsByTag("img");

        // Content width in density-independent units is the screen width minus a margin on each
        // side. For example, 1080 px at density 3 with a 48 px margin gives 360 - 96/3 = 328.
        int screenContentWidth = (int) (metrics.widthPixels / metrics.density - (activity.getResources().getDimension(R.dimen.activity_vertical_margin) * 2)/metrics.density);

        for(Element img: allIMGs){
            String width = img.attr("width");
            String height = img.attr("height");

            if(width!=null && !width.isEmpty() && height!=null && !height.isEmpty()) {
                // Splitting at the first letter or percent sign keeps only the number, so "800px"
                // becomes 800.
                double widthNumber = Double.parseDouble(width.split("[a-zA-z%]")[0]);

                double scaleFactor = screenContentWidth/widthNumber;

                // Only shrinks: an image narrower than the content width keeps its size. For
                // example, 800x600 with width 328 gives factor 0.41, so the image becomes 328px by
                // (int)(600*0.41) = 246px.
                if(scaleFactor < 1){
                    double heightNumber = Double.parseDouble(height.split("[a-zA-z%]")[0]);
                    int newHeight = (int)(heightNumber*scaleFactor);
                    Log.d("calc",newHeight+" "+screenContentWidth);
                    img.attr("width", screenContentWidth+"px");
                    img.attr("height", newHeight+"px");
                }

            }
        }

        //Fix width and height of external videos
        Elements allIFRAMEs = doc.getElementsByTag("iframe");

        // Same shrinking rule for iframes; the template has none, so these can only come from HTML
        // inside gradient or step text.
        for(Element iframe: allIFRAMEs){
            String width = iframe.attr("width");
            String height = iframe.attr("height");

            if(width!=null && !width.isEmpty() && height!=null && !height.isEmpty()) {
                double widthNumber = Double.parseDouble(width.split("[a-zA-z%]")[0]);

                double scaleFactor = screenContentWidth/widthNumber;

                if(scaleFactor < 1){
                    double heightNumber = Double.parseDouble(height.split("[a-zA-z%]")[0]);
                    int newHeight = (int)(heightNumber*scaleFactor);
                    iframe.attr("width", screenContentWidth+"px");
                    iframe.attr("height", newHeight+"px");
                }

            }
        }
        //Fix width and height of divs
        Elements allDivs = doc.getElementsByTag("div");

        for(Element div: allDivs){
            String style = div.attr("style");

            // Prepends the rule so it comes before the div's existing style, and !important lets
            // it win over any width declared later.
            div.attr("style","width:100% !important;"+style);
            div.removeAttr("width");

        }


        // The font size comes from the Activity's own preferences, not from "LOGGED_USER", and
        // defaults to 14.
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        int textSize = preferences.getInt("fontSize",14);
        // Replaces any body style with the font size, wrapping, centering and zero margins.
        doc.body().attr("style","font-size:"+String.valueOf(textSize)+"px;word-wrap:break-word;overflow-x: auto;text-align:center;margin:0px;padding:0px;");

        doc.body().attr("dir","rtl");

        return doc.outerHtml();
    }

    /**
     * Builds the upload version: no screen scaling and no body styling, with itemprop attributes
     * marking name, image, author, ingredients and instructions. stepsImages is matched by index
     * to recipe.getMoreImages(), so that list needs at least as many entries.
     */
    public static String getRecipeAsHTML(Recipe recipe, Media recipeMainImage, List<Media> stepsImages, Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
        String json = sharedPref.getString("authorized_user", "");
        Gson gson = new Gson();
        User user = gson.fromJson(json, User.class);

        String html = "<article itemscope=\"\" itemtype=\"http://schema.org/Recipe\" name=\"recipe\">\n" +
                "<section name=\"name\">\n" +
                "<h1 itemprop=\"name\" style=\"text-align: center;color: #ff00ff;\">" + recipe.getName() + "</h1>\n" +
                "</section>\n" +
                "<section name=\"image\">\n" +
                "<img itemprop=\"image\" src=\"\" alt=\"\"/>\n" +
                "</section>\n" +
                "<h2 style=\"color: #800080;\">" + recipe.getName() + "</h2>\n" +
                "<section name=\"description\">\n" +
                "<p>" + recipe.getName() + ", معكم صديقة زاكي الشيف الموهوبة ," +
                "<strong><span style=\"color: #ff6600;\" itemprop=\"author\">" +
                user.getName() +
                "</span></strong></p>" +
                "</section>\n" +
                "<section name=\"gradients\">\n" +
                "<h3 style=\"color: #00ff00;\">المقادير</h3>\n" +
                "<ul style=\"padding:0px;\">\n" +
                "\n" +
                "</ul>\n" +
                "</section>\n" +
                "<section name=\"steps\" itemprop=\"recipeInstructions\">\n" +
                "<h3 style=\"color: #00ff00;\">الخطوات</h3>\n" +
                "\n" +
                "</section>\n" +
                "</article>";
        Document doc = Jsoup.parse(html, "utf-8");

        Elements images = doc.select("section[name=image] > img");

        if (recipeMainImage == null) {
            //Add recipe image
            images.get(0).attr("src", recipe.getImageURL());

            images.get(0).attr("width", "0px");

        } else {

            // The main image's local path is the fallback for measuring its size.
            ImageMeta imageMeta = getImageMeta(recipe, recipeMainImage, context, recipe.getImageURL());

            images.get(0).attr("src", imageMeta.url);
            images.get(0).attr("width", "" + imageMeta.width + "px");
            images.get(0).attr("height", "" + imageMeta.height + "px");

            // The class joins "aligncenter", the size style chosen by getImageMeta, and the media
            // id after a fixed prefix.
            images.get(0).attr("class", "aligncenter "+imageMeta.style+" wp-image-" + recipeMainImage.getId());


        }
        images.get(0).attr("alt", recipe.getName());

        //Add recipe's gradients
        Elements gradients = doc.select("section[name=gradients] > ul");

        List<Gradient> recipeGradients = recipe.getGradients();

        for (Gradient recipeGradient : recipeGradients) {
            gradients.get(0).append("<li itemprop=\"recipeIngredient\">" + recipeGradient.getDescription() + "</li>");
        }

        //Add recipe's steps instructions
        Elements steps = doc.select("section[name=steps]");
        steps.get(0).append(recipe.getSteps().replace("\n", "</br>"));
        // An extra break separates the steps text from the first step image.
        steps.get(0).append("</br>");

        //Add recipe's steps images

        for (int i = 0 ; i < stepsImages.size() ; i++) {

            Media stepMedia = stepsImages.get(i);

            // Passes the step image's own local path, so if it has no large size, its dimensions
            // are read from its own file.
            ImageMeta imageMeta = getImageMeta(recipe, stepMedia, context, recipe.getMoreImages().get(i));


            Element recipeImage = steps.get(0).appendElement("img");

            recipeImage.attr("src", imageMeta.url);
            recipeImage.attr("width", "" + imageMeta.width + "px");
            recipeImage.attr("height", "" + imageMeta.height + "px");

            recipeImage.attr("class", "aligncenter "+imageMeta.style+" wp-image-" + stepMedia.getId());


            steps.get(0).append("" + "</br>");
        }

        //Fix width of divs
        Elements allDivs = doc.getElementsByTag("div");

        for (Element div : allDivs) {
            String style = div.attr("style");

            // Same full-width rule as the preview variant.
            div.attr("style", "width:100% !important;" + style);
            div.removeAttr("width");

        }

        return doc.outerHtml();
    }

    /**
     * Uses the media's large size when the details, sizes and large entries are all non-null,
     * taking height, width and URL from it with style "size-large". Otherwise it measures the
     * local file at recipeImageURL and uses the media's rendered guid as URL with style
     * "size-full".
     */
    private static ImageMeta getImageMeta(Recipe recipe, Media media, Context context, String recipeImageURL) {

        ImageMeta meta = new ImageMeta();


        if ( media.getMediaDetails() != null && media.getMediaDetails().getSizes() != null
                && media.getMediaDetails().getSizes().getLarge() != null) {
            Large large = media.getMediaDetails().getSizes().getLarge();

            meta.height = large.getHeight();
            meta.width = large.getWidth();
            meta.url = large.getSourceUrl();
            meta.style = "size-large";
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream inputStream = null;
            try {
                // Same bounds-only decode as the preview variant; a missing file is ignored.
                inputStream = context.getContentResolver().openInputStream(Uri.parse("file:///" + recipeImageURL));
                // We start by calling decodeStream. This would skip reading the bitmap but will fill outWidth, outHeight and outMimeType.
                BitmapFactory.decodeStream(inputStream, null, options);
            } catch (FileNotFoundException e) {

            } finally {
                if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        //Ignore IOException
                    }
            }


            meta.height = options.outHeight;
            meta.width = options.outWidth;
            // The URL comes from the media even though the size comes from the local file.
            meta.url = media.getGuid().getRendered();
            meta.style = "size-full";
        }

        return meta;
    }

    /**
     * Plain holder for one image's size, URL and size style, filled only by getImageMeta.
     */
    static class ImageMeta {
        int height, width;
        String url;
        String style;
    }

}
