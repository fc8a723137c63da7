package kd.fi.gl.voucher.carryover.utils;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.fi.gl.balancecarryover.BalanceCarryOverContext;

/**
 * Renders carry-over contexts as the SQL tuple list "((org,booktype,account,assgrp,currency,unit),(...))" for
 * an IN over the record columns. The ids are numbers, written literally; a missing id is 0. No context gives a
 * tuple of nulls, which matches no row.
 */
public class BalanceCarryOverContextCollector implements Collector<BalanceCarryOverContext, StringJoiner, String> {

    @Override
    public Supplier<StringJoiner> supplier() {
        // With no context, the result is the tuple of nulls.
        return () -> new StringJoiner(",", "(", ")").setEmptyValue("((null,null,null,null,null,null))");
    }

    @Override
    public BiConsumer<StringJoiner, BalanceCarryOverContext> accumulator() {
        return (joiner, c) -> joiner.add(Stream.of(c.getOrgId(), c.getBookTypeId(), c.getAccountMasterId(),
                c.getAssgrpId(), c.getCurrencyId(), c.getMeasureunit())
                .map(id -> String.valueOf(Objects.requireNonNullElse(id, 0L)))
                .collect(Collectors.joining(",", "(", ")")));
    }

    @Override
    public BinaryOperator<StringJoiner> combiner() {
        // Merging lets parallel streams join partial lists. An empty part adds nothing.
        return StringJoiner::merge;
    }

    @Override
    public Function<StringJoiner, String> finisher() {
        return StringJoiner::toString;
    }

    @Override
    public Set<Characteristics> characteristics() {
        // No characteristics, so the finisher always runs and the collector is not concurrent.
        return Collections.emptySet();
    }
}
