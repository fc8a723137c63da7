package kd.fi.gl.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the general ledger's system parameters of an org.
 */
public class SystemParamHelper {

	private static final String GL_APP = "gl";

	private SystemParamHelper() {
	}

	/** The parameter as a boolean ("true" or "1"), or the default when the org has not set it. */
	public static boolean getBooleanParam(String key, long orgId, Boolean defaultValue) {
		// The value is read through the parameter cache of the "gl" app for this org.
		Object value = SystemParamServiceHelper.loadAppParameterFromCache(GL_APP, orgId, key);
		if (value == null) {
			// A null defaultValue is unboxed here and throws, so callers must pass a value.
			return defaultValue;
		}
		// Any other text, such as "false", "0" or "yes", reads as false.
		return "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
	}
}
