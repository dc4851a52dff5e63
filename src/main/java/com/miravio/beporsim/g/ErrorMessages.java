/*
 * Holds three public static message strings that callers read by name.
 */
package com.miravio.beporsim.g;

public class ErrorMessages {

    public static String responseError = "Response Error";
    public static String apiError = "API Error";
    public static String InternalServerError = "Internal Server Error";
}
