/*
 * Callback that receives the object produced once JSON has been parsed.
 */
package com.zaltafen.pmx_client.listener;

public interface PersistJsonResponseTaskListener<ObjectToPersist> {

    void onJsonParsed(ObjectToPersist persistedObject);

}
