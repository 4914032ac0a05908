/*
 * Declares what a downloadable file exposes: an id, the edition it belongs to and the address to
 * fetch it from.
 */
package com.zaltafen.pmx_client.models.edition;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasId;

abstract public class DownloadableFile implements HasId<Long> {
    abstract public Long getId();
    abstract public long getEditionId() throws EditionNotFoundException, PageNotFoundException;
    abstract public String getDownloadUrl();
}
