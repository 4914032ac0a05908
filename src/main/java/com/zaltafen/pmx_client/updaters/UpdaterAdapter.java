package com.zaltafen.pmx_client.updaters;

import com.zaltafen.pmx_client.listener.UpdateListener;

public class UpdaterAdapter<ParsedResponse> implements UpdateListener<ParsedResponse> {

    @Override
    public void onJsonParsed(final ParsedResponse requestResult) {
        // Intentionally empty; subclasses override what they need.
    }

    @Override
    public void onDatabaseUpdated(final ParsedResponse requestResult) {
        // Intentionally empty; subclasses override what they need.
    }

    @Override
    public void onDatabaseUpdateFailed() {
        // Intentionally empty; subclasses override what they need.
    }

    @Override
    public void onResponseFailed(final String message) {
        // Intentionally empty; subclasses override what they need.
    }

    @Override
    public void onNothingDidChange() {
        // Intentionally empty; subclasses override what they need.
    }
}
