/*
 * Holds one artist as an id, name, cloud id and last-edit date, all set by the constructor and
 * read back through getters.
 */
package com.app.slh.model;

import java.util.Date;

public class Artist {
	long id;

	String name;
	Date lastEdit;
	long cloudID = -1;

	public Artist(Long id, String name, Long cloudID, Date lastEdit) {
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
