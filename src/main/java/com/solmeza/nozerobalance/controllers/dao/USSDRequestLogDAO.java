/*
 * Contract for the USSD request log: read the newest entry, all entries, or those since a time;
 * write single entries; delete one entry or all of them.
 */
package com.solmeza.nozerobalance.controllers.dao;

import com.solmeza.nozerobalance.model.USSDRequestLog;

import java.util.List;

public interface USSDRequestLogDAO {

    USSDRequestLog getLast();

    List<USSDRequestLog> findAll();

    List<USSDRequestLog> findByDate(long sinceDate);

    boolean insert(USSDRequestLog ussdRequestLog);

    boolean update(USSDRequestLog ussdRequestLog);

    boolean delete(USSDRequestLog ussdRequestLog);

    void delete();
}
