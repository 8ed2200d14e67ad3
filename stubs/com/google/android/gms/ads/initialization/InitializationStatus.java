// Stand-in for the Google Mobile Ads initialization status: handed to the listener once
// initializing is done.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
