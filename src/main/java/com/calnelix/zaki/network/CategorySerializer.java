/*
 * Makes Gson write a Category as the bare primitive from getID() instead of a full object, once
 * this adapter is registered.
 */
package com.calnelix.zaki.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.calnelix.model.Category;

import java.lang.reflect.Type;

public class CategorySerializer implements JsonSerializer<Category> {
    @Override
    public JsonElement serialize(Category category, Type typeOfCategory, JsonSerializationContext context) {
        return new JsonPrimitive(category.getID());
    }
}
