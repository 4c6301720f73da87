package check;

/**
 * One finding of a configuration check.
 */
public class CheckItem {
	public static final int WARNING = 1;
	public static final int ERROR = 3;

	private final int code;
	private final int severity;
	private final String message;

	public CheckItem(int code, int severity, String message) {
		this.code = code;
		this.severity = severity;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	/** ERROR (3) or WARNING (1). */
	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}
}
