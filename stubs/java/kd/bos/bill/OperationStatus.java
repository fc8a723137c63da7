package kd.bos.bill;

// Stand-in for the platform's form operation states.
public enum OperationStatus {
    EDIT
}
