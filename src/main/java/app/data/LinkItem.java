/*
 * Pairs a value with display text and renders it as HTML: an anchor when a URL is present, plain
 * text otherwise.
 */
package app.data;

import app.util.StringUtils;

public class LinkItem {
	private Object value;
	private String url;
	private String text;

	public LinkItem(Object value, String text) {
		this.value = value;
		this.text = text;

	}

	public Object getValue() {
		return value;
	}

	public String getUrl() {
		return url;
	}

	public String getText() {
		return text;
	}

	public String toHtml() {
		if (StringUtils.isBlank(this.url)) {
			return getText();
		}
		return "<a style=\"vlink:#204580; alink:#204580\" href=\"" + (this.getUrl().startsWith("http")?this.getUrl():"http://"+this.getUrl()) + "\">"
				+ getText() + "</a> ";
	}

	public boolean hasValue() {
		return !StringUtils.isBlank(this.value);
	}
	
	public boolean hasUrl() {
		return !StringUtils.isBlank(this.url);
	}
	public boolean isNumber() {
		// Only Long and Integer count, so a Double or Short value returns false.
		return (this.value instanceof Long || this.value instanceof Integer);
	}
	
}
