package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

/**
 * Interface for classes that have its resource(s) persisted on the disk.
 */

public interface HasResource {

	public void deleteResources() throws PageNotFoundException, FileNameExtractionException;

	public boolean hasResourceOnDisk();
}
