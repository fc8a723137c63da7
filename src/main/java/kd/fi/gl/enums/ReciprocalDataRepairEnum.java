/*
 * Catalogs the kinds of reciprocal data faults that can be checked and repaired, each with a
 * string code from "0" to "10", a localized description and a class name. Callers resolve a
 * constant by code with getDataRepairEnumByCode, then call getRepairObj to get a new unit that
 * does the work. Each description is produced by a static loader called in the constant's argument
 * list, so it is evaluated once, when the enum class initializes, and getDesc returns that stored
 * string.
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.reciprocal.datarepair.service.IDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.service.impl.AccountErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AcctStatusErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AmountErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.AssgrpErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.BeforeInitPeriodUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.NoAcccurrentUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.NoReciprocalLogUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.NoVchEntryCheckAndRepairUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.ReciprocalLogErrorUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.ReciprocalLogNoAcccurrentUnit;
import kd.fi.gl.reciprocal.datarepair.service.impl.WriteOffAmountErrorUnit;

/**
 * 往来数据检查修复枚举
 */
public enum ReciprocalDataRepairEnum {

    /**
     0	无凭证分录
     */
    NOVCHENTRY("0", getNoVchEntryCheckAndRepairUnitDesc(), "NoVchEntryCheckAndRepairUnit"),

    /**
     1	科目有误
     */
    ACCOUNTERROR("1", getAccountErrorUnitDesc(), "AccountErrorUnit"),

    /**
     2	维度有误
     */
    ASSGRPERROR("2", getAssgrpErrorUnitDesc(), "AssgrpErrorUnit"),

    /**
     3	金额有误
     */
    AMOUNTERROR("3", getAmountErrorUnitDesc(), "AmountErrorUnit"),

    /**
     4	没有生成往来账记录
     */
    NOACCCURRENT("4", getNoAcccurrentUnitDesc(), "NoAcccurrentUnit"),

    /**
     5	初始化期间前数据
     */
    BEFOREINITPERIOD("5", getBeforeInitPeriodUnitDesc(), "BeforeInitPeriodUnit"),
    /**
     6	 状态有误
     */
    ACCTSTATUSERRORUNIT("6", getAcctStatusErrorUnitDesc(), "AcctStatusErrorUnit"),
    /**
     7	 没有对应核销日志
     */
    NORECIPROCALLOGUNIT("7", getNoReciprocalLogUnitDesc(), "NoReciprocalLogUnit"),

    /**
     8	 核销金额有误
     */
    WRITEOFFAMOUNTERRORUNIT("8", getWriteOffAmountErrorUnitDesc(), "WriteOffAmountErrorUnit"),

    /**
     9	 核销日志对应往来账有误
     */
    RECIPROCALLOGERRORUNIT("9", getReciprocalLogErrorUnitDesc(), "ReciprocalLogErrorUnit"),

    /**
     10	核销日志没有往来账记录
     */
    RECIPROCALLOGNOACCCURRENTUNIT("10", getReciprocalLogNoAcccurrentUnitDesc(), "ReciprocalLogNoAcccurrentUnit");

    /**
     * Decimal text matched with String.equals, so "04" or " 4" finds no constant while "4" finds
     * NOACCCURRENT.
     */
    private String code;
    private String desc;
    /**
     * Simple name of the unit class as text; getRepairObj chooses the class by its own switch, so
     * a new constant needs both this name and a switch case kept in step.
     */
    private String className;

    ReciprocalDataRepairEnum(String code, String desc, String className) {
        this.code = code;
        this.desc = desc;
        this.className = className;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getClassName() {
        return className;
    }

    /**
     * 根据code取枚举，找不到返回null
     */
    public static ReciprocalDataRepairEnum getDataRepairEnumByCode(String code) {
        // Linear scan in declaration order over the 11 constants; a null or unknown code matches
        // none, because getCode().equals(null) is false, and the method returns null, e.g. "11"
        // gives null and "10" gives RECIPROCALLOGNOACCCURRENTUNIT.
        for (ReciprocalDataRepairEnum repairType : ReciprocalDataRepairEnum.values()) {
            if (repairType.getCode().equals(code)) {
                return repairType;
            }
        }
        return null;
    }

    /**
     * Builds a new unit on every call, so two callers never share one unit's state.
     */
    public IDataCheckAndRepairService getRepairObj() {
        IDataCheckAndRepairService repairUnit;
        // All 11 constants have a case here, so no current constant reaches default; a constant
        // added without its own case would make this return null.
        switch (this) {
            case NOVCHENTRY: {
                repairUnit = new NoVchEntryCheckAndRepairUnit();
                break;
            }
            case ACCOUNTERROR: {
                repairUnit = new AccountErrorUnit();
                break;
            }
            case ASSGRPERROR: {
                repairUnit = new AssgrpErrorUnit();
                break;
            }
            case AMOUNTERROR: {
                repairUnit = new AmountErrorUnit();
                break;
            }
            case BEFOREINITPERIOD: {
                repairUnit = new BeforeInitPeriodUnit();
                break;
            }
            case NOACCCURRENT: {
                repairUnit = new NoAcccurrentUnit();
                break;
            }
            case ACCTSTATUSERRORUNIT:
                repairUnit = new AcctStatusErrorUnit();
                break;
            case NORECIPROCALLOGUNIT:
                repairUnit = new NoReciprocalLogUnit();
                break;
            case WRITEOFFAMOUNTERRORUNIT:
                repairUnit = new WriteOffAmountErrorUnit();
                break;
            case RECIPROCALLOGERRORUNIT:
                repairUnit = new ReciprocalLogErrorUnit();
                break;
            case RECIPROCALLOGNOACCCURRENTUNIT:
                repairUnit = new ReciprocalLogNoAcccurrentUnit();
                break;
            default: {
                repairUnit = null;
            }
        }
        return repairUnit;
    }


    /**
     * Each loader passes the Chinese text with resource key ReciprocalDataRepairEnum_<n> in group
     * fi-gl-common, where n equals the code of the constant that uses it (this one is "0",
     * NOVCHENTRY).
     */
    public static String getNoVchEntryCheckAndRepairUnitDesc() {
        return ResManager.loadKDString("无凭证分录","ReciprocalDataRepairEnum_0",  "fi-gl-common");
    }

    public static String getAccountErrorUnitDesc() {
        return ResManager.loadKDString("科目有误","ReciprocalDataRepairEnum_1",  "fi-gl-common");
    }

    public static String getAssgrpErrorUnitDesc() {
        return ResManager.loadKDString("维度有误","ReciprocalDataRepairEnum_2",  "fi-gl-common");
    }

    public static String getAmountErrorUnitDesc() {
        return ResManager.loadKDString("金额有误","ReciprocalDataRepairEnum_3",  "fi-gl-common");
    }

    public static String getNoAcccurrentUnitDesc() {
        return ResManager.loadKDString("没有生成往来账记录","ReciprocalDataRepairEnum_4",  "fi-gl-common");
    }

    public static String getBeforeInitPeriodUnitDesc() {
        return ResManager.loadKDString("初始化期间前数据","ReciprocalDataRepairEnum_5",  "fi-gl-common");
    }

    public static String getAcctStatusErrorUnitDesc() {
        return ResManager.loadKDString("状态有误","ReciprocalDataRepairEnum_6",  "fi-gl-common");
    }

    public static String getNoReciprocalLogUnitDesc() {
        return ResManager.loadKDString("没有对应核销日志","ReciprocalDataRepairEnum_7",  "fi-gl-common");
    }

    public static String getWriteOffAmountErrorUnitDesc() {
        return ResManager.loadKDString("核销金额有误","ReciprocalDataRepairEnum_8",  "fi-gl-common");
    }

    public static String getReciprocalLogErrorUnitDesc() {
        return ResManager.loadKDString("核销日志对应往来账有误","ReciprocalDataRepairEnum_9",  "fi-gl-common");
    }

    /**
     * Key suffix 10 pairs with code "10"; a new fault kind needs the next suffix and code kept
     * equal the same way.
     */
    public static String getReciprocalLogNoAcccurrentUnitDesc() {
        return ResManager.loadKDString("核销日志没有往来账记录","ReciprocalDataRepairEnum_10",  "fi-gl-common");
    }
}
