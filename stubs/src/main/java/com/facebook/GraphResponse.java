// Stand-in for the Facebook SDK's GraphResponse (Facebook sign-in service not reachable here): the reply of a Graph request.
package com.facebook;

/**
 * The reply of a Graph request; its JSON body is handed to the callback beside it.
 */
public class GraphResponse {
}
