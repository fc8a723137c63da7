/*
 * Builds paired send and receive gl_cfnotice notices from main-book voucher entries whose main
 * cash-flow item has notice enabled and that carry a cash-flow assist group. excuteSend loads
 * existing notices by entry id, filters the entries, batch-resolves receiving organisations by
 * assist group, then per entry refreshes the old pair or creates a new one. Entries without a
 * receiver and old notices that were not refreshed are deleted before saving. Unlike the account
 * variant, the receiver lookup takes no notice type, and the amount comes from the main cash-flow
 * amount in local currency.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 现金流量通知单数据处理类
 * 该类用于处理现金流量通知单，根据现金流量辅助核算分组关联的组织生成相应的通知单并保存
 */
public class CFNoticeSender extends AbstractNoticeSender {

	/**
	 * 凭证查询所需字段
	 */
	private static final String VOUCHER_SELECT =
			"id, creator, sourcetype, org, vouchertype.name vouchertype, billno, booktype, bookeddate, localcur, "
					+ "entries.id entryid, entries.maincfitem.notice notice, entries.maincfassgrp maincfassgrp, entries.seq seq, entries.maincfitem maincfitem, "
					+ "entries.maincfitem.direction direction, entries.maincfamount maincfamount, entries.edescription desc";

	/**
	 * 生成现金流量通知单的过滤条件，必须是开启了通知的同时绑定了辅助核算分组的现金流量项目
	 */
	private static final String CASHFLOW_NOTICE_FILTER = "notice = true and maincfassgrp > 0";

	/**
	 * Returns the saved count from saveAndAutoCheckNotice, or 0 when no notices are to be saved,
	 * even if deletions ran. The receiver map is built from a copy of the data set before the row
	 * pass over the original.
	 */
	@Override
	public int excuteSend(List<Long> voucherIds) {
		// 获取分录ID和通知单的映射
		Map<Long, NoticeTuple> vchEntry2notice = NoticeUtils.batchGetNoticesByVoucherIds("gl_cfnotice", voucherIds);
		// 筛选出适合预置通知单的主账簿凭证分录
		DataSet voucherDataSet = filterVoucherIds(voucherIds);
		// 获取通知单的接收组织
		Map<String, Map<Long, Map<Long, Date>>> receiveOrgs = getReceiveOrgs(voucherDataSet);
		// Filled by dealNoticeByVoucherEntryRow: entry ids to delete, entry ids whose old notices
		// were refreshed, and the notice objects to save.
		List<Long> deleteEntryIds = new ArrayList<>();
		List<Long> modifyEntryIds = new ArrayList<>();
		List<DynamicObject> saveList = new ArrayList<>();
		voucherDataSet.forEach(x -> dealNoticeByVoucherEntryRow(x, receiveOrgs, vchEntry2notice, deleteEntryIds, modifyEntryIds, saveList));
		// 此时所有旧通知单中若还有未被更新的则说明需要删除
		Set<Long> hadSendNoticeEntryIds = new HashSet<>(vchEntry2notice.keySet());
		// Old notices whose entry was not refreshed are deleted; e.g. entries 21 and 22 with old
		// notices, where 22 was filtered out because its item no longer has notice on, leave 22 to
		// delete.
		hadSendNoticeEntryIds.removeAll(modifyEntryIds);
		deleteEntryIds.addAll(hadSendNoticeEntryIds);
		// Deletion runs before saving; the list can include ids of entries that never had notices,
		// added by rows with no receiver.
		if (!deleteEntryIds.isEmpty()) {
			NoticeUtils.deleteNoticeByVoucherEntryIds("gl_cfnotice", deleteEntryIds);
		}
		if (!saveList.isEmpty()) {
			return NoticeUtils.saveAndAutoCheckNotice("gl_cfnotice", saveList);
		}
		return 0;
	}

	/**
	 * 处理凭证分录行，生成现金流量通知单
	 *
	 * @param entryRow        凭证分录行
	 * @param receiveOrgs     通知单接收组织
	 * @param vchEntry2notice 原有通知单信息
	 * @param deleteEntryIds  需要删除的通知单分录id
	 * @param modifyEntryIds  需要更新的通知单分录id
	 * @param saveList        所有需要保存到数据库的单据
	 */
	private void dealNoticeByVoucherEntryRow(Row entryRow,
											 Map<String, Map<Long, Map<Long, Date>>> receiveOrgs, Map<Long, NoticeTuple> vchEntry2notice,
											 List<Long> deleteEntryIds, List<Long> modifyEntryIds, List<DynamicObject> saveList) {
		// The receiver is chosen from the main cash-flow assist group, the sending org and the
		// booked date only.
		Long assgrpId = entryRow.getLong("maincfassgrp");
		Long sendOrgId = entryRow.getLong("org");
		Date bookedDate = entryRow.getDate("bookeddate");
		// 获取通知单接收方
		Long receiveOrg = NoticeUtils.getReceiveOrgByAssgrpId(receiveOrgs, assgrpId, sendOrgId, bookedDate);
		Long entryId = entryRow.getLong("entryid");
		// 当前分录的辅助核算项目未绑定组织，则该行分录辅助核算项目所生成的通知单需要删除
		if (receiveOrg == null) {
			// A missing receiver marks the entry for deletion and keeps it out of modifyEntryIds,
			// so any old pair for it is removed as well.
			deleteEntryIds.add(entryId);
			return;
		}
		// 当前分录通知单的发送和接收方
		NoticeTuple oldNotices = vchEntry2notice.get(entryId);
		// 已经生成过通知单则需要更新，否则需要新建
		if (oldNotices != null) {
			// Recording the id here keeps its old notices out of the deletion set built in
			// excuteSend.
			modifyEntryIds.add(entryId);
			modifyOldNotices(entryRow, oldNotices, receiveOrg, saveList);
		} else {
			createNewNotices(entryRow, receiveOrg, saveList);
		}
	}

	/**
	 * 通知单已经生成，则更新数据
	 *
	 * @param entryRow   当前处理的凭证分录行
	 * @param oldNotices 原有的通知单
	 * @param receiveOrg 通知单的接收组织
	 * @param saveList   所有需要更新的通知单
	 */
	private void modifyOldNotices(Row entryRow, NoticeTuple oldNotices, Long receiveOrg,
								  List<DynamicObject> saveList) {
		// Each half is updated in place when present, keeping its statuses, or created with
		// initial statuses when missing, so exactly two notices per entry reach saveList.
		DynamicObject sendNotice = oldNotices.getSendNotice();
		if (sendNotice != null) {
			handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, true);
		} else {
			// 原有通知单缺失时新建，以保证发送方和接收方均存在
			sendNotice = BusinessDataServiceHelper.newDynamicObject("gl_cfnotice");
			handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, false);
		}
		DynamicObject receiveNotice = oldNotices.getReceiveNotice();
		if (receiveNotice != null) {
			handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, true);
		} else {
			receiveNotice = BusinessDataServiceHelper.newDynamicObject("gl_cfnotice");
			handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, false);
		}
		saveList.add(sendNotice);
		saveList.add(receiveNotice);
	}

	/**
	 * 处理新的通知单信息
	 *
	 * @param entryRow   当前处理的凭证分录行
	 * @param receiveOrg 通知单的接收组织
	 * @param saveList   所有需要新建的通知单
	 */
	private void createNewNotices(Row entryRow, Long receiveOrg, List<DynamicObject> saveList) {
		DynamicObject sendNotice = BusinessDataServiceHelper.newDynamicObject("gl_cfnotice");
		DynamicObject receiveNotice = BusinessDataServiceHelper.newDynamicObject("gl_cfnotice");
		handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, false);
		handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, false);
		saveList.add(sendNotice);
		saveList.add(receiveNotice);
	}

	/**
	 * 将记账凭证中的相关信息转换到通知单上
	 *
	 * @param entryRow   当前处理的凭证分录行
	 * @param notice     需要更新的通知单
	 * @param isSend     是否是发送方通知单
	 * @param receiveOrg 通知单的接收组织
	 * @param isModify   是否更新已有通知单
	 */
	private void handleVoucherInfoToNotice(Row entryRow, DynamicObject notice,
										   Boolean isSend, Long receiveOrg, Boolean isModify) {
		// Every field below is overwritten from the row on each call; only the status fields at
		// the end depend on isModify.
		Object creatorId = entryRow.get("creator");
		notice.set("creator", creatorId);
		notice.set("modifier", creatorId);
		notice.set("auditor", creatorId);
		// Worked example: vouchertype T, billno 0005 and seq 3 give billno "T 00053", with no
		// separator before the sequence.
		String voucherBillNo = entryRow.getString("vouchertype") + " " + entryRow.getString("billno");
		// 把凭证号和分录序号拼接作为现金流量通知单的单据号
		notice.set("billno", voucherBillNo + entryRow.getString("seq"));
		Date bookDate = entryRow.getDate("bookeddate");
		notice.set("createtime", bookDate);
		notice.set("modifytime", bookDate);
		notice.set("auditdate", bookDate);
		notice.set("bookeddate", bookDate);
		notice.set("booktype", entryRow.getLong("booktype"));
		notice.set("maincfitem", entryRow.getLong("maincfitem"));
		// The direction comes from the cash-flow item, not from the entry's debit or credit side.
		notice.set("entrydc", entryRow.getString("direction"));
		notice.set("desc", entryRow.getString("desc"));
		// Currency is the voucher's local currency, matching maincfamount, which is taken as-is
		// without a debit or credit choice.
		notice.set("currency", entryRow.getLong("localcur"));
		notice.set("amount", entryRow.getBigDecimal("maincfamount"));
		Long sendOrg = entryRow.getLong("org");
		// 接收方和发送方
		notice.set("sendorg", sendOrg);
		// Both notices of a pair carry the same sendorg and receiveorg; only org, peerorg and
		// noticetype differ by side.
		notice.set("receiveorg", receiveOrg);
		// 主要是以发送方和接收方为主和被的区别
		if (isSend) {
			notice.set("org", sendOrg);
			// 通知单类型：0接收方通知单/ 1 发送方通知单
			notice.set("noticetype", "1");
			notice.set("peerorg", receiveOrg);
		} else {
			notice.set("org", receiveOrg);
			notice.set("noticetype", "0");
			notice.set("peerorg", sendOrg);
		}
		notice.set("voucher", entryRow.getLong("id"));
		notice.set("voucherentry", entryRow.getLong("entryid"));
		// Only new notices get the initial check status 0, bill status C and checkout 0; updates
		// leave these fields as they were.
		if (!isModify) {
			// 审核分录状态：0未审核
			notice.set("checkstatus", "0");
			notice.set("billstatus", "C");
			notice.set("checkout", "0");
		}
	}

	/**
	 * 过滤出适合预置通知单的凭证分录
	 *
	 * @param voucherIds 入参凭证ID
	 * @return 筛选完成后的结果集
	 */
	private DataSet filterVoucherIds(List<Long> voucherIds) {
		// 获取主账簿凭证分录信息
		DataSet mainBookVoucherDataSet = NoticeUtils.getMainBookVoucherDataSet(voucherIds, VOUCHER_SELECT);
		// 筛选出应该生成通知单的分录，即现金流量项目开启了通知并且存在辅助核算分组
		return mainBookVoucherDataSet.filter(CASHFLOW_NOTICE_FILTER);
	}

	/**
	 * 获取通知单的接收方
	 *
	 * @param voucherDataSet 凭证分录
	 * @return 通知单接收组织信息
	 */
	private Map<String, Map<Long, Map<Long, Date>>> getReceiveOrgs(DataSet voucherDataSet) {
		// Collects every filtered row's cash-flow assist group id, duplicates included, for one
		// batch lookup.
		List<Long> assgrpIds = new ArrayList<>(10);
		// Iterates a copy so the original data set is left for the row pass in excuteSend.
		voucherDataSet.copy().forEach(row -> assgrpIds.add(row.getLong("maincfassgrp")));
		return NoticeUtils.batchGetOrgByAssgrp(assgrpIds);
	}

}
