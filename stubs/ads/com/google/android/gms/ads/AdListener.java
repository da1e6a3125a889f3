// Stand-in for the ads SDK's listener: the stand-in views never call it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
