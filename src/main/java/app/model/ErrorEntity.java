/*
 * Represents one row of the error table: id, timestamp, error code, user-facing and technical
 * descriptions, user and stack trace. Helpers format the timestamp for display.
 */
package app.model;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ErrorEntity {
	private long id;
	private Timestamp timestamp;
	private String errorCode;
	private String descriptionUser;
	private String descriptionTech;
	private String user;
	private String stacktrace;

	/**
	 * Parameter order follows the table's column order, which ErrorStore relies on when it passes
	 * cursor columns 0 to 6 in sequence.
	 */
	public ErrorEntity(long id, Timestamp timestamp, String errorCode,
			String descriptionError_user, String descriptionError_tech,
			String user, String stacktrace) {
		super();
		this.id = id;
		this.timestamp = timestamp;
		this.errorCode = errorCode;
		this.descriptionUser = descriptionError_user;
		this.descriptionTech = descriptionError_tech;
		this.user = user;
		this.stacktrace = stacktrace;
	}


	/**
	 * @return formatted date as "dd MMM"
	 */
	public String getFormattedDate(){
		// Timestamp extends Date, so it formats directly; a new formatter on each call prints the
		// day and short month name in the default locale.
		return (new SimpleDateFormat("dd MMM")).format(this.getTimestamp());
	}
	public String getDescriptionTech() {
		return descriptionTech;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getStacktrace() {
		return stacktrace;
	}


	/**
	 * @return formatted time as "HH:mm"
	 */
	public String getFormattedTime(){
		// Uses 24-hour time, so two in the afternoon prints as 14:00 and two at night as 02:00.
		return (new SimpleDateFormat("HH:mm")).format(this.getTimestamp());
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public String toString() {
        return  "ErrorEntity [id=" + this.id
				+ ", timestamp=" + this.timestamp
				+ ", errorCode=" + this.errorCode
				+ ", descriptionError_user=" + this.descriptionUser
				+ ", descriptionError_tech=" + this.descriptionTech
				+ ", user=" + this.user
				+ ", stacktrace=" + this.stacktrace
				+ "]";
    }
}
