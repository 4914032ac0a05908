package com.zaltafen.pmx_client.listener;

/**
 * Gets notified about the steps of an update: parsing of the JSON response,
 * updating the database and the failures on the way.
 * @param <RequestResult> The object that got parsed from JSON.
 */
public interface UpdateListener<RequestResult> {

    void onJsonParsed(RequestResult persistedObject);

    void onDatabaseUpdated(RequestResult persistedObject);

    void onResponseFailed(String message);

    void onDatabaseUpdateFailed();

    void onNothingDidChange();

}
