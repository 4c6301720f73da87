/*
 * Computes the last value reached when stepping from start toward end by step, without passing
 * end.
 */
package app.util2;

public abstract class ProgressionUtils {
	private static final int modularDifference(int a, int b, int modulus) {
		return modulo(modulo(a, modulus) - modulo(b, modulus), modulus);
	}

	public static final int getProgressionLastElement(int start, int end, int step) {
		if (step > 0) {
			if (start < end) {
				// E.g. start 0, end 10, step 3: the difference is 1, so end becomes 9. A step of 0
				// throws.
				end -= ProgressionUtils.modularDifference(end, start, step);
			}
		} else {
			if (step >= 0) {
				throw new IllegalArgumentException("Step is zero.");
			}
			if (start > end) {
				end += ProgressionUtils.modularDifference(start, end, -step);
			}
		}
		return end;
	}

	private static final int modulo(int value, int divisor) {
		int remainder;
		return ((remainder = value % divisor) < 0) ? (remainder + divisor) : remainder;
	}
}
