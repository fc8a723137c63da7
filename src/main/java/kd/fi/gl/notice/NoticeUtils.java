/*
 * Reads and writes the notices of vouchers and finds which org receives each one. Existing notices
 * load per voucher entry into send/receive pairs, and they are deleted by entry and saved in bulk.
 * Finding a receiver takes two steps: batchGetOrgByAssgrp builds, once for a batch of assist
 * groups, a map from assist type to group to counterpart org and main book start date.
 * getReceiveOrgByAssgrpId and its typed form then pick an org from that map for each entry.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 往来通知单（辅助核算通知单 gl_acnotice、现金流量通知单 gl_cfnotice）的数据访问
 */
public class NoticeUtils {

	/** 通知单类型：1 发送方通知单 */
	private static final String SEND_NOTICE = "1";

	/** 账簿类型的核算类型：1 主账簿 */
	private static final String MAIN_BOOK = "1";

	/** 辅助核算值来源为组织 */
	private static final String ORG = "bos_org";

	/** 通过内部公司对应组织的辅助核算值来源：商务伙伴、客户、供应商 */
	private static final Set<String> INTERNAL_COMPANY_SOURCES = Set.of("bd_bizpartner", "bd_customer", "bd_supplier");

	private NoticeUtils() {
	}

	/**
	 * 凭证已生成的通知单，按凭证分录ID分成发送方和接收方
	 */
	public static Map<Long, NoticeTuple> batchGetNoticesByVoucherIds(String noticeEntity, List<Long> voucherIds) {
		// Primary keys are queried first so the full notice objects can be loaded by id with their
		// metadata.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(noticeEntity,
				new QFilter[] { new QFilter("voucher", "in", voucherIds) }, null, -1);
		Map<Long, NoticeTuple> result = new HashMap<>(ids.size());
		for (DynamicObject notice : BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType(noticeEntity))) {
			// Keyed by voucher entry. A second notice of the same side for one entry replaces the
			// first in the pair.
			NoticeTuple tuple = result.computeIfAbsent(notice.getLong("voucherentry"), k -> new NoticeTuple());
			// Any notice type other than "1", including empty, counts as a receive notice.
			if (SEND_NOTICE.equals(notice.getString("noticetype"))) {
				tuple.setSendNotice(notice);
			} else {
				tuple.setReceiveNotice(notice);
			}
		}
		return result;
	}

	public static void deleteNoticeByVoucherEntryIds(String noticeEntity, List<Long> voucherEntryIds) {
		// Removes the notices of both sides for each listed entry.
		DeleteServiceHelper.delete(noticeEntity, new QFilter[] { new QFilter("voucherentry", "in", voucherEntryIds) });
	}

	/**
	 * 保存通知单。通知单由预置方直接生成为已审核（billstatus C，审核人、审核日期取自凭证），保存即完成审核。
	 * @return 保存的通知单数量
	 */
	public static int saveAndAutoCheckNotice(String noticeEntity, List<DynamicObject> notices) {
		// Returns the number of objects that save returns.
		return SaveServiceHelper.save(notices.toArray(new DynamicObject[0])).length;
	}

	/**
	 * 主账簿凭证的分录行
	 */
	public static DataSet getMainBookVoucherDataSet(List<Long> voucherIds, String selectFields) {
		// Only vouchers of main books are read. Rows are ordered by voucher id, then entry
		// sequence, so each voucher's entries come together and in order.
		QFilter[] filters = { new QFilter("id", "in", voucherIds), new QFilter("booktype.accounttype", "=", MAIN_BOOK) };
		return QueryServiceHelper.queryDataSet(NoticeUtils.class.getName(), "gl_voucher", selectFields, filters,
				"id, entries.seq");
	}

	/**
	 * 辅助核算分组对应的往来组织：辅助核算类型 → 分组ID → 组织ID → 组织主账簿的启用日期。
	 * 组织类辅助核算的值即组织，商务伙伴、客户、供应商取其内部公司；没有主账簿的组织不接收通知单。
	 */
	public static Map<String, Map<Long, Map<Long, Date>>> batchGetOrgByAssgrp(List<Long> assgrpIds) {
		Map<String, Map<Long, Map<Long, Date>>> result = new LinkedHashMap<>();
		// Returns at once on no groups, so no query runs with an empty list.
		if (assgrpIds.isEmpty()) {
			return result;
		}
		List<DynamicObject> values = QueryServiceHelper.query("gl_assist_bd", "hg, asstype, assval",
				new QFilter[] { new QFilter("hg", "in", assgrpIds) }, "hg, asstype");
		Set<String> flexFields = new HashSet<>();
		// The distinct assist types are gathered so their value sources come from a single query.
		values.forEach(v -> flexFields.add(v.getString("asstype")));
		Map<String, String> sources = new HashMap<>();
		QueryServiceHelper.query("bd_asstacttype", "flexfield, valuesource.number source",
				new QFilter[] { new QFilter("flexfield", "in", flexFields) })
				.forEach(t -> sources.put(t.getString("flexfield"), t.getString("source")));
		// 每行为 {辅助核算类型, 分组ID, 组织ID}
		List<Object[]> value2org = new ArrayList<>();
		Set<Long> orgIds = new HashSet<>();
		for (DynamicObject v : values) {
			String source = sources.get(v.getString("asstype"));
			Long org = null;
			// A type whose source is neither org nor one of the three partner types yields no org,
			// so its row is skipped.
			if (ORG.equals(source)) {
				org = v.getLong("assval");
			} else if (INTERNAL_COMPANY_SOURCES.contains(source)) {
				// One query per partner row, reading the partner's internal company.
				DynamicObject merchant = QueryServiceHelper.queryOne(source, "internal_company",
						new QFilter[] { new QFilter("id", "=", v.getLong("assval")) });
				org = merchant == null ? null : merchant.getLong("internal_company");
			}
			// A missing partner or a zero internal company counts as having no org.
			if (org != null && org != 0L) {
				value2org.add(new Object[] { v.getString("asstype"), v.getLong("hg"), org });
				orgIds.add(org);
			}
		}
		Map<Long, Date> orgStart = new HashMap<>();
		// Only main books count, so an org without one gets no start date and is dropped below.
		QFilter[] bookFilters = { new QFilter("org", "in", orgIds),
				new QFilter("bookstype.accounttype", "=", MAIN_BOOK) };
		QueryServiceHelper.query("gl_accountbook", "org, startperiod.begindate begindate", bookFilters)
				.forEach(b -> orgStart.put(b.getLong("org"), b.getDate("begindate")));
		for (Object[] v : value2org) {
			// Keys are compared as Long, as the org ids were stored in both places.
			if (orgStart.containsKey(v[2])) {
				// Linked maps keep the query order, which decides which org
				// getReceiveOrgByAssgrpIdWithGivenType returns first. E.g. {type → {group 7 → {org
				// 3 → start}}}.
				result.computeIfAbsent((String) v[0], k -> new LinkedHashMap<>())
						.computeIfAbsent((Long) v[1], k -> new LinkedHashMap<>()).put((Long) v[2], orgStart.get(v[2]));
			}
		}
		return result;
	}

	/**
	 * 分录辅助核算分组的接收组织：不是发送组织本身、且主账簿在记账日期前已启用的往来组织，没有则为null
	 */
	public static Long getReceiveOrgByAssgrpId(Map<String, Map<Long, Map<Long, Date>>> receiveOrgs, Long assgrpId,
			Long sendOrgId, Date bookedDate) {
		return getReceiveOrgByAssgrpIdWithGivenType(receiveOrgs, assgrpId, sendOrgId, bookedDate, null);
	}

	/**
	 * 同上，只看给定的辅助核算类型；类型为null时看全部类型
	 */
	public static Long getReceiveOrgByAssgrpIdWithGivenType(Map<String, Map<Long, Map<Long, Date>>> receiveOrgs,
			Long assgrpId, Long sendOrgId, Date bookedDate, String type) {
		// Types are tried in insertion order, and a null type matches every type.
		for (Map.Entry<String, Map<Long, Map<Long, Date>>> byType : receiveOrgs.entrySet()) {
			Map<Long, Date> orgs = type == null || type.equals(byType.getKey()) ? byType.getValue().get(assgrpId) : null;
			if (orgs == null) {
				continue;
			}
			for (Map.Entry<Long, Date> org : orgs.entrySet()) {
				// The sending org is skipped. An org with no start date, or one that starts on or
				// before the booked date, qualifies.
				if (!org.getKey().equals(sendOrgId) && (org.getValue() == null || !org.getValue().after(bookedDate))) {
					return org.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * 科目ID到科目上通知单接收方辅助核算类型的映射，side 为 "source" 时取发送方科目上设置的类型（acnoticesource）
	 */
	public static Map<Long, String> batchGetAsspRecvTypesByAccount(List<Long> accountIds, String side) {
		Map<Long, String> result = new HashMap<>(accountIds.size());
		// The column comes from side, e.g. "source" gives "acnoticesource".
		String field = "acnotice" + side;
		QueryServiceHelper.query("bd_accountview", "id, " + field, new QFilter[] { new QFilter("id", "in", accountIds) })
				.forEach(a -> {
					String type = a.getString(field);
					// Accounts with a blank type are left out, so callers find no entry for them.
					if (type != null && !type.isBlank()) {
						result.put(a.getLong("id"), type);
					}
				});
		return result;
	}

	/**
	 * 字符串宽度：汉字计2，其余计1
	 */
	public static int getChineseStrLen(String str) {
		// Counts code points, so a character outside the basic plane counts once. E.g. "总账GL"
		// gives 2 + 2 + 1 + 1 = 6.
		return str == null ? 0 : str.codePoints().map(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN ? 2 : 1).sum();
	}
}
