package com.quavora.alarmclockextended;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * The watch's link to the Wear data layer: while connected, the activity hears every data item
 * that changes, and sendInt puts an item for the other side.
 */
public class WearDevice {
    private final MainActivity activity;
    private final GoogleApiClient client;

    public WearDevice(MainActivity activity) {
        this.activity = activity;
        client = new GoogleApiClient.Builder(activity).addApi(Wearable.API).build();
    }

    public void connect() {
        client.connect();
        // connect() returns before the connection is made; the listener is added to the client
        // right after the call.
        Wearable.DataApi.addListener(client, activity);
    }

    public void disconnect() {
        // The reverse order of connect(): the listener goes before the client disconnects.
        Wearable.DataApi.removeListener(client, activity);
        client.disconnect();
    }

    /**
     * Puts a data item at path whose DataMap holds value under key.
     */
    public void sendInt(String path, String key, int value) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putInt(key, value);
        // The request's result is not waited for, so a failed put goes unnoticed here.
        Wearable.DataApi.putDataItem(client, request.asPutDataRequest());
    }
}
