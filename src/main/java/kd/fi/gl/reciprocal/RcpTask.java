package kd.fi.gl.reciprocal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.fi.gl.reciprocal.simulate.SimulateRecord;

/**
 * One batch of current-account records of whole account-assgrp-currency groups: the record ids by source
 * type, the buyer (source) and write-off (target) records already written off, and the amounts written off
 * later that the simulation adds back, keyed by record master id.
 */
public class RcpTask {

    /**
     * A fresh random id for each task object; it does not depend on the groups the task holds.
     */
    private final String taskId = UUID.randomUUID().toString();
    private final Map<String, Set<Long>> entryIds = new HashMap<>();
    private final Set<Long> accounts = new HashSet<>();
    private final Set<Long> assgrps = new HashSet<>();
    private final Set<Long> srcEntryIds = new HashSet<>();
    private final Set<Long> tgtEntryIds = new HashSet<>();
    /**
     * Not final, because setRecordAndWOAmountMap replaces the whole map; anyone still holding the
     * old map does not see the new one.
     */
    private Map<Long, SimulateRecord> recordAndWOAmountMap = new HashMap<>();

    public String getTaskId() {
        return taskId;
    }

    public void addEntryId(String srcType, Long id) {
        // The set for a source type is made on its first id, and the same id added twice is kept
        // once.
        entryIds.computeIfAbsent(srcType, k -> new HashSet<>()).add(id);
    }

    /** The record ids of the source type, or null when the task has none. */
    public Set<Long> getEntryIds(String srcType) {
        return entryIds.get(srcType);
    }

    public Map<String, Set<Long>> getEntryIds() {
        // The live map is returned, as are the sets from the other getters, so a caller that
        // changes them changes the task.
        return entryIds;
    }

    public void addAccount(Long account) {
        accounts.add(account);
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public void addAssgrp(Long assgrp) {
        assgrps.add(assgrp);
    }

    public Set<Long> getAssgrps() {
        return assgrps;
    }

    public void addSrcEntryId(Long id) {
        srcEntryIds.add(id);
    }

    public Set<Long> getSrcEntryIds() {
        return srcEntryIds;
    }

    public void addTgtEntryId(Long id) {
        tgtEntryIds.add(id);
    }

    public Set<Long> getTgtEntryIds() {
        return tgtEntryIds;
    }

    public Map<Long, SimulateRecord> getRecordAndWOAmountMap() {
        return recordAndWOAmountMap;
    }

    public void setRecordAndWOAmountMap(Map<Long, SimulateRecord> recordAndWOAmountMap) {
        this.recordAndWOAmountMap = recordAndWOAmountMap;
    }
}
