/*
 * Extends StandardResponse unchanged, adding no fields or methods of its own.
 */
package com.solmeza.nozerobalance.model.Responses;

public class SetInfoResponse extends StandardResponse {
}
