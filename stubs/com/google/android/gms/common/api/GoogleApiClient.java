// Stand-in for Google Play services (no registry here serves it): an in-process client that is
// connected from connect() until disconnect(). Calls made before it is connected wait for connect().
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private boolean connected;
    private final List<Runnable> pending = new ArrayList<Runnable>();

    private GoogleApiClient() {
    }

    /**
     * Connects at once with no callbacks; Play services connects asynchronously.
     */
    public void connect() {
        connected = true;
        List<Runnable> calls = new ArrayList<Runnable>(pending);
        pending.clear();
        for (Runnable call : calls) {
            call.run();
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Runs call now when connected, else queues it until connect().
     */
    public void whenConnected(Runnable call) {
        if (connected) {
            call.run();
        } else {
            pending.add(call);
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
