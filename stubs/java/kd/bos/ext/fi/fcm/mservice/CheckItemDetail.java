// Stand-in for the platform's period-close check item: its number and whether it is in effect.
package kd.bos.ext.fi.fcm.mservice;

public class CheckItemDetail {

    private final String number;
    private final boolean effective;

    public CheckItemDetail(String number, boolean effective) {
        this.number = number;
        this.effective = effective;
    }

    public String getNumber() {
        return number;
    }

    public boolean getIsEffective() {
        return effective;
    }
}
