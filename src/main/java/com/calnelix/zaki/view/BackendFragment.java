/*
 * Holds the post list of the last listing together with the category, search text, sort order and
 * author it was loaded for, so the list can be reused while those stay the same. A separate
 * category and author pair is kept for search.
 */
package com.calnelix.zaki.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.calnelix.model.Category;
import com.calnelix.model.Post;

import java.util.ArrayList;

public class BackendFragment extends Fragment {


    Category category;
    Category categoryForSearch;

    private String orderBy;
    private int author;
    private String query;
    private int authorForSearch;
    private ArrayList<Post> posts;



    public void setDataForSearch(Category categoryForSearch, int authorForSearch) {
        this.categoryForSearch = categoryForSearch;
        this.authorForSearch = authorForSearch;
    }

    public Category getCategoryForSearch() {
        return categoryForSearch;
    }

    public int getAuthorForSearch() {
        return authorForSearch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Returns the held list when nothing differs, and on any difference starts a new empty list
     * for the caller to fill. Before setPosts is ever called, a first call with null arguments and
     * author 0 matches the defaults and returns null.
     */
    public ArrayList<Post> getPosts(Category category,String q,String orderBy,int author) {

        boolean changed=false;
        // categories are compared by ID, strings by content
        if((category!=this.category&&(category==null||this.category==null||category.getID()!=this.category.getID()))
                ||(q!=this.query&&(q==null||!q.equals(this.query)))
                ||(orderBy!=this.orderBy&&(orderBy==null||!orderBy.equals(this.orderBy)))
                ||this.author!=author){
            changed = true;
        }
        if(changed){
            this.category = category;
            this.query = q;
            this.orderBy = orderBy;
            posts=new ArrayList<Post>();
        }

        return posts;
    }

    /**
     * Stores the list with its key, so a later getPosts with the same four values returns this
     * same list instance.
     */
    public void setPosts(Category category, String query, String orderBy, int author, ArrayList<Post> posts){
        this.category = category;
        this.query = query;
        this.orderBy = orderBy;
        this.author = author;
        this.posts = posts;
    }
}
