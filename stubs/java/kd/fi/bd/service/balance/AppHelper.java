package kd.fi.bd.service.balance;

// Stand-in for the base-data module's application settings: JVM system properties.
public class AppHelper {

    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
