package kd.fi.gl.balcal;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Version balances of the account-balance table. There is no version-balance
 * store, so the changed accounts are only reported.
 */
public class BalanceVersionBalCal extends AbstractCalculatorVersionBal {
    private static final Log logger = LogFactory.getLog("kd.fi.gl.balcal.BalanceVersionBalCal");

    @Override
    protected void updateBal(long orgId, long bookTypeId, long accountTableId, long periodId, Set<Long> accountIds) {
        // Nothing is stored, so calling it again only logs again. accountIds prints in set order.
        logger.info("version balance: org " + orgId + ", book type " + bookTypeId + ", account table " + accountTableId
                + ", period " + periodId + ", accounts " + accountIds);
    }
}
