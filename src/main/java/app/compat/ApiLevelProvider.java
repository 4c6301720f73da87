package app.compat;

import app.base.BaseApiProvider;
import app.modern.ModernRandomSource;
import app.random.RandomSource;

import java.lang.reflect.Field;

public class ApiLevelProvider extends BaseApiProvider {

	/**
	 * Class initialization runs the reflective lookup once, on first use of apiLevel.
	 */
	private static final class SdkHolder {
		public static final SdkHolder INSTANCE = new SdkHolder();
		public static final Integer apiLevel;

		// Build.VERSION.SDK_INT read reflectively; stays null when unavailable or not positive
		static {
			Integer parsed = null;
			try {
				Class<?> buildVersion = Class.forName("android.os.Build$VERSION");
				Field field = buildVersion.getField("SDK_INT");
				Object value = field.get(null);
				parsed = (value instanceof Integer) ? (Integer) value : null;
			} catch (Throwable ignored) {
				parsed = null;
			}
			apiLevel = (parsed != null && parsed > 0) ? parsed : null;
		}
	}

	private final boolean supportsApi(int requiredLevel) {
		Integer actual = SdkHolder.apiLevel;
		// An unknown level (not on Android, or not positive) counts as supported, so the newer
		// path is the default.
		return actual == null || actual >= requiredLevel;
	}

	@Override
	public RandomSource createRandom() {
		// Below level 34 the choice is left to the base class.
		return supportsApi(34)
				? new ModernRandomSource()
				: super.createRandom();
	}
}
