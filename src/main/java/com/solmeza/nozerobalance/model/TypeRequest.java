/*
 * Enumerates six request kinds, from NUMBER and BALANCE to CONTRACT.
 */
package com.solmeza.nozerobalance.model;

public enum TypeRequest {NUMBER, BALANCE, DES_PROMO, TRANSFER, CONFIRM_TRANSFER,CONTRACT}
