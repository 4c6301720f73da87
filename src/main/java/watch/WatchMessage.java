package watch;

import java.nio.charset.StandardCharsets;

/**
 * A message between the phone and the watch app: its type and an optional payload, sent as the
 * text "type;payload" (3: a watch is connected; 8: none is).
 */
public class WatchMessage {
	private final int type;
	private final String payload;

	public WatchMessage(int type, String payload) {
		this.type = type;
		this.payload = payload;
	}

	public WatchMessage(int type) {
		this(type, "");
	}

	public byte[] encode() {
		return (type + ";" + payload).getBytes(StandardCharsets.UTF_8);
	}
}
