package app.data;

/**
 * Limits of one web call: the number of attempts and the timeouts in milliseconds. A timeout of 0
 * or less leaves the client's default in place.
 */
public class CallParams {
	private int maxRetries;
	private int connectTimeout;
	private int readTimeout;

	public CallParams(int maxRetries, int connectTimeout, int readTimeout) {
		this.maxRetries = maxRetries;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	@Override
	public String toString() {
		return "[maxRetries=" + maxRetries + ", connectTimeout=" + connectTimeout + ", readTimeout=" + readTimeout + "]";
	}
}
