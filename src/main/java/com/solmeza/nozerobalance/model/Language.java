package com.solmeza.nozerobalance.model;

/**
 * One entry of the language choice: its code (from R.array.languages_abbreviation) and the name
 * shown in the spinner.
 */
public class Language {

    private String abbreviation;
    private String name;

    public Language(String abbreviation, String name) {
        this.abbreviation = abbreviation;
        this.name = name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
