// Stand-in for Google Play services' Wear data layer (no registry here serves it).
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();
}
