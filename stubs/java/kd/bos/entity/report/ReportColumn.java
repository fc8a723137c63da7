package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

// Stand-in for the platform's report column: what a report form shows in one column.
public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;
    private String fieldType;
    private String entityId;
    private String displayProp;
    private LocaleString caption;
    private boolean freeze;
    private Boolean hide = false;

    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedata");
        column.setEntityId(entityId);
        return column;
    }

    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refBaseDataField, String displayProp) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedataprop");
        column.setEntityId(refBaseDataField);
        column.setDisplayProp(displayProp);
        return column;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public Boolean getHide() {
        return hide;
    }

    public void setHide(Boolean hide) {
        this.hide = hide;
    }
}
