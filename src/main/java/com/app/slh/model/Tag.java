/*
 * Holds one tag with an id, name, cloud id, last-edit date and deleted marker. Apart from the id,
 * every field can be changed through a setter.
 */
package com.app.slh.model;

import java.util.Date;

public class Tag {
	long _id = -1;
	long _cloudID = -1;
	long _deleted = -1;

	String _name = "";
	Date _lastEdit;

	/**
	 * Leaves the defaults in place: id, cloudID and deleted are -1, the name is "" and lastEdit is
	 * null.
	 */
	public Tag() {
	}

	/**
	 * Each Long argument is unboxed, so passing null throws NullPointerException.
	 */
	public Tag(Long id, String name, Long cloudID, Date lastEdit, Long deleted) {
		_id = id;
		_name = name;
		_lastEdit = lastEdit;
		_cloudID = cloudID;
		_deleted = deleted;
	}

	public Long getCloudID() {
		return _cloudID;
	}

	public long getDeleted() {
		return _deleted;
	}

	public Long getID() {
		return _id;
	}

	public Date getLastEdit() {
		return _lastEdit;
	}

	public String getName() {
		return _name;
	}

	public void setCloudID(long _cloudID) {
		this._cloudID = _cloudID;
	}

	public void setDeleted(long _deleted) {
		this._deleted = _deleted;
	}

	public void setLastEdit(Date _lastEdit) {
		this._lastEdit = _lastEdit;
	}

	public void setName(String _name) {
		this._name = _name;
	}

}
