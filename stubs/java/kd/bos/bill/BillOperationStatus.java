package kd.bos.bill;

// Stand-in for the platform's bill form states.
public enum BillOperationStatus {
    ADDNEW, EDIT
}
