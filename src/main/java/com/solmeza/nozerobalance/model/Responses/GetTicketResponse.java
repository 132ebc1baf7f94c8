/*
 * Holds a ticket, a referral link, an update flag, a list of templates and the SIM and network
 * operators, mapped from JSON keys by Gson. Beyond the base check, only the ticket decides
 * emptiness: it counts as missing when null or still at its "-1" default. The other fields are
 * plain getter and setter pairs and do not affect isEmpty.
 */
package com.solmeza.nozerobalance.model.Responses;

import com.solmeza.nozerobalance.model.MobileOperator;
import com.solmeza.nozerobalance.model.Template;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetTicketResponse extends StandardResponse {

    @SerializedName("ticket")
    private String ticket = "-1";

    /**
     * isEmpty does not check this "-1" default, so a missing link does not make the response
     * empty.
     */
    @SerializedName("reflink")
    private String refLink = "-1";

    /**
     * Read from the JSON key update_request, and stays false when that key is absent.
     */
    @SerializedName("update_request")
    private boolean isUpdateRequired = false;

    @SerializedName("templates")
    private List<Template> templates;

    @SerializedName("sim_operator")
    private MobileOperator operator;

    @SerializedName("network_operator")
    private MobileOperator networkOperator;

    public MobileOperator getNetworkOperator() {
        return networkOperator;
    }

    public void setNetworkOperator(MobileOperator networkOperator) {
        this.networkOperator = networkOperator;
    }

    public boolean isUpdateRequired() {
        return isUpdateRequired;
    }

    public void setUpdateRequired(boolean isUpdateRequired) {
        this.isUpdateRequired = isUpdateRequired;
    }

    public MobileOperator getOperator() {
        return operator;
    }

    public void setOperator(MobileOperator operator) {
        this.operator = operator;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public List<Template> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Template> templates) {
        this.templates = templates;
    }

    public String getRefLink() {
        return refLink;
    }

    public void setRefLink(String refLink) {
        this.refLink = refLink;
    }

    @Override
    public String toString() {
        // networkOperator and isUpdateRequired are not included in this text.
        return super.toString() + ", ticket: " + ticket + ", refLink: " + refLink + ", templates: " + templates + ", sim_operator: " + operator;
    }

    @Override
    public boolean isEmpty() {
        boolean standardEmpty = super.isEmpty();

        boolean localEmpty = ticket == null || ticket.equals("-1");

        return standardEmpty || localEmpty;
    }
}
