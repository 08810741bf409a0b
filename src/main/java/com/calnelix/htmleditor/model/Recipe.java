/*
 * Holds one recipe's editable data and reports each change to registered listeners through a
 * PropertyChangeSupport. That data is the name, main image path, step text, category, and lists of
 * gradients and extra images. The support object is created lazily by startObserveChanges, so
 * mutations made before any listener is registered update the fields without firing anything.
 * Scalar setters fire old and new values only when the value really changes. List operations fire
 * under the list's property name with null on one or both sides, so listeners learn that the list
 * changed rather than getting an exact diff. The whole-list setters only replace the reference and
 * fire nothing.
 */
package com.calnelix.htmleditor.model;

import com.calnelix.model.Category;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Represents a Recipe:
 *  - name: the name of the recipe e.g. Chocolate Chip Cookie, Lemon Chicken, ...
 *  - imageURL: the path of the main recipe image
 *  - steps: describes the process of making the recipe.
 */

public class Recipe implements Serializable{
    private String name, steps;
    /**
     * Starts as an empty string, while name and steps start as null.
     */
    private String imageURL = "";
    /**
     * Neither list has an initializer, so setGradients and setMoreImages must run before any add,
     * remove, swap or set call that dereferences them.
     */
    private List<Gradient> gradients;
    private List<String> moreImages;

    private Category category = Category.DEFAULT;


    /**
     * Transient, so it is not serialized; after deserialization it is null until
     * startObserveChanges runs again, which is why every fire call checks it first.
     */
    private transient PropertyChangeSupport pcs;

    /**
     * Each call adds the listener again, and PropertyChangeSupport keeps duplicates, so
     * registering the same listener twice delivers every event to it twice.
     */
    public void startObserveChanges(PropertyChangeListener listener){
        if(this.pcs == null){
            pcs = new PropertyChangeSupport(this);
        }
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * Does nothing when no listener was ever registered, because the support object does not exist
     * yet.
     */
    public void stopObserveCahanges(PropertyChangeListener listener){
        if(pcs != null){
            pcs.removePropertyChangeListener(listener);
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        // True when exactly one side is null or both are non-null and unequal: null to "Soup"
        // fires, while "Soup" to "Soup" and null to null do not.
        if((this.name != null && !this.name.equals(name)) || (name != null && !name.equals(this.name))) {
            String oldValue = this.name;
            this.name = name;
            if(pcs != null){
                // Fired after the field is assigned, so a listener that calls getName sees the new
                // value.
                pcs.firePropertyChange("name", oldValue,name);
            }
        }
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        // Because the field starts as "", calling setImageURL("") on a fresh recipe changes
        // nothing and fires nothing.
        if((this.imageURL != null && !this.imageURL.equals(imageURL)) || (imageURL != null && !imageURL.equals(this.imageURL))) {
            String oldValue = this.imageURL;
            this.imageURL = imageURL;
            if(pcs != null){
                pcs.firePropertyChange("imageURL", oldValue,imageURL);
            }
        }
    }

    public List<Gradient> getGradients() {
        return gradients;
    }

    public void addGradient(Gradient gradient) {
        // The element is added even when null, but only a non-null addition produces an event.
        this.gradients.add(gradient);

        if(gradient != null){
            if(pcs != null){
                // Old value null with the added item as new value, which PropertyChangeSupport
                // always delivers since the values cannot be equal.
                pcs.firePropertyChange("gradients",null, gradient);
            }
        }
    }

    public void removeGradient(int position) {
        // List.remove(int) throws for a position outside the list; a null element that is removed
        // fires no event.
        Gradient gradientToRemove = gradients.remove(position);

        if(gradientToRemove != null){
            if(pcs != null){
                pcs.firePropertyChange("gradients",gradientToRemove,null);
            }
        }
    }
    public void swapGradients(int fromPosition, int toPosition) {
        Collections.swap(gradients, fromPosition,toPosition);

        if(pcs != null){
            // With both values null, PropertyChangeSupport still delivers the event, so listeners
            // must reread the list to see the new order; swapping an index with itself fires too.
            pcs.firePropertyChange("gradients",null,null);
        }
    }
    public void setGradient(int position, String gradient) {
        // Compares the description text, not Gradient objects, and the change is made in place on
        // the existing element, so the list and element references stay the same.
        String oldValue = this.gradients.get(position).getDescription();
        if((oldValue != null && !oldValue.equals(gradient)) || (gradient != null && !gradient.equals(oldValue))){
            this.gradients.get(position).setDescription(gradient);
            if(pcs != null){
                pcs.firePropertyChange("gradients", oldValue,gradient);
            }
        }
    }


    public void setGradients(List<Gradient> gradients) {
        // Stores the given list itself, so later add, remove and swap calls also change the
        // caller's list; no event is fired.
        this.gradients = gradients;
    }

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        if((this.steps != null && !this.steps.equals(steps)) || (steps != null && !steps.equals(this.steps))) {
            String oldValue = this.steps;
            this.steps = steps;
            if(pcs != null){
                pcs.firePropertyChange("steps", oldValue,steps);
            }
        }
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        if((this.category != null && !this.category.equals(category)) || (category != null && !category.equals(this.category))) {
            Category oldValue = this.category;
            this.category = category;
            if(pcs != null){
                pcs.firePropertyChange("category", oldValue,category);
            }
        }
    }

    public List<String> getMoreImages() {
        return moreImages;
    }
    public void addImage(String image) {
        this.moreImages.add(image);

        if(image != null){
            if(pcs != null){
                pcs.firePropertyChange("moreImages",null, image);
            }
        }
    }

    public void removeImage(int position) {
        String imageToRemove = moreImages.remove(position);

        if(imageToRemove != null){
            if(pcs != null){
                pcs.firePropertyChange("moreImages",imageToRemove,null);
            }
        }
    }

    public void setImage(int position, String image) {
        String oldValue = this.moreImages.get(position);
        if ((oldValue != null && !oldValue.equals(image)) || (image != null && !image.equals(oldValue))) {
            // Replaces the entry at the same position; the event carries the old and new path
            // strings.
            this.moreImages.set(position, image);
            if (pcs != null) {
                pcs.firePropertyChange("moreImages", oldValue, image);
            }
        }
    }

    public void swapImages(int fromPosition, int toPosition) {
        Collections.swap(moreImages, fromPosition,toPosition);

        if(pcs != null){
            pcs.firePropertyChange("moreImages",null,null);
        }
    }
    public void setMoreImages(List<String> moreImages) {
        // Like setGradients, stores the caller's list and fires no event.
        this.moreImages = moreImages;
    }

}
