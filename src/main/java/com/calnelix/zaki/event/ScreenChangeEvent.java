/*
 * No method changes the image, name, type and push flag after the constructor sets them, and
 * getters expose each one. Equality and hashing use all four fields, so equal events give equal
 * hashes and can serve as map or set keys.
 */
package com.calnelix.zaki.event;

import java.io.Serializable;
import java.util.Arrays;

public class ScreenChangeEvent implements Serializable {

    private String image;
    private String name;
    private int type;
    private boolean push;

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isPush() {
        return push;
    }

    public ScreenChangeEvent(String image, String name, int type, boolean push){
        this.image = image;
        this.name = name;
        this.type = type;
        this.push = push;
    }

    @Override
    public String toString() {
        // Only the name is printed, so two events that differ only in image, type or push look the
        // same in logs.
        return "ScreenChangeEvent{" +
                "name='" + name +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ScreenChangeEvent.class != o.getClass()) return false;
        ScreenChangeEvent that = (ScreenChangeEvent) o;
        // Two events whose image is null are equal when the other fields are, as hashCode also
        // hashes the null image.
        return type == that.type &&
                push == that.push &&
                (image == null ? that.image == null : image.equals(that.image)) &&
                name.equals(that.name);
    }

    @Override
    public int hashCode() {

        // The int and the boolean are boxed into the array, and Arrays.hashCode counts a null
        // image as 0.
        return Arrays.hashCode(new Object[]{image, name, type, push});
    }
}
