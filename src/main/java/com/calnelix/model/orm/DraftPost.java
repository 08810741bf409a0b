package com.calnelix.model.orm;

import com.j256.ormlite.field.DatabaseField;
import com.calnelix.zaki.util.DateConverter;

import java.io.Serializable;
import java.util.Date;

/**
 * ORMLite row for an unpublished recipe; the recipe is stored as a JSON string. The id is given by
 * the database on the first save.
 */
public class DraftPost implements Serializable {

	/**
	 * 0 until the first save; ORMLite then fills in the generated id, so saving a row with id 0
	 * inserts a new one.
	 */
	@DatabaseField(columnName = "_id", generatedId = true)
	private long id;

	@DatabaseField
	private String postAsJSON;

	/**
	 * Stored through DateConverter rather than ORMLite's default date handling.
	 */
	@DatabaseField(persisterClass = DateConverter.class)
	private Date addedDate;

	public long getId() {
		return id;
	}

	public String getPostAsJSON() {
		return postAsJSON;
	}

	public void setPostAsJSON(String json) {
		this.postAsJSON = json;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
	}
}
