/*
 * Holds one setlist's header data: name, creation and gig details, a public flag and a cloud id.
 * The deleted and deprecated markers are not constructor arguments; they start at 0 and change
 * only through their setters.
 */
package com.app.slh.model;

import com.app.slh.helpers.DateConverter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SetlistItem {

	long cloudID = -1;
	long _deleted = 0;
	long deprecated = 0;
	long id;
	Date created;
	String name;
	int makePublic;
	String createdByUserName;
	Date lastEdit;
	String gigLocation;
	Date gigDate;

	/**
	 * Fills the defaults for a new setlist. Created and lastEdit come from
	 * DateConverter.getCurrentUTCDate(), gigDate is the local system time, makePublic is 0, user
	 * name and location are empty, and cloudID is -1.
	 */
	public SetlistItem(Long id, String name) {
		this(id, name, DateConverter.getCurrentUTCDate(), 0, "", DateConverter.getCurrentUTCDate(), "", new Date(System.currentTimeMillis()), new Long(-1));
	}

	public SetlistItem(Long id, String name, Date created, int makePublic,
			String createdByUserName, Date lastEdit, String gigLocation, Date gigDate, Long cloudID) {
		// The Long id and cloudID are unboxed into long fields, so a null for either throws
		// NullPointerException.
		this.id = id;
		this.name = name;
		this.created = created;
		this.makePublic = makePublic;
		this.createdByUserName = createdByUserName;
		this.lastEdit = lastEdit;
		this.gigLocation = gigLocation;
		this.gigDate = gigDate;
		this.cloudID = cloudID;
	}

	public long getCloudID() {
		return cloudID;
	}

	public Date getCreated() {
		return created;
	}

	public String getCreatedByUserName() {
		return createdByUserName;
	}

	public Long getDeleted() {
		return _deleted;
	}

	public Long getDeprecated() {
		return deprecated;
	}

	public Date getGigDate() {
		return gigDate;
	}

	public String getGigLocation() {
		return gigLocation;
	}

	public long getID() {
		return id;
	}

	public Date getLastEdit() {
		return lastEdit;
	}

	public int getMakePublic() {
		return makePublic;
	}

	public String getName() {
		return name;
	}

	public void setDeleted(long _deleted) {
		this._deleted = _deleted;
	}

	public void setDeprecated(long deprecated) {
		this.deprecated = deprecated;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Prints the created date as two-digit day/month/year in parentheses, then the name, so
		// created must be set.
		return "(" + new SimpleDateFormat("dd/MM/yy").format(created) + ") "
				+ name;
	}

}
