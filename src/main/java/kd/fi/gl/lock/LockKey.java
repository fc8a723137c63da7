package kd.fi.gl.lock;

/**
 * Each constant names one kind of lock, so callers taking the same constant contend for the same
 * lock.
 */
public enum LockKey {
	/** 锁余额计提 */
	BalanceCal,
	/** 锁现金流量计提 */
	CashflowCal,
	/** 结账使用的锁*/
	ClosePeriod,
	/** 互转用凭证锁   */
	Reciprocal,
	/** 同步用凭证锁    */
	SynVoucher;

}
