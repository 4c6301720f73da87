/*
 * Exception holding a detail string beside its message, plus an integer code that stays 0 when the
 * two-argument constructor is used.
 */
package app.error;

public class CodedException extends Exception {
	private String detail;

	private int code;

	public String getDetail() {
		return this.detail;
	}

	public int getCode() {
		return this.code;
	}

	public CodedException(String detail, String message) {
		super(message);
		this.detail = detail;
	}

	public CodedException(String detail, String message, int code) {
		super(message);
		this.detail = detail;
		this.code = code;
	}
}
