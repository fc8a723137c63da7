// Stand-in for the platform's look-up key of a preset cash-flow item: account, side ("1" debit, "-1" credit),
// assist group and item type ("1" main, "3" supplementary).
package kd.bos.ext.fi.ai.presetcf;

public class PresetCashFlowItemParam {

    private long acctId;
    private String acctLongnumber;
    private String dc;
    private long assgrp;
    private String itemType;

    public long getAcctId() {
        return acctId;
    }

    public void setAcctId(long acctId) {
        this.acctId = acctId;
    }

    public void setAcctLongnumber(String acctLongnumber) {
        this.acctLongnumber = acctLongnumber;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(long assgrp) {
        this.assgrp = assgrp;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
