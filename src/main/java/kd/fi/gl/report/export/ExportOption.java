/*
 * Carries the settings of one export run: the org being exported and its name, the org name from
 * the filter, whether output is split per org, and a progress listener.
 */
package kd.fi.gl.report.export;

import java.util.Map;

/**
 * 导出选项：当前导出的组织、条件中的组织名称、是否按组织分页，以及进度回调
 */
public class ExportOption {

    /**
     * Receives the export progress: custom data (e.g. the org being exported) and complete of total.
     */
    public interface ExportProgress {
        void feedbackCustData(Map<String, Object> custData);

        void feedbackProgress(int total, int complete);
    }

    private Long orgId;
    private String orgName;
    private String conditionOrgName;
    private boolean splitByOrg;
    /**
     * Defaults to a listener that ignores all feedback, so an export can report progress without
     * the caller setting one.
     */
    private ExportProgress exportProgress = new ExportProgress() {
        @Override
        public void feedbackCustData(Map<String, Object> custData) {
        }

        @Override
        public void feedbackProgress(int total, int complete) {
        }
    };

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getConditionOrgName() {
        return conditionOrgName;
    }

    public void setConditionOrgName(String conditionOrgName) {
        this.conditionOrgName = conditionOrgName;
    }

    public boolean isSplitByOrg() {
        return splitByOrg;
    }

    public void setSplitByOrg(boolean splitByOrg) {
        this.splitByOrg = splitByOrg;
    }

    public ExportProgress getExportProgress() {
        return exportProgress;
    }

    /**
     * Replacing the listener routes all later feedback to the new one, and the no-op default is
     * dropped.
     */
    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }
}
