package kd.fi.bd.service.voucher;

// Stand-in for the base-data module's temporary cash-flow copies of vouchers.

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class TempVoucherCFService {

    /** Deletes the temporary cash-flow copies of the given vouchers. */
    public static void deleteByIds(Long[] voucherIds) {
        DB.execute(DBRoute.of("fi"), new SqlBuilder().appendIn("DELETE FROM t_bd_tempvouchercf WHERE fvoucherid", voucherIds));
    }
}
