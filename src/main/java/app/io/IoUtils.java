/*
 * Closes a resource that may be null. With a parent throwable, a close failure is added to it as
 * suppressed; without a parent, the failure propagates.
 */
package app.io;


import java.io.Closeable;
import java.io.IOException;

public abstract class IoUtils {
	public static final void closeAndAddSuppressed(Closeable maybeNull, Throwable parent) throws IOException {
		if (maybeNull != null) {
			if (parent == null) {
				maybeNull.close();
			} else {
				try {
					maybeNull.close();
				} catch (Throwable child) {
					parent.addSuppressed(child);
				}
			}
		}
	}
}
