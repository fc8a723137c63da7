package kd.bos.bill;

import kd.bos.form.FormShowParameter;

// Stand-in for the platform's parameters of a bill form to show.
public class BillShowParameter extends FormShowParameter {

    private BillOperationStatus billStatus;
    private OperationStatus status;
    private Long pkId;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }
}
