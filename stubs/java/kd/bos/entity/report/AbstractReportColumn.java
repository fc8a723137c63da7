package kd.bos.entity.report;

// Stand-in for the platform's report column base.
public abstract class AbstractReportColumn {
}
