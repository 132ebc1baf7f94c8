/*
 * Turns error code strings from the server into enum values. NO_ERROR and NO_INTERNET are the two
 * general states, and M000 to M037 each mirror one server code of the same spelling.
 * getConnectionError is the single entry point for this mapping.
 */
package com.solmeza.nozerobalance.controllers;

public enum ConnectionError {
    /**
     * NO_ERROR is produced by the string "0", not by the constant's own name.
     */
    NO_ERROR,
    /**
     * NO_INTERNET is produced both by "no_internet" and by any unmatched code.
     */
    NO_INTERNET,
    M000,
    M001,
    M002,
    M003,
    M004,
    M005,
    M006,
    M007,
    M008,
    M009,
    M010,
    M011,
    M012,
    M013,
    M014,
    M015,
    M016,
    M017,
    M018,
    M019,
    M020,
    M021,
    M022,
    M023,
    M024,
    M025,
    M026,
    M027,
    M028,
    M029,
    M030,
    M031,
    M032,
    M033,
    M034,
    M035,
    M036,
    M037;

    /**
     * Each code from "M000" to "M037" maps to the constant with the same spelling, and "0" maps to
     * NO_ERROR. A null errorCode makes the String switch throw a NullPointerException, and the
     * match is case-sensitive, so "m001" is unmatched.
     */
    public static ConnectionError getConnectionError(String errorCode) {
        switch (errorCode) {
            case "0":
                return NO_ERROR;
            case "M000":
                return M000;
            case "M001":
                return M001;
            case "M002":
                return M002;
            case "M003":
                return M003;
            case "M004":
                return M004;
            case "M005":
                return M005;
            case "M006":
                return M006;
            case "M007":
                return M007;
            case "M008":
                return M008;
            case "M009":
                return M009;
            case "M010":
                return M010;
            case "M011":
                return M011;
            case "M012":
                return M012;
            case "M013":
                return M013;
            case "M014":
                return M014;
            case "M015":
                return M015;
            case "M016":
                return M016;
            case "M017":
                return M017;
            case "M018":
                return M018;
            case "M019":
                return M019;
            case "M020":
                return M020;
            case "M021":
                return M021;
            case "M022":
                return M022;
            case "M023":
                return M023;
            case "M024":
                return M024;
            case "M025":
                return M025;
            case "M026":
                return M026;
            case "M027":
                return M027;
            case "M028":
                return M028;
            case "M029":
                return M029;
            case "M030":
                return M030;
            case "M031":
                return M031;
            case "M032":
                return M032;
            case "M033":
                return M033;
            case "M034":
                return M034;
            case "M035":
                return M035;
            case "M036":
                return M036;
            case "M037":
                return M037;
            case "no_internet":
                return NO_INTERNET;
            // Any other string, for example "M038" or "", returns NO_INTERNET, so callers cannot
            // tell an unknown code from a real lack of connection.
            default:
                return NO_INTERNET;
        }
    }
}
