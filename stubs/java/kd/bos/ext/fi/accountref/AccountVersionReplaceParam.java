// Stand-in for the platform's parameters of an account version look-up; the look-up uses the master id and period.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountVersionReplaceParam {

    private final Long masterId;
    private final DynamicObject period;

    public AccountVersionReplaceParam(Long orgId, Long masterId, long accountTableId, long bookTypeId, Object date,
            DynamicObject period, long currencyId, Object assgrp, long assgrpId) {
        this.masterId = masterId;
        this.period = period;
    }

    public Long getMasterId() {
        return masterId;
    }

    public DynamicObject getPeriod() {
        return period;
    }
}
