// Stand-in for Google Play services' Result: what a PendingResult hands to its callback.
package com.google.android.gms.common.api;

public interface Result {
}
