/*
 * Builds paired send and receive gl_acnotice notices from main-book voucher entries whose account
 * has notice enabled and that carry an assist group. excuteSend loads existing notices by entry
 * id, filters the entries, batch-resolves receiving organisations by assist group and notice types
 * by account, then walks each entry row, refreshing its old pair or creating a new one. Entries
 * without a receiving organisation, and old notices whose entry was not refreshed, are deleted
 * before the new or updated notices are saved.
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
import kd.fi.gl.util.GLUtil;

/**
 * 辅助核算通知单数据处理类
 * 该类用于处理辅助核算通知单，根据辅助核算分组关联的组织生成相应的通知单并保存
 */
public class ACNoticeSender extends AbstractNoticeSender {
	/** 凭证查询所需字段 */
	private static final String VOUCHER_SELECT =
	        "id, creator, sourcetype, org, vouchertype.name vouchertype, billno, booktype, bookeddate, localcur, "
	        + "entries.id entryid, entries.account.acnotice acnotice, entries.assgrp assgrp, entries.seq seq, entries.account account, entries.entrydc entrydc, entries.currency currency, "
	        + "entries.debitori debitori, entries.creditori creditori, "
	        + "entries.debitlocal debitlocal, entries.creditlocal creditlocal, entries.edescription desc";

	/**
	 * Keeps only entries whose account has acnotice on and whose assist group id is positive, so
	 * entries with a zero group id never produce notices.
	 */
	private static final String ACCOUNT_NOTICE_FILTER = "acnotice = true and assgrp > 0";

	/**
	 * Returns the count from saveAndAutoCheckNotice, or 0 when nothing is to be saved, even if
	 * deletions ran. Both lookup maps are built from copies of the data set before the row pass
	 * over the original.
	 */
	@Override
	public int excuteSend(List<Long> voucherIds) {
		// 获取分录ID和通知单的映射
		Map<Long, NoticeTuple> vchEntry2notice = NoticeUtils.batchGetNoticesByVoucherIds("gl_acnotice", voucherIds);
		// 筛选出适合预置通知单的主账簿凭证分录
		DataSet voucherDataSet = filterVoucherIds(voucherIds);
		// 获取通知单的接收组织
		Map<String, Map<Long, Map<Long, Date>>> receiveOrgs = getReceiveOrgs(voucherDataSet);
		// 获取科目ID到辅助核算类型的映射
		Map<Long, String> asspRecvTypes = getAsspRecvTypes(voucherDataSet);
		// Filled by dealNoticeByVoucherEntryRow: entry ids to delete, entry ids whose old notices
		// were refreshed, and the notice objects to save.
		List<Long> deleteEntryIds = new ArrayList<>();
		List<Long> modifyEntryIds = new ArrayList<>();
		List<DynamicObject> saveList = new ArrayList<>();
		voucherDataSet.forEach(x -> dealNoticeByVoucherEntryRow(x, receiveOrgs, vchEntry2notice,
				deleteEntryIds, modifyEntryIds, saveList, asspRecvTypes));
		// 此时所有旧通知单中若还有未被更新的则说明需要删除
		Set<Long> hadSendNoticeEntryIds = new HashSet<>(vchEntry2notice.keySet());
		// An old notice survives only if its entry was refreshed in this pass; e.g. old notices
		// for entries 11 and 12 with only 11 refreshed leave 12 to delete, which covers entries
		// dropped by the filter.
		hadSendNoticeEntryIds.removeAll(modifyEntryIds);
		deleteEntryIds.addAll(hadSendNoticeEntryIds);
		// Deletion runs before saving; the delete list may also hold ids of entries that never had
		// notices, added by rows with no receiver.
		if (!deleteEntryIds.isEmpty()) {
			NoticeUtils.deleteNoticeByVoucherEntryIds("gl_acnotice", deleteEntryIds);
		}
		if (!saveList.isEmpty()) {
			return NoticeUtils.saveAndAutoCheckNotice("gl_acnotice", saveList);
		}
		return 0;
	}

	/**
	 * 处理凭证分录行，生成辅助核算通知单
	 * @param entryRow 凭证分录行
	 * @param receiveOrgs 通知单接收组织
	 * @param vchEntry2notice 原有通知单信息
	 * @param deleteEntryIds 需要删除的通知单分录id
	 * @param modifyEntryIds 需要更新的通知单分录id
	 * @param saveList 所有需要保存到数据库的单据
	 * @param sendTypes 科目ID到辅助核算类型的映射
	 */
	private void dealNoticeByVoucherEntryRow(Row entryRow,
											 Map<String, Map<Long, Map<Long, Date>>> receiveOrgs, Map<Long, NoticeTuple> vchEntry2notice,
											 List<Long> deleteEntryIds, List<Long> modifyEntryIds, List<DynamicObject> saveList,
											 Map<Long, String> sendTypes) {
		// Assist group, sending org, booked date and the account's notice type together select the
		// receiver; type is null when the account has no entry in sendTypes.
		Long assgrpId = entryRow.getLong("assgrp");
		Long sendOrgId = entryRow.getLong("org");
		Date bookedDate = entryRow.getDate("bookeddate");
		Long accountId = entryRow.getLong("account");
		String type = sendTypes.get(accountId);
		// 获取通知单接收方
		Long receiveOrg = NoticeUtils.getReceiveOrgByAssgrpIdWithGivenType(receiveOrgs, assgrpId, sendOrgId, bookedDate,
				type);
		Long entryId = entryRow.getLong("entryid");
		// 当前分录的辅助核算项目未绑定组织，则该行分录辅助核算项目所生成的通知单需要删除
		if (receiveOrg == null) {
			// A missing receiver marks the entry for deletion and keeps it out of modifyEntryIds,
			// so any old pair for it is removed too.
			deleteEntryIds.add(entryId);
			return;
		}
		// 当前分录辅助核算通知单的发送和接收方
		NoticeTuple oldNotices = vchEntry2notice.get(entryId);
		// 已经生成过通知单则需要更新，否则需要新建
		if (oldNotices != null) {
			// Recording the id here is what keeps its old notices out of the deletion set built in
			// excuteSend.
			modifyEntryIds.add(entryId);
			modifyOldNotices(entryRow, oldNotices, receiveOrg, saveList);
		} else {
			createNewNotices(entryRow, receiveOrg, saveList);
		}
	}

	/**
	 * 通知单已经生成，则更新数据
	 * @param entryRow 当前处理的凭证分录行
	 * @param oldNotices 原有的通知单
	 * @param receiveOrg 通知单的接收组织
	 * @param saveList 所有需要更新的通知单
	 */
	private void modifyOldNotices(Row entryRow, NoticeTuple oldNotices, Long receiveOrg,
			List<DynamicObject> saveList) {
		// Each half of the pair is updated in place when present (isModify true, statuses kept) or
		// created fresh with initial statuses, so two notices are always added per entry.
		DynamicObject sendNotice = oldNotices.getSendNotice();
		if (sendNotice != null) {
			handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, true);
		} else {
			// 原有通知单缺失时新建，以保证发送方和接收方均存在
			sendNotice = BusinessDataServiceHelper.newDynamicObject("gl_acnotice");
			handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, false);
		}
		DynamicObject receiveNotice = oldNotices.getReceiveNotice();
		if (receiveNotice != null) {
			handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, true);
		} else {
			receiveNotice = BusinessDataServiceHelper.newDynamicObject("gl_acnotice");
			handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, false);
		}
		saveList.add(sendNotice);
		saveList.add(receiveNotice);
	}

	/**
	 * 处理新的通知单信息
	 * @param entryRow 当前处理的凭证分录行
	 * @param receiveOrg 通知单的接收组织
	 * @param saveList 所有需要新建的通知单
	 */
	private void createNewNotices(Row entryRow, Long receiveOrg, List<DynamicObject> saveList) {
		DynamicObject sendNotice = BusinessDataServiceHelper.newDynamicObject("gl_acnotice");
		DynamicObject receiveNotice = BusinessDataServiceHelper.newDynamicObject("gl_acnotice");
		handleVoucherInfoToNotice(entryRow, sendNotice, true, receiveOrg, false);
		handleVoucherInfoToNotice(entryRow, receiveNotice, false, receiveOrg, false);
		saveList.add(sendNotice);
		saveList.add(receiveNotice);
	}

	/**
	 * 将记账凭证中的相关信息转换到通知单上
	 * @param entryRow 当前处理的凭证分录行
	 * @param notice 需要更新的通知单
	 * @param isSend 是否是发送方通知单
	 * @param receiveOrg 通知单的接收组织
	 * @param isModify 是否更新已有通知单
	 */
	private void handleVoucherInfoToNotice(Row entryRow, DynamicObject notice,
			Boolean isSend, Long receiveOrg, Boolean isModify) {
		// Every field below is overwritten from the row on each call; only the status fields at
		// the end are limited to new notices.
		Object creatorId = entryRow.get("creator");
		notice.set("creator", creatorId);
		notice.set("modifier", creatorId);
		notice.set("auditor", creatorId);

		// Worked example: vouchertype T, billno 0005 and seq 3 give the notice billno "T 00053",
		// with no separator before the sequence.
		String voucherBillNo = entryRow.getString("vouchertype") + " " + entryRow.getString("billno");
		// 把凭证号和分录序号拼接作为辅助核算通知单的单据号
		notice.set("billno", voucherBillNo + entryRow.getString("seq"));
		Date bookDate = entryRow.getDate("bookeddate");
		notice.set("createtime", bookDate);
		notice.set("modifytime", bookDate);
		notice.set("auditdate", bookDate);
		notice.set("bookeddate", bookDate);
		notice.set("booktype", entryRow.getLong("booktype"));
		notice.set("account", entryRow.getLong("account"));

		String assgrp = GLUtil.assgrpId2String(entryRow.getLong("assgrp"));
		// The assist-group text is cut to its longest prefix of width (a Han character counts 2) at most 85.
		while (NoticeUtils.getChineseStrLen(assgrp) > 85) {
			// offsetByCodePoints(length, -1) is the start of the last code point, so each pass
			// drops one whole character and never splits a surrogate pair.
			assgrp = assgrp.substring(0, assgrp.offsetByCodePoints(assgrp.length(), -1));
		}
		notice.set("assgrp", assgrp);
		String dc = entryRow.getString("entrydc");
		notice.set("entrydc", dc);
		notice.set("desc", entryRow.getString("desc"));
		notice.set("currency", entryRow.getLong("currency"));
		// Direction "1" takes the debit original and local amounts; any other value, including
		// null, takes the credit ones.
		String oriAmountField = "1".equals(dc) ? "debitori" : "creditori";
		notice.set("amount", entryRow.getBigDecimal(oriAmountField));
		notice.set("localcur", entryRow.getLong("localcur"));
		String locAmountField = "1".equals(dc) ? "debitlocal" : "creditlocal";
		notice.set("locamount", entryRow.getBigDecimal(locAmountField));
		Long sendOrg = entryRow.getLong("org");
		// 接收方和发送方
		notice.set("sendorg", sendOrg);
		// The two notices of a pair mirror each other: org and peerorg swap while sendorg and
		// receiveorg stay the same on both.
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
		// Updates keep the existing check, bill and checkout statuses; only new notices start at
		// 0, C and 0.
		if (!isModify) {
			// 审核分录状态：0未审核
			notice.set("checkstatus", "0");
			notice.set("billstatus", "C");
			notice.set("checkout", "0");
		}
	}

	/**
	 * 过滤出适合预置通知单的凭证分录
	 * @param voucherIds 入参凭证ID
	 * @return 筛选完成后的结果集
	 */
	private DataSet filterVoucherIds(List<Long> voucherIds) {
		// 获取主账簿凭证分录信息
		DataSet mainBookVoucherDataSet = NoticeUtils.getMainBookVoucherDataSet(voucherIds, VOUCHER_SELECT);
		// 筛选出应该生成通知单的分录，即分录科目开启了通知并且存在辅助核算分组
		return mainBookVoucherDataSet.filter(ACCOUNT_NOTICE_FILTER);
	}

	/**
	 * 获取通知单的接收方
	 * @param voucherDataSet 凭证分录
	 * @return 通知单接收组织信息
	 */
	private Map<String, Map<Long, Map<Long, Date>>> getReceiveOrgs(DataSet voucherDataSet) {
		// Collects every filtered row's assist group id, duplicates included, and resolves them in
		// one batch call.
		List<Long> assgrpIds = new ArrayList<>(10);
		// Iterates a copy so the original data set is left for the row pass in excuteSend.
		voucherDataSet.copy().forEach(row -> assgrpIds.add(row.getLong("assgrp")));
		return NoticeUtils.batchGetOrgByAssgrp(assgrpIds);
	}

	/**
	 * 通过科目id集合来获取科目上为辅助核算项目的辅助核算类型
	 * @param voucherDataSet 待生成通知单的凭证分录
	 * @return 科目ID到辅助核算类型的映射
	 */
	private Map<Long, String> getAsspRecvTypes(DataSet voucherDataSet) {
		List<Long> accountIds = new ArrayList<>(10);
		voucherDataSet.copy().forEach(row -> accountIds.add(row.getLong("account")));
		// Resolves the types for every account in one batch, passing the fixed mode string source.
		return NoticeUtils.batchGetAsspRecvTypesByAccount(accountIds, "source");
	}

}
