/*
 * Brings one table in line with a freshly received list. call() rejects a null list, deletes every
 * stored row that no incoming object matches, writes each incoming object with createOrUpdate
 * inside one batch, and returns the list it was given. Subclasses choose the DAO and can narrow
 * which stored rows are considered, change the matching rule, and add work around each delete or
 * write. cancel() only stops the write loop between objects; deletions are not interrupted.
 */
package com.zaltafen.pmx_client.callables.persistence;

import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasId;
import com.zaltafen.pmx_client.interfaces.HasResource;

import java.util.List;
import java.util.concurrent.Callable;

public abstract class BasePersistDataCallable<DataObject extends HasId> implements Callable<List<DataObject>> {

    private static final String LOG_TAG = BasePersistDataCallable.class.getSimpleName();

    /**
     * The DAO is taken from the subclass in the base constructor, before the subclass's own fields
     * are assigned, so getDataObjectDao() must not depend on them.
     */
    private final RuntimeExceptionDao<DataObject, Integer> mDataObjectDao;
    private final List<DataObject> mDataObjects;

    private boolean mIsCancelled;

    public BasePersistDataCallable(List<DataObject> dataObjects) {
        mDataObjectDao = getDataObjectDao();
        mDataObjects = dataObjects;
    }

    @Override
    public List<DataObject> call() throws Exception {
        checkDataObjects();

        // Deletion runs before writing, so only rows stored before this call are compared.
        findOldDataObjectsAndDelete();

        addDataObjectToDatabaseAsBatch();

        return mDataObjects;
    }

    protected void checkDataObjects() {
        if (mDataObjects == null) {
            throw new IllegalArgumentException("mDataObjects is null");
        }
    }

    protected void findOldDataObjectsAndDelete() {
        List<DataObject> dataObjectsFromDb = mDataObjectDao.queryForAll();

        findOldDataObjectsAndDelete(dataObjectsFromDb);
    }

    /**
     * Each stored row is compared with every incoming object and is deleted only when none of them
     * matches. For example, stored ids 1, 2, 3 and incoming ids 2, 4 delete rows 1 and 3. With an
     * empty incoming list, every row passed in is deleted.
     */
    protected void findOldDataObjectsAndDelete(List<DataObject> dataObjectsFromDb) {
        for (DataObject dataObjectFromDb : dataObjectsFromDb) {
            boolean delete = true;

            for (DataObject dataFromJson : mDataObjects) {
                if (shouldKeepObjectFromDb(dataObjectFromDb, dataFromJson)) {
                    delete = false;
                    break;
                }
            }

            if (delete) {
                deleteDataObject(dataObjectFromDb);
            }
        }
    }

    protected boolean shouldKeepObjectFromDb(DataObject dataObjectFromDb, DataObject dataFromJson) {
        // The default matching rule is the same id.
        return dataObjectFromDb.getId() == dataFromJson.getId();
    }

    protected void deleteDataObject(DataObject dataObjectFromDb) {
        // File resources are removed first, and a failure there is only logged, so a missing file
        // never blocks removing the row.
        tryDeleteResource(dataObjectFromDb);

        mDataObjectDao.delete(dataObjectFromDb);
    }

    private void tryDeleteResource(DataObject dataObjectFromDb) {
        try {
            deleteResource(dataObjectFromDb);
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryDeleteResource ::" + exception, exception);
        }
    }

    private void deleteResource(DataObject dataObjectFromDb) throws PageNotFoundException, FileNameExtractionException {
        // Only objects implementing HasResource own files; all others go straight to the row
        // delete.
        if (dataObjectFromDb instanceof HasResource) {
            HasResource hasResource = (HasResource) dataObjectFromDb;
            hasResource.deleteResources();
        }
    }

    protected void addDataObjectToDatabaseAsBatch() {
        // callBatchTasks groups every write into one DAO batch instead of running each write on
        // its own.
        getDataObjectDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                addDataObjectToDatabase();
                return null;
            }
        });
    }

    protected void addDataObjectToDatabase() {
        // The cancel flag is checked before each object, so a cancel keeps the objects already
        // written and skips the rest; call() still returns the full list.
        for (int i = 0; i < mDataObjects.size() && !mIsCancelled; i++) {
            DataObject dataObject = mDataObjects.get(i);

            createOrUpdateData(dataObject, i);
        }
    }

    /**
     * This is an index-aware hook; by default the position is ignored and the one-argument
     * variant, which the subclasses override, is used.
     */
    protected void createOrUpdateData(DataObject dataObject, int index) {
        createOrUpdateData(dataObject);
    }

    protected void createOrUpdateData(DataObject dataObject) {
        mDataObjectDao.createOrUpdate(dataObject);
    }

    protected abstract RuntimeExceptionDao<DataObject, Integer> getDataObjectDao();

    public void cancel() {
        mIsCancelled = true;
    }
}
