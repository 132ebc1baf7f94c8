// Stand-in for the Facebook SDK's FacebookException (Facebook sign-in service not reachable here): a failed Facebook call.
package com.facebook;

/**
 * A failed Facebook sign-in or request.
 */
public class FacebookException extends RuntimeException {
}
