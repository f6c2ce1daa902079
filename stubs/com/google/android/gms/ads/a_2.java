// Stand-in for Google Mobile Ads' AdListener, under the name the code uses: a() loaded, b() failed to load,
// c() closed, d() opened. The stand-in ads call them as a real ad would, and fetch nothing.
package com.google.android.gms.ads;

public abstract class a_2 {

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
