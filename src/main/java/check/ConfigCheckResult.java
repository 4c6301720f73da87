package check;

import java.util.ArrayList;

/**
 * The result of a configuration check: its errors and warnings, the code and message of the last
 * error, and the action an error asks of the user (1 location settings, 2 Bluetooth, 3 setup
 * wizard). A detailed result lists its warnings too; any result tells whether it has some.
 */
public class ConfigCheckResult {
	private final ArrayList<CheckItem> items = new ArrayList<>();
	private final ArrayList<CheckItem> errors = new ArrayList<>();
	private int warnings;
	private boolean detailed;
	private int resultCode;
	private String resultType = "O";
	private String errorMessage;
	private int requiredAction;

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public void addError(int code, String message) {
		CheckItem item = new CheckItem(code, CheckItem.ERROR, message);
		items.add(item);
		errors.add(item);
		resultCode = code;
		resultType = "E";
		errorMessage = message;
	}

	/** An error that the user's action fixes; the first such action is kept. */
	public void addAlertError(int code, String message, int action) {
		addError(code, message);
		if (requiredAction == 0)
			requiredAction = action;
	}

	public void addWarning(String message) {
		warnings++;
		if (detailed)
			items.add(new CheckItem(0, CheckItem.WARNING, message));
	}

	/** An error found by a check run after this one, such as a server that does not answer. */
	public void addItem(int code, String message) {
		addError(code, message);
	}

	public ArrayList<CheckItem> getErrors() {
		return errors;
	}

	public ArrayList<CheckItem> getItems() {
		return items;
	}

	public boolean hasWarning() {
		return warnings > 0;
	}

	public boolean isOk() {
		return errors.isEmpty() && resultCode == 0;
	}

	public boolean isValid() {
		return isOk();
	}

	/** The action the first alert error asks for, 0 for none. */
	public int getRequiredAction() {
		return requiredAction;
	}

	/** Every finding listed, one a line. */
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		for (CheckItem item : items)
			sb.append(sb.length() > 0 ? "\n" : "").append(item.getMessage());
		return sb.toString();
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
