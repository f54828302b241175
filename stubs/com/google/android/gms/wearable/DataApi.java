// Stand-in for Google Play services' Wear data layer (no registry here serves it).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

public interface DataApi {
    void addListener(GoogleApiClient client, DataListener listener);

    void removeListener(GoogleApiClient client, DataListener listener);

    /**
     * Returns nothing here; Play services' DataApi returns a PendingResult.
     */
    void putDataItem(GoogleApiClient client, PutDataRequest request);

    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }
}
