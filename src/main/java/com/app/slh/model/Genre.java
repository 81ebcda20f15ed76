/*
 * Holds one genre with the same shape as Artist: an id, name, cloud id and last-edit date set by
 * the constructor and exposed through getters.
 */
package com.app.slh.model;

import java.util.Date;

public class Genre {
	long id = -1;
	long cloudID = -1;

	String name;
	Date lastEdit;

	public Genre(Long id, String name, Long cloudID, Date lastEdit) {
		this.id = id;
		this.name = name;
		this.lastEdit = lastEdit;
		this.cloudID = cloudID;
	}

	public Long getCloudID() {
		return cloudID;
	}

	public Long getID() {
		return id;
	}

	public Date getLastEdit() {
		return lastEdit;
	}

	public String getName() {
		return name;
	}

}
