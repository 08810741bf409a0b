/*
 * ORMLite entity that stores one favorite post as its JSON text, keyed by the _id column, together
 * with a docid and the date it was added.
 */
package com.calnelix.model.orm;

import com.j256.ormlite.field.DatabaseField;
import com.calnelix.zaki.util.DateConverter;

import java.util.Date;

public class FavoritePost {
	/**
	 * With id = true rather than a generated id, the caller must set this value before the row is
	 * saved.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField
	private long docid;

	@DatabaseField
	private String postAsJSON;
	
	/**
	 * Rows inserted without this column get the default text; DateConverter is the persister that
	 * converts between Date and the stored value.
	 */
	@DatabaseField(defaultValue="2016-01-01 00:00:00", persisterClass = DateConverter.class)
	private Date addedDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPostAsJSON() {
		return postAsJSON;
	}

	public void setPostAsJSON(String json) {
		this.postAsJSON = json;
	}

	public Date getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
	}

	public long getDocid() {
		return this.docid;
	}

	public void setDocid(long docid) {
		this.docid = docid;
	}

}
