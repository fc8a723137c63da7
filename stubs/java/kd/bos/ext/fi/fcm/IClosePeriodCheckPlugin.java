// Stand-in for the platform's period-close check plug-in interface.
package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {

    CheckResult execute(CheckContext context) throws Throwable;
}
