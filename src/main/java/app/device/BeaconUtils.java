/*
 * Builds a text identifier for an AltBeacon beacon and compares two beacons by that identifier,
 * ignoring case.
 */
package app.device;

import org.altbeacon.beacon.Beacon;

public abstract class BeaconUtils {
	public static boolean sameBeacon(Beacon first, Beacon second) {
		String bid1 = getBeaconId(first);
		String bid2 = getBeaconId(second);
		return bid1.equalsIgnoreCase(bid2);
	}

	public static String getBeaconId(Beacon beacon) {
		String id = "";
		if (beacon != null) {
			if (beacon.getId1() != null)
				id += beacon.getId1().toString();
			// id2 and id3 are appended only for a non-zero type code, and failing lookups are
			// skipped; a null beacon yields "", so two null beacons compare equal.
			if (beacon.getBeaconTypeCode() != 0) {
				try {
					if (beacon.getId2() != null)
						id += "-" + beacon.getId2().toString();
				} catch (Exception e) {
				}
				try {
					if (beacon.getId3() != null)
						id += "-" + beacon.getId3().toString();
				} catch (Exception e) {
				}
			}
		}
		return id;
	}
}
