/*
 * Serializable holder for one text value, set and read only through its setter and getter.
 */
package com.calnelix.htmleditor.model;

import java.io.Serializable;

/**
 * One ingredient line of a recipe.
 */
public class Gradient implements Serializable {

    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
