// Stand-in for the base-data module's rate service: rates of a rate table (t_bd_exrate), each from a currency to a
// target currency, quoted direct ('0') or indirect ('1') and in force from its effect date to its expiry date.
package kd.fi.bd.rate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class RateServiceHelper {

    private static final String IN_FORCE = " AND fcurid = ? AND feffectdate <= ? AND fexpirydate >= ? ORDER BY feffectdate DESC";

    /** Currency id -> its rate to the target currency in the table on the date (the latest in force). */
    public static Map<Long, ExchangeRate> batchGetExchangeRate(Object orgId, Long targetCurrencyId, Long exrateTableId, Date date) {
        Object[] params = { exrateTableId, targetCurrencyId, date, date };
        return DB.query(DBRoute.of("bd"), "SELECT forgcurid, fexrate, fquotation FROM t_bd_exrate WHERE fexratetableid = ?" + IN_FORCE,
                params, rs -> {
                    Map<Long, ExchangeRate> rates = new HashMap<>();
                    while (rs.next()) {
                        if (!rates.containsKey(rs.getLong(1))) {
                            ExchangeRate rate = new ExchangeRate();
                            rate.setRateType(type(rs.getString(3)));
                            if (rate.getRateType() == RateType.DIRECT_RATE) {
                                rate.setDirectRate(rs.getBigDecimal(2));
                            } else {
                                rate.setIndirectRate(rs.getBigDecimal(2));
                            }
                            rates.put(rs.getLong(1), rate);
                        }
                    }
                    return rates;
                });
    }

    /** The quotation type of the currency pair's rates in force on the date (any table); direct when there are none. */
    public static RateType getRateType(long currencyId, Long targetCurrencyId, Date date) {
        Object[] params = { currencyId, targetCurrencyId, date, date };
        return DB.query(DBRoute.of("bd"), "SELECT fquotation FROM t_bd_exrate WHERE forgcurid = ?" + IN_FORCE, params,
                rs -> type(rs.next() ? rs.getString(1) : null));
    }

    private static RateType type(String quotation) {
        return "1".equals(quotation) ? RateType.INDIRECT_RATE : RateType.DIRECT_RATE;
    }
}
