/*
 * Turns an exception into a message for the user: three network failure types get fixed sentences,
 * and anything else falls back to its own message or, when that is null, its toString text.
 */
package com.ixdavan.boilerplate.utils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ExceptionManager {
    public static String getFriendlyErrorMessageFromException(Exception e) {
        if (e instanceof ConnectException) {
            return "No internet connection. Please check your connection and try again.";
        } else if (e instanceof UnknownHostException) {
            return "Could not find the server. Please check your internet connection.";
        } else if (e instanceof SocketTimeoutException) {
            return "The server took too long to respond. Please try again.";
        }
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
