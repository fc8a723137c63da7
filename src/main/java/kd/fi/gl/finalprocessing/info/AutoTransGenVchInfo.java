/*
 * Supplies the voucher date, type, description, source type and default entry text for an
 * automatic transfer scheme from its record. The period is looked up once and cached, and the
 * voucher date depends on it.
 */
package kd.fi.gl.finalprocessing.info;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLUtil;

public class AutoTransGenVchInfo extends FinalProcessingInfo {


	private static final long serialVersionUID = 1L;

	private DynamicObject periodDyn;
    
    public AutoTransGenVchInfo(DynamicObject dataEntity, OperateOption option) {
	    super(dataEntity, "bookstype", option);
    }

	@Override
	public Date getBizDate() {
		String dateType = getDataEntity().getString("voucherdatetype");
		if(getPeriodDyn() != null) {
			// 1:期末日，2:当前时间
			if("2".equals(dateType)) {
				return new Date();
			}
			return periodDyn.getDate("enddate");
		}
		return null;
	}
	
	public long getVoucherTypeId() {
		return getDataEntity().getDynamicObject("vouchertypeid").getLong("id");
	}
	
	public String getVoucherDesc() {
		return getDataEntity().getString("description");
	}
	
	public String getSourceType() {
		String transfertype = getDataEntity().getString("transfertype");
		// Transfertype "2" maps to source type "1"; every other value, null included, maps to "6".
		return "2".equals(transfertype) ? "1" : "6";
	}
	
	public String getEntryDefaultDesc() {
		String transfertype = getDataEntity().getString("transfertype");
		return "2".equals(transfertype) ? ResManager.loadKDString("结转损益", "AutoTransGenVchInfo_0", "fi-gl-opplugin")
				: ResManager.loadKDString("自动转账", "AutoTransGenVchInfo_1", "fi-gl-opplugin");
	}

	public boolean isLeafToLeaf() {
		return "1".equals( getDataEntity().getString("leafintype"));
	}

	/**
	 * Resolved on first call and cached. Type "2" uses the period containing today for the book's
	 * period type; any other value uses the book's current period.
	 */
	public DynamicObject getPeriodDyn() {
		if(periodDyn == null) {
			String dateType = getDataEntity().getString("voucherdatetype");
			if("2".equals(dateType)) {
	    		periodDyn = GLUtil.getPeriodByDate(new Date(), getAccountBookInfo().getPeriodTypeId());
			}else {
				periodDyn = super.getCurPeroid();
			}
		}
		return periodDyn;
	}
}
