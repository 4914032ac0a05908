/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api, not served by any
 * registry), written from this app's calls. The services it stands in for live in this process, so
 * connect() always succeeds: the connection callbacks hear onConnected on the main thread, after connect()
 * has returned, as with the real client.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private static final String LOG_TAG = GoogleApiClient.class.getSimpleName();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<Api> mApis = new ArrayList<Api>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /** The connection never fails here, so the listener is never told anything. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        /**
         * Play services throws here when no API was added; this stub builds anyway.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<Api> mApis;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean mIsConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.mConnectionCallbacks);
        mApis = new ArrayList<Api>(builder.mApis);
    }

    /** The context the client was built with; the stand-in services use it to reach Android's own services. */
    public Context getContext() {
        return mContext;
    }

    public void connect() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsConnected) {
                    return;
                }
                mIsConnected = true;
                Log.d(LOG_TAG, ":: connect :: connected to " + mApis);
                for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return mIsConnected;
    }
}
