/*
 * Persists section records through the shared base callable, which does all create, update and
 * cleanup work; this class only supplies the sections DAO.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.Section;

import java.util.List;

public class PersistSectionsCallable extends BasePersistDataCallable<Section> {

    public PersistSectionsCallable(List<Section> sections) {
        super(sections);
    }

    @Override
    protected RuntimeExceptionDao<Section, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getSectionsDao();
    }
}
