// Stand-in for Google Play Services (not served): the exception that a repairable Play Services state throws.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
