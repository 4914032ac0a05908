/*
 * Persists special-interest records through the shared base callable, which does all create,
 * update and cleanup work; this class only supplies the special-interests DAO.
 */
package com.zaltafen.pmx_client.callables.persistence;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.database.DatabaseAdapter;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;

import java.util.List;

public class PersistSpecialInterestsCallable extends BasePersistDataCallable<SpecialInterest> {

    public PersistSpecialInterestsCallable(List<SpecialInterest> specialInterests) {
        super(specialInterests);
    }

    @Override
    protected RuntimeExceptionDao<SpecialInterest, Integer> getDataObjectDao() {
        return DatabaseAdapter.getInstance().getSpecialInterestsDao();
    }
}
