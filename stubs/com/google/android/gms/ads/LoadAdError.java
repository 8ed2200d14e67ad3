// Stand-in for the Google Mobile Ads load error: the type of a failed load (the stand-in's
// loads never fail).
package com.google.android.gms.ads;

public class LoadAdError {
}
