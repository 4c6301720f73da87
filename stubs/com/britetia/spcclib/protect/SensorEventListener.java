package com.britetia.spcclib.protect;

/**
 * Stand-in for the rugged-phone vendor's sensor listener class, which can't be had here: only its
 * nested OutOfRangeException, which SPCCUtil.setBandwidthLimit throws.
 */
public class SensorEventListener {
	public static class OutOfRangeException extends Exception {
		public OutOfRangeException(String message) {
			super(message);
		}
	}
}
