/*
 * Carries the JSON result of an account deletion: a deleted flag and counts of affected tables and
 * rows, each mapped from its snake_case key by Gson and exposed through read-only getters.
 */
package com.solmeza.nozerobalance.model.Responses;

import com.google.gson.annotations.SerializedName;

public class GetDeleteAccountResponse extends StandardResponse {

    @SerializedName("deleted")
    private int deleted;
    @SerializedName("number_effected_tables")
    private int numberEffectedTables;
    @SerializedName("number_effected_rows")
    private int numberEffectedRows;

    /**
     *
     * @return
     * The deleted
     */
    public int getDeleted() {
        return deleted;
    }

    /**
     *
     * @return
     * The numberEffectedTables
     */
    public int getNumberEffectedTables() {
        return numberEffectedTables;
    }

    /**
     *
     * @return
     * The numberEffectedRows
     */
    public int getNumberEffectedRows() {
        return numberEffectedRows;
    }
}
