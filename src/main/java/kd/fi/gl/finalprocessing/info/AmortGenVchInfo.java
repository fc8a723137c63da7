/*
 * Builds the data needed to generate an amortization voucher for an account book from a scheme
 * record. The constructor reads the target, destination and detail entries, asks a style-specific
 * getter for the current and total amounts, and, when requested, builds two tables of (original,
 * local) amounts. One table covers the target side, keyed by account and assgrp. The other covers
 * each destination row. In both, rounding remainders go to the last cell so the parts add up
 * exactly.
 */
package kd.fi.gl.finalprocessing.info;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.amort.amortstyle.AmortInfoGetterFactory;
import kd.fi.gl.finalprocessing.amort.amortstyle.IAmortInfoGetter;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

public class AmortGenVchInfo extends FinalProcessingInfo{

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(AmortGenVchInfo.class);
	
	/**
	 * Amount to amortize in this run, taken from the style-specific getter;
	 * initTargetDetailInfoForUsual scales each detail row by its share of amountForTotal.
	 */
	private AmountInfo amountForNow;
	
	private AmountInfo amountForTotal;

	/**
	 * Target-side amounts for this run: row key detailaccount, column key detailassgrp, value
	 * (original, local); stays null unless the constructor builds it.
	 */
	Table<Long, Long, Tuple<BigDecimal, BigDecimal>> targetDetailInfoTable;
	
	/**
	 * Destination-side tables keyed by destrowid, each shaped like targetDetailInfoTable.
	 */
	Map<String, Table<Long, Long, Tuple<BigDecimal, BigDecimal>>> destDetailInfoTable;

	private boolean isLastPeriod;

	private DynamicObjectCollection detailEntry;

	private DynamicObjectCollection targetEntry;

	private DynamicObjectCollection destEntry;
    
	private String targetDc;
    
	private String destDc;

	private DynamicObject locCurrencyDyn;

	/**
	 * 摘要
	 */
	private String voucherAbstract;


	/**
	 * initStyleIrrelevantValue runs before initStyleRelevantValue, so the entries, directions and
	 * abstract are already set when the style getter is built with this object.
	 */
	public AmortGenVchInfo(DynamicObject dataEntity, OperateOption option) {
		super(dataEntity, "accountbooks", option);
		initStyleIrrelevantValue();
		initStyleRelevantValue();
		
		// The tables are built only when the option carries "inittable" and there is at least one
		// detail row; otherwise both table fields stay null.
		if(option.containsVariable("inittable")) {
			if(!detailEntry.isEmpty()) {
				// Detail currencies are refreshed before any amount is split, so each detail row
				// carries its target row's currency during the calculations below.
				reloadDetailEntry();
				initTargetDetailInfoTable();
				initDestDetailInfoTable();
				logIfEnable();
			}
		}
	}


	/**
	 * For each destination row the local amount is split evenly across every leaf account × assgrp
	 * pair, and each local part is divided by the row's rate to get the original amount.
	 */
	private void initDestDetailInfoTable() {
		this.destDetailInfoTable = new HashMap<>();
		VoucherAmortSchemeUtils.DestAmountCalculator destAmountCalculator = new VoucherAmortSchemeUtils.DestAmountCalculator(this);
		
		DynamicObjectCollection destEntry = dataEntity.getDynamicObjectCollection("destaccounts");
		Map<String, Set<Long>> rowToHgs = parseRowToHgs(destEntry);
		destEntry.forEach(destRow -> {
			// 分摊率
			BigDecimal rate;
			// Custom style takes the rate from the first target row; other styles use destlocal /
			// destamount of this destination row, kept to 10 decimals.
			if(AmortStyle.CUSTOME.getValue().equals(dataEntity.getString("amortstyle"))) {
				rate = getTargetEntry().get(0).getBigDecimal("rate");
			}else {
				rate = destRow.getBigDecimal("destlocal").divide(destRow.getBigDecimal("destamount"), 10, RoundingMode.HALF_UP);
			}
			String destRowId = destRow.getString("destrowid");
			// 科目id,核算维度组合id,原币金额,本位币金额
			Table<Long, Long, Tuple<BigDecimal, BigDecimal>>  detailTable = HashBasedTable.create();
			destDetailInfoTable.put(destRowId, detailTable);
			// 所有末级科目
			Set<Long> allAccts = VoucherAmortSchemeUtils.getLeafAccountIds(destRow, this);
			// A destination row with no loaded assgrps uses the single assgrp id 0, so each leaf
			// account still gets one cell.
			Set<Long> allHgs = Optional.ofNullable(rowToHgs.get(destRowId))
							.orElseGet(()->Stream.of(Long.valueOf(0))
							.collect(Collectors.toSet()));
			List<Tuple<Long, Long>> combination = allAccts.stream().flatMap(acct ->
				allHgs.stream().map(hg -> Tuple.create(acct, hg))).collect(Collectors.toList());
			if(combination.isEmpty()) {
				// With no leaf accounts the row keeps its empty table in the map and gets no
				// amounts.
				return;
			}
			AmountInfo destAmount = destAmountCalculator.calculate(destRow);
			BigDecimal destrowLoc = destAmount.getLocAmount();
			// 每条明细的本位币
			BigDecimal eachLoc = destrowLoc.divide(new BigDecimal(combination.size()), VoucherAmortSchemeUtils.getLocScale(dataEntity), RoundingMode.HALF_UP);
			for(int i=0;i < combination.size() - 1;i++) {
				Tuple<Long, Long> tuple = combination.get(i);
				detailTable.put(tuple.item1, tuple.item2, 
						Tuple.create(eachLoc.divide(rate, VoucherAmortSchemeUtils.getOriScale(destRow), RoundingMode.HALF_UP), eachLoc));
			}
			// 最后一条的明细的本位币
			Tuple<Long, Long> lastTuple = combination.get(combination.size() - 1);
			BigDecimal lastLoc = destrowLoc.subtract(eachLoc.multiply(new BigDecimal(combination.size() - 1)));
			detailTable.put(lastTuple.item1, lastTuple.item2, 
					Tuple.create(lastLoc.divide(rate, VoucherAmortSchemeUtils.getOriScale(destRow), RoundingMode.HALF_UP), lastLoc));
		});
	}

	/**
	 * Loads the assgrp ids for all destination rows in one batch call, keyed by destrowid.
	 */
	private Map<String, Set<Long>> parseRowToHgs(DynamicObjectCollection destEntry) {
		Set<String> destRowIds = destEntry.stream().map(destRow -> destRow.getString("destrowid")).collect(Collectors.toSet());
		return VoucherAmortSchemeUtils.batchLoadRowId2Assgrp(destRowIds);
	}

	@Override
	public Date getBizDate() {
		return new Date(); // 摊销总是取最新时间
	}
	
	public long getVoucherTypeId() {
		return dataEntity.getDynamicObject("vouchertype").getLong("id");
	}
	
	public String getVoucherDesc() {
		return dataEntity.getString("description");
	}
	
	private void initStyleRelevantValue() {
		AmortStyle amortstyle = AmortStyle.getEnumObj(dataEntity.getString("amortstyle"));
		IAmortInfoGetter amortInfoGetter = AmortInfoGetterFactory.get(amortstyle).build(dataEntity, this);
		isLastPeriod = amortInfoGetter.isLastPeriod();
		amountForTotal = amortInfoGetter.calAmountForTotal();
		amountForNow = amortInfoGetter.calAmountForNow();
	}
	
    /**
     * Both directions are read from the first row, so targetaccounts and destaccounts must each
     * have at least one row or get(0) throws.
     */
    private void initStyleIrrelevantValue() {
    	this.voucherAbstract = dataEntity.getString("amortabstract");
        targetEntry = dataEntity.getDynamicObjectCollection("targetaccounts");
        destEntry = dataEntity.getDynamicObjectCollection("destaccounts");
        detailEntry = dataEntity.getDynamicObjectCollection("detailentry");
        targetDc = targetEntry.get(0).getString("plandirection");
        destDc = destEntry.get(0).getString("destdirection");
    }

	/**
	 * 明细币别取自对应的目标行
	 */
	private void reloadDetailEntry() {
		// Each detail row must match a target row by detailrowid = targetrowid; findFirst().get()
		// throws when none does.
		detailEntry.forEach(detailRow -> {
			detailRow.set("detailcurrency", targetEntry.stream()
				.filter(targetRow -> targetRow.getString("targetrowid").equals(detailRow.getString("detailrowid")))
				.findFirst().get().getDynamicObject("targetcurrency"));
		});
	}
	
	  /**
	   * accountId->(assgrpId->amount(ori, loc))
	   */
	  private void initTargetDetailInfoTable() {
	    targetDetailInfoTable = HashBasedTable.create();
		  // The last period settles the remainder from history; other periods apply a ratio of the
		  // current amount to the total.
		  if (isLastPeriod) {
			  initTargetDetailInfoForLastPeriod();
		  } else {
			  initTargetDetailInfoForUsual();
		  }
	  }


	/**
	 * Example: now 30, total 90 gives coefficient 0.3333333333; detail totals 45 and 45 give 15.00
	 * for the first row, and the last row takes 30 − 15.00 = 15.00. With a single detail row the
	 * loop is skipped and that row gets the whole current amount.
	 */
	private void initTargetDetailInfoForUsual() {
		BigDecimal oriCoefficient = amountForNow.getOriAmount().divide(amountForTotal.getOriAmount(), 10, RoundingMode.HALF_UP);
		BigDecimal locCoefficient = amountForNow.getLocAmount().divide(amountForTotal.getLocAmount(), 10, RoundingMode.HALF_UP);
		int index = 0;
		BigDecimal oriSum = BigDecimal.ZERO, locSum = BigDecimal.ZERO;
		for(; index < detailEntry.size() - 1; index++) {
			DynamicObject detailRow = detailEntry.get(index);
			BigDecimal detailOriForNow = detailRow.getBigDecimal("detailoritotal").multiply(oriCoefficient).setScale(VoucherAmortSchemeUtils.getOriScale(detailRow), RoundingMode.HALF_UP);
			BigDecimal detailLocForNow = detailRow.getBigDecimal("detailloctotal").multiply(locCoefficient).setScale(VoucherAmortSchemeUtils.getLocScale(dataEntity), RoundingMode.HALF_UP);
			oriSum = oriSum.add(detailOriForNow);
			locSum = locSum.add(detailLocForNow);
			targetDetailInfoTable.put(detailRow.getLong("detailaccount"), detailRow.getLong("detailassgrp"), Tuple.create(detailOriForNow, detailLocForNow));
		}
		// 将差额挂在最后一行
		DynamicObject lastDetailRow = detailEntry.get(index);
		// The last row takes the current amount minus the rounded sum of the others, so the table
		// adds up exactly to amountForNow.
		targetDetailInfoTable.put(lastDetailRow.getLong("detailaccount"), lastDetailRow.getLong("detailassgrp"), 
				Tuple.create(amountForNow.getOriAmount().subtract(oriSum), amountForNow.getLocAmount().subtract(locSum)));
	}


	/**
	 * Sums the serialized per-period tables from policies that have history, then turns each
	 * accumulated cell into the detail total minus what was already amortized.
	 */
	private void initTargetDetailInfoForLastPeriod() {
		targetDetailInfoTable = dataEntity.getDynamicObjectCollection("policies").stream()
				// 有历史摊销记录
				.filter(policyRow -> StringUtils.isNotBlank(policyRow.getString("perioddetail")))
				// 反序列化
				.map(policyRow -> (Table<Long, Long, Tuple<BigDecimal, BigDecimal>>)SerializationUtils.deSerializeFromBase64(policyRow.getString("perioddetail")))
				// 摊销明细表格合并
				.collect(new AmortInfoSummaryCollector());
		// 初次就到末期
		if(targetDetailInfoTable.isEmpty()) {
			// With no history the last period is also the first, so each detail row's full totals
			// are used.
			dataEntity.getDynamicObjectCollection("detailentry").forEach(detailRow -> {
				targetDetailInfoTable.put(detailRow.getLong("detailaccount"), detailRow.getLong("detailassgrp"), 
						Tuple.create(detailRow.getBigDecimal("detailoritotal"), detailRow.getBigDecimal("detailloctotal")));
			});
		} else {
		// 总额减去累计值，即得末期金额
			targetDetailInfoTable.cellSet().forEach(cell -> {
				Long accountId = cell.getRowKey();
				Long assgrpId = cell.getColumnKey();
				Tuple<BigDecimal, BigDecimal> amount = cell.getValue();
				// Each accumulated cell must have a detail row with the same account and assgrp,
				// or get() throws.
				DynamicObject row = detailEntry.stream().filter(detailRow -> accountId.equals(detailRow.getLong("detailaccount")) && assgrpId.equals(detailRow.getLong("detailassgrp"))).findFirst().get();
				// The tuple is changed in place, so the table now holds remaining amounts rather
				// than accumulated ones.
				amount.item1 = row.getBigDecimal("detailoritotal").subtract(amount.item1);
				amount.item2 = row.getBigDecimal("detailloctotal").subtract(amount.item2);
			});
		}
		
	}


	public DynamicObjectCollection getDetailEntry() {
		return detailEntry;
	}

	public DynamicObjectCollection getTargetEntry() {
		return targetEntry;
	}

	public AmountInfo getAmountForNow() {
		return amountForNow;
	}

	public AmountInfo getAmountForTotal() {
		return amountForTotal;
	}


	public boolean isLastPeriod() {
		return isLastPeriod;
	}


	public String getTargetDc() {
		return targetDc;
	}


	public String getDestDc() {
		return destDc;
	}


	public Map<String, Table<Long, Long, Tuple<BigDecimal, BigDecimal>>> getDestDetailInfoTable() {
		return destDetailInfoTable;
	}


	public DynamicObjectCollection getDestEntry() {
		return destEntry;
	}


	public String getVoucherAbstract() {
		return voucherAbstract;
	}


	public Table<Long, Long, Tuple<BigDecimal, BigDecimal>> getTargetDetailInfoTable() {
		return targetDetailInfoTable;
	}
	

	/**
	 * Logs both tables only when debug tracing is on.
	 */
	private void logIfEnable() {
		if (DebugTrace.enable()) {
			logger.info("target table:{}, dest table:{}", targetDetailInfoTable.toString(), destDetailInfoTable.toString());
		}
	}
}
