package com.solmeza.nozerobalance.model.Responses;

import com.solmeza.nozerobalance.model.Template;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to get_templates: the message templates in the asked language.
 */
public class GetTemplatesResponse extends StandardResponse {

    /**
     * Stays null when the key is absent, which makes the reply empty; an empty list is a filled
     * reply with no templates.
     */
    @SerializedName("templates")
    private List<Template> templates;

    public List<Template> getTemplates() {
        return templates;
    }

    @Override
    public String toString() {
        return super.toString() + ", templates: " + templates;
    }

    @Override
    public boolean isEmpty() {
        boolean standardEmpty = super.isEmpty();

        boolean localEmpty = templates == null;

        return standardEmpty || localEmpty;
    }
}
