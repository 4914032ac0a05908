/*
 * Brings the external links table in line with a received list using the base flow unchanged:
 * stored links whose id is not in the list are deleted, and all the others are written.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.ExternalLink;

import java.util.List;

public class PersistExternalLinksCallable extends BasePersistDataCallable<ExternalLink> {

    public PersistExternalLinksCallable(List<ExternalLink> externalLinks) {
        super(externalLinks);
    }

    @Override
    protected RuntimeExceptionDao<ExternalLink, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getExternalLinksDao();
    }
}
