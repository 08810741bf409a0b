package com.calnelix.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for a category. Two categories are equal when their ids are, so one rebuilt from
 * JSON still matches the list it came from.
 */
public class Category implements Serializable {

    /**
     * The "no category chosen" entry at the top of the editor's list.
     */
    public static Category DEFAULT = new Category(0, "اختر التصنيف");

    @SerializedName("ID")
    @Expose
    private int ID;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("slug")
    @Expose
    private String slug;
    @SerializedName("image")
    @Expose
    private String image;

    public Category(int ID, String name) {
        this.ID = ID;
        this.name = name;
    }

    public int getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getImage() {
        return image;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so DEFAULT, whose id is 0, equals any category with ID 0, whatever
        // its name.
        return o instanceof Category && ((Category) o).ID == ID;
    }

    @Override
    public int hashCode() {
        // The id as the hash keeps hashCode in step with equals.
        return ID;
    }

    @Override
    public String toString() {
        // Returns the name, so a view that prints the object shows the category's name.
        return name;
    }
}
