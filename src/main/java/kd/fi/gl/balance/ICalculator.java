package kd.fi.gl.balance;

import java.util.Set;

/**
 * A balance calculator: posts pending logs, or rebuilds one period from posted vouchers.
 */
public interface ICalculator {

    int calculate(long orgId, long bookTypeId);

    int reCalculate(long orgId, long bookTypeId, long periodId);

    /**
     * accountMasterIds limits the rebuild to those accounts, given by master id.
     */
    int reCalculateByAccount(long orgId, long bookTypeId, long periodId, Set<Long> accountMasterIds);
}
