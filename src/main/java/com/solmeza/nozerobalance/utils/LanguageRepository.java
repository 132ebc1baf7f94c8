/*
 * Builds a list of Language objects from two parallel arrays, pairing them by position, and finds
 * entries by abbreviation.
 */
package com.solmeza.nozerobalance.utils;

import com.solmeza.nozerobalance.model.Language;

import java.util.ArrayList;
import java.util.List;

public class LanguageRepository {

    private List<Language> languages;

    public LanguageRepository(String[] abbreviations, String[] fullNames) {
        languages = buildLanguages(abbreviations, fullNames);
    }

    public List<Language> getLanguages()
    {
        return languages;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    /**
     * Uses substring matching, so the first language whose abbreviation contains abbr wins;
     * returns null if none matches.
     */
    public Language getByAbbr(String abbr) {
        for (Language l : languages) {
            if (l.getAbbreviation().contains(abbr))
                return l;
        }

        return null;
    }

    /**
     * Pairs entries by index; extra entries in the longer array are dropped.
     */
    private List<Language> buildLanguages(String[] abbreviations, String[] names) {
        List<Language> languages = new ArrayList<>(Math.min(abbreviations.length, names.length));
        for (int i = 0; i < Math.min(abbreviations.length, names.length); i++) {
            languages.add(new Language(abbreviations[i], names[i]));
        }
        return languages;
    }
}
