/*
 * Exception carrying a code, an argument array, a message, a category and its creation time, with
 * helpers that turn it into text for logs. The four-argument constructor fills these fields and
 * stamps the time. The cause-only constructor sets none of them, so their getters return null and
 * the timestamp stays zero.
 */
package app.error;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppException extends Exception {

	String origin;

	String code;

	String[] args;

	String message;

	long timestamp;

	String category;

	String detail;

	public AppException(Throwable cause) {
	}

	public String getOrigin() {
		return this.origin;
	}

	public String getErrorMessage() {
		return this.message;
	}

	public String describeDefault() {
		return "Generic Error, without description";
	}

	public String getCode() {
		return this.code;
	}

	/**
	 * Captures printStackTrace output in a string writer so the trace can be logged or shown as
	 * plain text.
	 */
	public String getStackTraceText() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		printStackTrace(pw);
		String sStackTrace = sw.toString();
		return sStackTrace;
	}

	public String getDetail() {
		return this.detail;
	}

	public String getCategory() {
		// A null category reads as the fixed fallback text rather than null.
		return this.category == null ? "Unknow" : this.category;
	}

	public AppException(String Code, String[] Args, String Message, String Category) {
		super(Message);
		this.code = Code;
		this.args = Args;
		this.message = Message;
		this.timestamp = System.currentTimeMillis();
		this.category = Category;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public String toString() {
		DateFormat date = new SimpleDateFormat("HH:mm:ss");

		// Only the time of day is printed; fields that are null print as "null", and
		// super.toString adds the class name and message.
		return "[" + date.format(new Date(this.timestamp)) + "] " + getErrorMessage() + " " + getCategory() + " "
				+ getDetail() + " " + getOrigin() + " " + super.toString();
	}
}
