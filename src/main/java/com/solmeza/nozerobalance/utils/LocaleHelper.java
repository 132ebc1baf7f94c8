package com.solmeza.nozerobalance.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the app's chosen language in its own SharedPreferences file and applies it to a context,
 * so resources resolve in that language whatever the device language is. Until a language is
 * chosen, the device language is used.
 */
public class LocaleHelper {

    private static final String PREFS_NAME = "locale_helper";
    private static final String SELECTED_LANGUAGE = "selected_language";

    /**
     * For attachBaseContext: a context whose resources use the stored language, or the context
     * itself while no language has been chosen.
     */
    public static Context onAttach(Context context) {
        String language = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(SELECTED_LANGUAGE, null);
        return language == null ? context : updateResources(context, language);
    }

    /**
     * The bare language code, such as "en" or "fa": the stored choice, else the device language.
     */
    public static String getLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Stores the language, makes it the default locale and returns a context configured with it.
     * Screens created from then on use it; the calling screen has to be recreated to show it.
     */
    public static Context setLocale(Context context, String language) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(SELECTED_LANGUAGE, language)
                .apply();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }
}
