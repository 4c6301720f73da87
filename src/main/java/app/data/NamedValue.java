/*
 * Pairs a value with a label; toString returns only the name, so string conversion shows the
 * label.
 */
package app.data;

public class NamedValue {
	public Object value;
	public String name;

	public NamedValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
