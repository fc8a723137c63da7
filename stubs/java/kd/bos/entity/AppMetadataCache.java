// Stand-in for the platform's application metadata: an application is known by its id.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }
}
