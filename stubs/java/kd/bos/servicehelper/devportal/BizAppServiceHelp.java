// Stand-in for the platform's business-application service: the stand-in knows an application by its number,
// which is also its id (as kd.bos.entity.AppMetadataCache and MainEntityType.getAppId do).
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
