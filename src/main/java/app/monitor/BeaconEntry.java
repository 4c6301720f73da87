/*
 * Holds one beacon entry as read-only values: a label, an identifier, a title, an enabled flag and
 * the BundleTask passed in as its source. label has no getter here.
 */
package app.monitor;

import app.device.BundleTask;

public class BeaconEntry {

	private String label;
	private BundleTask source;
	private String identifier;
	private String title;
	private boolean enabled;
	
	public BeaconEntry(String label, String identifier, String title, boolean enabled, BundleTask s) {
		this.label=label;
		this.identifier = identifier;
		this.title = title;
		this.enabled = enabled;
		this.source = s;
	}
	
	public String getTitle() {
		return title;
	}
	
	public BundleTask getSource() {
		return source;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
