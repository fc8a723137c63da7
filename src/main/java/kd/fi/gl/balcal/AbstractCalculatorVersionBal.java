package kd.fi.gl.balcal;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Brings version balances up to date for the accounts whose balances a calculation changed.
 */
public abstract class AbstractCalculatorVersionBal {

    /**
     * acct maps "org-bt-accounttable" to period to the changed account master ids (repeats allowed);
     * with clear set the map is emptied once handled, so the next run does not handle it again.
     */
    public void updateBal(Map<String, Map<Long, List<Long>>> acct, boolean clear) {
        if (acct == null) {
            return;
        }
        for (Map.Entry<String, Map<Long, List<Long>>> entry : acct.entrySet()) {
            // The parts follow BalanceTransferUtils.getBalTranferKey: org, book type, account
            // table.
            String[] key = entry.getKey().split("-");
            for (Map.Entry<Long, List<Long>> period : entry.getValue().entrySet()) {
                // The set drops repeated account ids, so each account is handled once per period.
                updateBal(Long.parseLong(key[0]), Long.parseLong(key[1]), Long.parseLong(key[2]), period.getKey(),
                        new HashSet<>(period.getValue()));
            }
        }
        if (clear) {
            // The map is cleared only after every entry is handled; an exception above leaves it
            // as it was.
            acct.clear();
        }
    }

    protected abstract void updateBal(long orgId, long bookTypeId, long accountTableId, long periodId, Set<Long> accountIds);
}
