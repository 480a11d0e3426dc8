package com.obvalin.model.payoutModel;

/**
 * One row of the payout history. itemType 0 is a payout, 1 the load-more row;
 * status 1 successful, 2 pending, anything else failed with statusMessage as the reason.
 */
public class TransactionHistoryItem {
    public int itemType;
    public long jobId;
    public double amount;
    public String creationDatetime;
    public int status;
    public String statusMessage;
}
