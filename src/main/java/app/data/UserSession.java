/*
 * Holds a user's session data (credentials, token, level, status, location, language, nickname,
 * device registration) and converts it to and from JSON. The constructors read whichever keys are
 * present and leave the rest at Java defaults; toString writes them back out as a JSON string.
 */
package app.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to read from JSON and write to JSON
 */
public class UserSession implements Serializable {

	// userName
	private String username;

	private String password;

	private String nickname;

	// token
	private String token;

	// device registered
	private boolean deviceRegistered;

	private int level;

	private int status;

	private String location;

	private String language;

	public UserSession() {
	}

	/**
	 * Constructor from string Uses JSONObject
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public UserSession(String json) throws JSONException {
		// Parses the text and delegates, so malformed JSON throws JSONException before any field
		// is set.
		this(new JSONObject(json));
	}

	/**
	 * Constructor from JSON Object
	 * 
	 * @param json
	 * @throws JSONException
	 */
	public UserSession(JSONObject json) throws JSONException {
		// A null object yields the same empty session as the no-argument constructor.
		if (json != null) {
			if (json.has("userName")) {
				this.setUsername(json.getString("userName"));
			}
			// Both spellings are accepted; when both keys exist, "username" is read second and
			// wins.
			if (json.has("username")) {
				this.setUsername(json.getString("username"));
			}
			if (json.has("token")) {
				this.setToken(json.getString("token"));
			}
			if (json.has("level")) {
				// Typed getters such as getInt and getBoolean throw JSONException when a present
				// value can't be converted, which aborts construction.
				this.setLevel(json.getInt("level"));
			}
			if (json.has("status")) {
				this.setStatus(json.getInt("status"));
			}
			if (json.has("location")) {
				this.setLocation(json.getString("location"));
			}
			if (json.has("language")) {
				this.setLanguage(json.getString("language"));
			}
			if (json.has("nickname")) {
				this.setNickname(json.getString("nickname"));
			}
			if (json.has("deviceRegistered")) {
				this.setDeviceRegistered(json.getBoolean("deviceRegistered"));
			}
			if (json.has("password")) {
				this.setPassword(json.getString("password"));
			}
		}
	}

	/**
	 * provide getters and setters for all properties
	 */
	public String getLanguage() {
		return language;
	}

	public int getLevel() {
		return level;
	}

	public String getLocation() {
		return location;
	}

	/**
	 * Returns nickname if set, otherwise username
	 * @return nickname
	 */
	public String getNickname() {
		// Null and empty nicknames both fall back to the username, which may itself be null.
		if (this.nickname!=null && this.nickname.length()!=0){
			return nickname;
		}
		return this.getUsername();
	}

	public String getPassword() {
		return password;
	}

	public int getStatus() {
		return status;
	}

	public String getToken() {
		return token;
	}

	public String getUsername() {
		return username;
	}

	public boolean isDeviceRegistered() {
		return deviceRegistered;
	}

	public void setDeviceRegistered(boolean deviceRegistered) {
		this.deviceRegistered = deviceRegistered;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String toString() {
		try {
			// org.json's put removes the key when given null, so unset fields such as a null token
			// are absent from the output.
			JSONObject json = new JSONObject();
			// The key is written as "username", which the JSON constructor reads, so this output
			// can be parsed back.
			json.put("username", this.getUsername());
			json.put("token", this.getToken());
			json.put("level", this.getLevel());
			json.put("status", this.getStatus());
			json.put("location", this.getLocation());
			json.put("language", this.getLanguage());
			// Writes the result of getNickname, so an unset nickname goes out as the username and
			// a session rebuilt from this JSON then has the username as its nickname.
			json.put("nickname", this.getNickname());
			json.put("password", this.getPassword());
			json.put("deviceRegistered", this.isDeviceRegistered());
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Prints the stack trace and returns null instead of a string.
			return null;
		}
	}
}
