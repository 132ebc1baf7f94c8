/*
 * Contract for reading and changing stored credits; each boolean write method reports whether the
 * store accepted the change.
 */
package com.solmeza.nozerobalance.controllers.dao;

import com.solmeza.nozerobalance.model.Credit;

import java.util.List;

public interface CreditDAO {

    Credit getLast();

    List<Credit> findAll();

    List<Credit> findByDate(long fromDateInclusive, long toDateExclusive);

    boolean insert(Credit credit);

    boolean update(Credit credit);

    boolean delete(Credit credit);
}
