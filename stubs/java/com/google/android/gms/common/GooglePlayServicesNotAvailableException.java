// Stand-in for Google Play Services (not served): the exception thrown when Play Services is missing.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
