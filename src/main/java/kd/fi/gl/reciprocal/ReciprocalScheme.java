/*
 * Holds the settings of one write-off scheme together with the map of later write-off amounts used
 * by the simulation. The scalar settings are set through setters. The org set and the account and
 * currency lists are changed through the objects their getters return, which are the fields
 * themselves. clone gives a copy whose four collections are new, so a copy can get its own org,
 * child orgs and simulate map without touching the scheme it came from.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.reciprocal.simulate.SimulateRecord;

/**
 * A current-account write-off scheme: the orgs, book type, account table, accounts and currencies it
 * covers, the date it is booked at, and its matching options. clone() copies the collections, so a clone
 * can be given its own org and simulate map.
 */
public class ReciprocalScheme implements Cloneable {

    private String number;
    private Long org;
    /**
     * Starts empty rather than null, so callers can add to the returned set straight away.
     */
    private Set<Long> childOrgs = new HashSet<>();
    private Long bookType;
    private Long accountTableId;
    private Long periodType;
    private List<Long> accountList = new ArrayList<>();
    private List<Long> currencyList = new ArrayList<>();
    private Date bookedDate;
    /**
     * Null until setBookedDatePeriod is called. The setter takes a primitive long, so once set it
     * can no longer be made null through it.
     */
    private Long bookedDatePeriod;
    /** "0": match by business date, then business number; otherwise the reverse. */
    private String verifiOrder = "0";
    /**
     * These flags default to false until their setters are called.
     */
    private boolean verifiDiffBusiNo;
    private boolean noVerifiBusiNoEmpty;
    private boolean equaCanVerfi;
    private boolean exculdeUnPostVoucher;
    /** Record master id to the amounts written off after the booked date. */
    private Map<Long, SimulateRecord> simulateMap = new HashMap<>();

    /**
     * Returns the scheme type itself, so callers need no cast.
     */
    @Override
    public ReciprocalScheme clone() {
        try {
            // super.clone copies every field by reference, including the bookedDate Date object,
            // which the copy and the original share.
            ReciprocalScheme copy = (ReciprocalScheme) super.clone();
            // Each collection is replaced with a new copy. Without this, adding an account or a
            // child org to a clone would change the original too.
            copy.childOrgs = new HashSet<>(childOrgs);
            copy.accountList = new ArrayList<>(accountList);
            copy.currencyList = new ArrayList<>(currencyList);
            // The copy is shallow: the SimulateRecord values are the same objects in both maps, so
            // changing one record through either map shows in both.
            copy.simulateMap = new HashMap<>(simulateMap);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; it is wrapped so clone needs no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    public String getNumber() {
        return number;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Set<Long> getChildOrgs() {
        return childOrgs;
    }

    /**
     * Keeps the caller's set itself, not a copy.
     */
    public void setChildOrgs(Set<Long> childOrgs) {
        this.childOrgs = childOrgs;
    }

    public Long getBookType() {
        return bookType;
    }

    public void setBookType(Long bookType) {
        this.bookType = bookType;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getPeriodType() {
        return periodType;
    }

    public void setPeriodType(Long periodType) {
        this.periodType = periodType;
    }

    public List<Long> getAccountList() {
        return accountList;
    }

    public List<Long> getCurrencyList() {
        return currencyList;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public Long getBookedDatePeriod() {
        return bookedDatePeriod;
    }

    /**
     * Boxed on assignment, so getBookedDatePeriod returns a non-null Long from here on.
     */
    public void setBookedDatePeriod(long bookedDatePeriod) {
        this.bookedDatePeriod = bookedDatePeriod;
    }

    public String getVerifiOrder() {
        return verifiOrder;
    }

    public void setVerifiDiffBusiNo(boolean verifiDiffBusiNo) {
        this.verifiDiffBusiNo = verifiDiffBusiNo;
    }

    public void setNoVerifiBusiNoEmpty(boolean noVerifiBusiNoEmpty) {
        this.noVerifiBusiNoEmpty = noVerifiBusiNoEmpty;
    }

    public void setEquaCanVerfi(boolean equaCanVerfi) {
        this.equaCanVerfi = equaCanVerfi;
    }

    public void setExculdeUnPostVoucher(boolean exculdeUnPostVoucher) {
        this.exculdeUnPostVoucher = exculdeUnPostVoucher;
    }

    public Map<Long, SimulateRecord> getSimulateMap() {
        return simulateMap;
    }

    /**
     * Keeps the caller's map itself, so a clone given a new map here no longer shares entries with
     * the original.
     */
    public void setSimulateMap(Map<Long, SimulateRecord> simulateMap) {
        this.simulateMap = simulateMap;
    }
}
