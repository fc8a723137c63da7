package kd.fi.bd.service.voucher;

// Stand-in for the base-data module's temporary voucher copies (kept until the balances are posted).

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class TempVoucherService {

    /** Deletes the temporary copies of the given vouchers. */
    public static void deleteByIds(Long[] voucherIds) {
        DB.execute(DBRoute.of("fi"), new SqlBuilder().appendIn("DELETE FROM t_bd_tempvoucher WHERE fvoucherid", voucherIds));
    }
}
