/*
 * Removes editions by clearing each cover's stored edition JSON URL in the database and cancelling
 * its download through the DownloadManager singleton. Editions are chosen by a given cover or
 * list, by least recent opening from the database, or by the edition ids FileHelper finds among
 * downloaded files. Each Async method wraps the matching work in an AutomaticInvokerTask started
 * by Utils.executeBackgroundTask and hands it the listener.
 */
package com.zaltafen.pmx_client.utils;

import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.List;

public class DeletionHelper
{
  public void cancelOrDeleteLeastRecentlyOpenedEdition(final AutomaticInvokerTaskListener<Void> listener) throws CoverNotFoundException
  {
    // The lookup and the download handling run on the calling thread, so any exception from them,
    // including the declared CoverNotFoundException, reaches the caller before a background task
    // is started.
    Cover cover = DatabaseHelper.getLeastRecentlyOpenedCover();
    DownloadManager.getInstance().handleDownloadForEditionDeletion(cover.mEditionId);
    deleteEditionAsync(cover, listener);
  }

  public void deleteEditionAsync(final Cover cover, final AutomaticInvokerTaskListener<Void> listener)
  {
    Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener)
    {
      @Override
      protected Void doInBackground() throws Exception
      {
        DeletionHelper.this.deleteEdition(cover.mEditionId);
        return null;
      }
    });
  }

  /**
   * Shared by the single, list and over-limit paths; the cover's JSON URL is cleared before the
   * download is cancelled.
   */
  private void deleteEdition(final long editionId)
  {
    DatabaseHelper.tryRemoveEditionJsonUrlFromCover(editionId);
    DownloadManager.getInstance().cancelEditionDownload(editionId);
  }

  public void deleteEditionsAsync(final List<Cover> covers, final AutomaticInvokerTaskListener<Void> listener)
  {
    Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener)
    {
      @Override
      protected Void doInBackground() throws Exception
      {
        DeletionHelper.this.deleteEditions(covers);
        return null;
      }
    });
  }

  private void deleteEditions(final List<Cover> covers)
  {
    // An empty list does nothing; a cover listed twice is processed twice.
    for (Cover cover : covers)
    {
      deleteEdition(cover.mEditionId);
    }
  }

  public void cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimitAsync(final AutomaticInvokerTaskListener<Void> listener)
  {
    Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener)
    {
      @Override
      protected Void doInBackground() throws Exception
      {
        cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimit();
        return null;
      }
    });
  }

  /**
   * Runs on the calling thread; the Async variant wraps this call in a background task.
   */
  public void cancelOrDeleteAllLeastRecentlyOpenedEditionsOverLimit()
  {
    List<Cover> covers = DatabaseHelper.getAllLeastRecentlyOpenedCoversOverLimit();
    deleteEditions(covers);
  }

  public void deleteAndCancelAllDownloadedEditionsAsync(final AutomaticInvokerTaskListener<Void> listener)
  {
    Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener)
    {
      @Override
      protected Void doInBackground() throws Exception
      {
        deleteAndCancelAllDownloadedEditions();
        return null;
      }
    });
  }

  private void deleteAndCancelAllDownloadedEditions()
  {
    // Ids come from downloaded files, not the database, and here each download is cancelled before
    // the cover's JSON URL is removed.
    List<Long> editionIds = FileHelper.getDownloadedEditionIds();

    for (long editionId : editionIds)
    {
      DownloadManager.getInstance().cancelEditionDownload(editionId);
      DatabaseHelper.tryRemoveEditionJsonUrlFromCover(editionId);
    }
  }
}
