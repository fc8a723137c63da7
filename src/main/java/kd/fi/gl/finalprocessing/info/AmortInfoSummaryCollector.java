/*
 * Reduces a sequential stream of (account, assgrp) → (original, local) tables into one table. The
 * first non-empty input is copied in whole. Each later table adds its amounts into cells that
 * already exist.
 */
package kd.fi.gl.finalprocessing.info;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import kd.fi.gl.common.Tuple;

/**
 * 相同累计金额和同(同一维度id)对应的(原币和账面金额)进行合并
 */
public class AmortInfoSummaryCollector implements Collector<Table<Long, Long, Tuple<BigDecimal, BigDecimal>>, Table<Long, Long, Tuple<BigDecimal, BigDecimal>>,Table<Long, Long, Tuple<BigDecimal, BigDecimal>>>{

	@Override
	public Supplier<Table<Long, Long, Tuple<BigDecimal, BigDecimal>>> supplier() {
		return HashBasedTable::create;
	}

	@Override
	public BiConsumer<Table<Long, Long, Tuple<BigDecimal, BigDecimal>>, Table<Long, Long, Tuple<BigDecimal, BigDecimal>>> accumulator() {
		return (result, table) -> {
			// putAll keeps the input's tuple objects, so the later merges change those same
			// tuples.
			if (result.isEmpty()) {
				result.putAll(table);
			} else {
				result.cellSet().forEach(cell -> {
					Long accountId = cell.getRowKey();
					Long assgrpId = cell.getColumnKey();
					Tuple<BigDecimal, BigDecimal> amount = cell.getValue();
					Tuple<BigDecimal, BigDecimal> newAmount = table.get(accountId, assgrpId);
					// A key found in only one table is skipped, so cells that first appear in a
					// later table are not added.
					if (amount == null || newAmount == null) {
						return;
					}
					// 累计金额
					amount.merge(newAmount, BigDecimal::add, BigDecimal::add);
				});
			}
		};
	}

	/**
	 * 不需要并行
	 */
	@Override
	public BinaryOperator<Table<Long, Long, Tuple<BigDecimal, BigDecimal>>> combiner() {
		return null;
	}

	@Override
	public Function<Table<Long, Long, Tuple<BigDecimal, BigDecimal>>, Table<Long, Long, Tuple<BigDecimal, BigDecimal>>> finisher() {
		// The accumulated table is returned unchanged.
		return table -> table;
	}

	@Override
	public Set<Characteristics> characteristics() {
		return Collections.emptySet();
	}

}
