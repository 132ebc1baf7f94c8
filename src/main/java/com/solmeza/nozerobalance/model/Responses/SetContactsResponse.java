/*
 * Holds two lists of phone book contacts, members and not_invited_ids, which Gson reads by field
 * name because neither has @SerializedName; toString appends both lists to the base text.
 */
package com.solmeza.nozerobalance.model.Responses;

import com.solmeza.nozerobalance.model.PhoneBookContact;

import java.util.List;

public class SetContactsResponse extends StandardResponse {

    private List<PhoneBookContact> members;
    private List<PhoneBookContact> not_invited_ids;


    public List<PhoneBookContact> getMembers() {
        return members;
    }

    public void setMembers(List<PhoneBookContact> members) {
        this.members = members;
    }

    /**
     * A camel-case accessor for the snake_case field, whose name doubles as the JSON key.
     */
    public List<PhoneBookContact> getNotInvitedIds() {
        return not_invited_ids;
    }

    public void setNotInvitedIds(List<PhoneBookContact> not_invited_ids) {
        this.not_invited_ids = not_invited_ids;
    }

    @Override
    public String toString() {
        return super.toString() +", members:" + members + ", not_invited_ids:" + not_invited_ids;
    }
}
