// Stand-in for Google Play services' Wear data layer (no registry here serves it).
package com.google.android.gms.wearable;

public interface DataEvent {
    /**
     * Only TYPE_CHANGED here; Play services also defines TYPE_DELETED.
     */
    int TYPE_CHANGED = 1;

    int getType();

    DataItem getDataItem();
}
