/*
 * Stateless helpers that cut history lists down to a time window and total them for the weekly
 * report. The period filters keep items whose timestamps fall within the inclusive window. The
 * balance and credit filters also append the item that follows the last match in the source list.
 * The calculate methods sum positive steps between consecutive entries or, for transfers, the
 * values with status 1.
 */
package com.solmeza.nozerobalance.controllers;

import com.solmeza.nozerobalance.model.BalanceCheck;
import com.solmeza.nozerobalance.model.Credit;
import com.solmeza.nozerobalance.model.Transfer;

import java.util.ArrayList;
import java.util.List;

public class ReportCalculator {

    public ReportCalculator() {
    }

    public List<Transfer> getTransfersForPeriod(long startTime, long finishTime, List<Transfer> transfers) {
        List<Transfer> list = new ArrayList<>();
        for (Transfer transfer : transfers) {
            // Both bounds are inclusive and input order is kept; a null list throws
            // NullPointerException in the loop.
            if (transfer.getTimeInMsec() >= startTime && transfer.getTimeInMsec() <= finishTime) {
                list.add(transfer);
            }
        }
        return list;
    }

    public List<BalanceCheck> getBalancesForPeriod(long startTime, long finishTime, List<BalanceCheck> balances) {
        List<BalanceCheck> list = new ArrayList<>();
        if (balances == null || balances.isEmpty()) {
            return list;
        }
        BalanceCheck firstBalance = balances.get(0);
        // If the first entry is earlier than startTime, the result is empty and no other entry is
        // examined.
        if (firstBalance.getTime() < startTime) {
            return list;
        }

        for (BalanceCheck balance : balances) {
            if (balance.getTime() >= startTime && balance.getTime() <= finishTime) {
                list.add(balance);
            }
        }

        if (list.isEmpty()) {
            return list;
        }

        // also include the entry that follows the last one in the period
        int indexOfLastBalance = balances.indexOf(list.get(list.size() - 1));
        // indexOf finds the first position equal to the last match; nothing is appended when it is
        // not found or is already the final entry.
        if (indexOfLastBalance == -1 || indexOfLastBalance == balances.size() - 1) {
            return list;
        }
        list.add(balances.get(indexOfLastBalance + 1));
        return list;
    }

    public List<Credit> getCreditsForPeriod(long startTime, long finishTime, List<Credit> allCredits) {
        List<Credit> list = new ArrayList<>();
        if (allCredits == null || allCredits.isEmpty()) {
            return list;
        }
        Credit firstCredit = allCredits.get(0);
        // Same early exit as the balance filter: a first credit dated before startTime yields an
        // empty list.
        if (firstCredit.getDate() < startTime) {
            return list;
        }

        for (Credit credit : allCredits) {
            if (credit.getDate() >= startTime && credit.getDate() <= finishTime) {
                list.add(credit);
            }
        }

        if (list.isEmpty()) {
            return list;
        }

        // As with balances, the credit after the last match in allCredits is appended unless that
        // match is the last element.
        int indexOfLastBalance = allCredits.indexOf(list.get(list.size() - 1));
        if (indexOfLastBalance == -1 || indexOfLastBalance == allCredits.size() - 1) {
            return list;
        }
        list.add(allCredits.get(indexOfLastBalance + 1));
        return list;
    }

    /**
     * Sums each drop from one credit value to the next, and rises add nothing. For values 5, 3, 4,
     * 1 the drops are 2 and 3, giving 5. The first iteration compares the first entry with itself
     * and adds zero.
     */
    public int calculateCredits(List<Credit> list) {
        int sum = 0;
        if (list != null && !list.isEmpty()) {
            int prevValue = list.get(0).getValue();
            for (Credit credit : list) {
                int value = prevValue - credit.getValue();
                if (value > 0) {
                    sum += value;
                }
                prevValue = credit.getValue();
            }
        }
        return sum;
    }

    /**
     * Sums every rise in main balance between consecutive checks; for 10, 7, 12 only the step from
     * 7 to 12 counts, giving 5.
     */
    public double calculateSpend(List<BalanceCheck> list) {
        double sum = 0;
        if (list != null && !list.isEmpty()) {
            double prevValue = list.get(0).getMainBalance().getValue();
            for (BalanceCheck balance : list) {
                double value = balance.getMainBalance().getValue() - prevValue;
                if (value > 0) {
                    sum += value;
                }
                prevValue = balance.getMainBalance().getValue();
            }
        }
        return sum;
    }

    /**
     * Mirror of calculateSpend that sums every fall instead; for 10, 7, 12 only the step from 10
     * to 7 counts, giving 3.
     */
    public double calculateReceive(List<BalanceCheck> list) {
        double sum = 0;
        if (list != null && !list.isEmpty()) {
            double prevValue = list.get(0).getMainBalance().getValue();
            for (BalanceCheck balance : list) {
                double value = prevValue - balance.getMainBalance().getValue();
                if (value > 0) {
                    sum += value;
                }
                prevValue = balance.getMainBalance().getValue();
            }
        }
        return sum;
    }

    public double calculateTransfer(List<Transfer> transfers) {
        double sum = 0;
        if (transfers != null && !transfers.isEmpty()) {
            for (Transfer transfer : transfers) {
                // Only transfers whose status equals 1 contribute; all others are skipped.
                if (transfer.getStatus() == 1) {
                    sum += transfer.getValue();
                }
            }
        }
        return sum;
    }
}
