// Stand-in for Google Play services' Wear data layer (no registry here serves it): the data layer
// of one process. An item that anyone puts is handed, as one TYPE_CHANGED event, to every
// listener added through a client that is connected; whoever puts an item plays the other device.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class InProcessDataApi implements DataApi {
    private final List<GoogleApiClient> clients = new ArrayList<GoogleApiClient>();
    private final List<DataListener> listeners = new ArrayList<DataListener>();

    @Override
    public void addListener(final GoogleApiClient client, final DataListener listener) {
        client.whenConnected(new Runnable() {
            @Override
            public void run() {
                clients.add(client);
                listeners.add(listener);
            }
        });
    }

    @Override
    public void removeListener(GoogleApiClient client, DataListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (clients.get(i) == client && listeners.get(i) == listener) {
                clients.remove(i);
                listeners.remove(i);
            }
        }
    }

    @Override
    public void putDataItem(GoogleApiClient client, final PutDataRequest request) {
        client.whenConnected(new Runnable() {
            @Override
            public void run() {
                // The URI authority is always "local" here, whereas the real data layer puts the
                // sending node's id in the URI host.
                Uri uri = new Uri.Builder().scheme("wear").authority("local").path(request.getPath()).build();
                DataEvent event = new ChangedEvent(new StoredItem(uri, request.getDataMap()));
                List<GoogleApiClient> toClients = new ArrayList<GoogleApiClient>(clients);
                List<DataListener> toListeners = new ArrayList<DataListener>(listeners);
                // Each put notifies the listeners directly from this run, even when the data is
                // unchanged; the real data layer skips unchanged items and calls listeners on the
                // main thread.
                for (int i = 0; i < toListeners.size(); i++) {
                    if (toClients.get(i).isConnected()) {
                        toListeners.get(i).onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                    }
                }
            }
        });
    }

    static class StoredItem implements DataItem {
        private final Uri uri;
        final DataMap dataMap;

        StoredItem(Uri uri, DataMap dataMap) {
            this.uri = uri;
            this.dataMap = dataMap;
        }

        @Override
        public Uri getUri() {
            return uri;
        }
    }

    private static class ChangedEvent implements DataEvent {
        private final DataItem item;

        ChangedEvent(DataItem item) {
            this.item = item;
        }

        @Override
        public int getType() {
            return TYPE_CHANGED;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }
    }
}
