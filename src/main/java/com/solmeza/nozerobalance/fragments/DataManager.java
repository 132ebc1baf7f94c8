/*
 * Contract for a part that checks its input and returns it as named values.
 */
package com.solmeza.nozerobalance.fragments;

import java.util.Map;

public interface DataManager {
    boolean validateData();
    Map<String, Object> getData();
}
