/*
 * Close-period check for cash flow opening data. It reads the GL book's cash initialization period
 * and looks for gl_cashflow rows with a nonzero cash flow item for this period, org and book type.
 * If such rows exist and initialization has not ended, the first period (number 1) ends it by
 * writing the period into the book and saving. Any later period fails instead. Otherwise the check
 * passes with a default message, and exactly one message is returned in every case.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.constant.GLField;

/**
 * @Description 关账检查插件 期初现金流量状态检查插件
 */
public class InitializeCashFlowCloseChecker implements IClosePeriodCheckPlugin {

	private final static String PERIODNUMBER = "periodnumber";

	@Override
	public CheckResult execute(CheckContext context) throws Throwable {
		CheckResult result = new CheckResult();
		//期间ID
		Long periodId = context.getPeriodId();
		//会计组织
		Long orgId = context.getOrgId();
		//账簿类型
		Long bookTypeId = Long.valueOf(context.getSubBizAppId());
		// 校验账簿是否存在，账簿不存在则抛出异常
		DynamicObject glAccountBook = ClosePeriodUtils.getAccountBook(orgId, bookTypeId, "cashinitperiod,isendinitcashflow");
		if (glAccountBook == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("组织ID%1$s与账簿类型ID%2$s对应的账簿不存在", "InitializeCashFlowCloseChecker_0", "fi-gl-common"),
							String.valueOf(context.getOrgId()), String.valueOf(Long.valueOf(context.getSubBizAppId()))));
		}
		String msg = ResManager.loadKDString("现金流量无需执行结束初始化", "InitializeCashFlowCloseChecker_1", "fi-gl-common");
		result.setIsSuccess(true);
		//1.构建过滤条件
		QFilter periodQF = new QFilter("period", "=", periodId);
		QFilter orgQF = new QFilter("org", "=", orgId);
		QFilter typeQF = new QFilter("booktype", "=", bookTypeId);
		QFilter itemFilter = new QFilter("cfitem", "!=", 0L);
		// Rows with cash flow item 0 are ignored, so only real cash flow entries trigger the
		// initialization rules.
		boolean isCashInfo = QueryServiceHelper.exists("gl_cashflow", new QFilter[] { periodQF, orgQF, typeQF, itemFilter });
		//2.判定 期间是否首期
		DynamicObject periodDyn = ClosePeriodUtils.getPeriod(periodId, PERIODNUMBER);
		// The period lookup throws when the id is unknown, even when no cash flow rows exist.
		if (periodDyn == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("ID%s对应的期间不存在", "InitializeCashFlowCloseChecker_2", "fi-gl-common"), String.valueOf(periodId)));
		}
		//3.是否进行了结束初始化
		Long cashFlowInitPeriodId = glAccountBook.getLong(GLField.id_("cashinitperiod"));
		// A positive id means initialization already ended, and the check then passes with the
		// default message.
		boolean isCashInit = cashFlowInitPeriodId > 0L;
		if (!isCashInit && isCashInfo) {
			int periodNumber = periodDyn.getInt(PERIODNUMBER);
			// Only a period numbered 1 may end initialization automatically.
			if (periodNumber == 1) {
				glAccountBook.set("cashinitperiod", periodId);
				glAccountBook.set("isendinitcashflow", "1");
				// The check itself saves the book, so a later run sees a positive cashinitperiod
				// and passes with the default message.
				SaveServiceHelper.save(new DynamicObject[] { glAccountBook });
				msg = ResManager.loadKDString("现金流量结束初始化", "InitializeCashFlowCloseChecker_3", "fi-gl-common");
			} else {
				result.setIsSuccess(false);
				msg = ResManager.loadKDString("现金流量需执行结束初始化", "InitializeCashFlowCloseChecker_4", "fi-gl-common");
			}
		}
		// Exactly one message is always returned, whichever branch chose it.
		List<String> msgs = new ArrayList<String>(1);
		msgs.add(msg);
		result.setMessages(msgs);

		return result;
	}

}
