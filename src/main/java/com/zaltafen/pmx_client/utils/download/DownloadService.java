/*
 * A bound Android service that takes numbered commands from a client through a Messenger, asks the
 * server whether an edition changed, and downloads that edition's page thumbnails, pages and
 * widgets. Every edition gets a DownloadQueue of pending callables in mDownloadMap, and a single
 * CallableExecutor shared by all editions runs the callables it is handed. The executor's listener
 * sends each outcome onto a new thread, where the service reports per-file and per-edition
 * progress, puts failed callables back at the head of their queue, and deletes an edition's folder
 * when its download is cancelled. Message 2000 gives msg.replyTo to DownloadServiceMessenger,
 * which carries every later invoke... notification. mActiveEditionId, mDownloadMap and
 * mDownloadRetryCounter are changed both from the handler thread and from the threads started by
 * runInNewThread.
 */
package com.zaltafen.pmx_client.utils.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageThumbnailDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CancellationException;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.listener.CallableExecutorListener;
import com.zaltafen.pmx_client.listener.UpdateListener;
import com.zaltafen.pmx_client.models.edition.DownloadableFile;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.edition.EditionMetaData;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.updaters.EditionUpdater;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.PermissionHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ServerHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.messengers.DownloadServiceMessenger;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.location.LocationHelper;
import com.zaltafen.server.communication.tools.ETagCache;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service {
	private static final String LOG_TAG = DownloadService.class.getSimpleName();

	/**
	 * Passed to the CallableExecutor as its first constructor argument, once per service instance.
	 */
	private static final int PARALLEL_DOWNLOADS_AMOUNT = 4;

	/**
	 * Used as two separate limits: the per-callable retry count checked in
	 * reAddDownloadCallableToQueueAndStart and removeQueueIfCompleteEditionDownloadFailed, and the
	 * service-wide threshold for mDownloadRetryCounter.
	 */
	public static final int DOWNLOAD_RETRY_AMOUT = 2;

	/**
	 * Edition treated as current; it is stopped when another edition starts or when downloading
	 * becomes disallowed. It starts at 0 and is overwritten by startEditionDownload, message 2003,
	 * handleFileDownloadsForEdition and executeRemainingCallablesIfPossible.
	 */
	private long mActiveEditionId;

	/**
	 * One queue per edition id. A missing entry behaves like an empty queue, because
	 * getDownloadQueue returns a fresh one instead of null.
	 */
	private Map<Long, DownloadQueue> mDownloadMap = new ConcurrentHashMap<Long, DownloadQueue>();

	private EditionUpdater mEditionUpdater;

	/**
	 * Shared by every edition, so cancel() in cancelEditionDownload stops the running work of all
	 * editions, not only the one being cancelled.
	 */
	private CallableExecutor<Void, DownloadCallable> mDownloadExecutor;

	/**
	 * Last edition request URL sent, kept so cancelEditionUpdaterIfRunning can drop its cached
	 * ETag.
	 */
	private String mEditionRequestUrl;

	private DownloadServiceMessenger mMessenger;

	/**
	 * Counts failures to start a download across all queues; it is not kept per callable or per
	 * edition.
	 */
	private int mDownloadRetryCounter;

	/**
	 * Width handed to ImageUtils when the thumbnail URL is built in
	 * createPageThumbnailDownloadCallable.
	 */
	private static final int PAGE_THUMBNAIL_WIDTH = 200;

	/**
	 * Delegates to the injecting constructor, which lets an EditionUpdater be passed in from
	 * outside.
	 */
	public DownloadService() {
		this(new EditionUpdater());
	}

	public DownloadService(EditionUpdater editionUpdater) {
		mEditionUpdater = editionUpdater;
		mDownloadExecutor = new CallableExecutor<Void, DownloadCallable>(PARALLEL_DOWNLOADS_AMOUNT, createDownloadExecutorListener());
		mMessenger = new DownloadServiceMessenger();
	}

	/**
	 * The finished and failed callbacks move their work onto a new thread. On failure, the
	 * edition's files are also deleted right away when the exception is a CancellationException.
	 * On cancellation, the files are deleted and cancellation is reported on the calling thread.
	 */
	private CallableExecutorListener createDownloadExecutorListener() {
		return new CallableExecutorListener<DownloadCallable>() {
			@Override
			public void onExecutionFinished(DownloadCallable downloadCallable) {
				handleDownloadFinishedAsync(downloadCallable);
			}

			@Override
			public void onExecutionFailed(DownloadCallable downloadCallable, Exception exception) {
				handleDownloadFailedAsync(downloadCallable);
				tryDeleteEditionIfDownloadCancelled(downloadCallable, exception);
			}			

			@Override
			public void onExecutionCancelled(DownloadCallable downloadCallable) {
				tryDeleteEdition(downloadCallable);
				invokeEditionDownloadCancelled();
			}
		};
	}

	private void handleDownloadFinishedAsync(final DownloadCallable downloadCallable) {
		runInNewThread(new Runnable() {
			@Override
			public void run() {
				handleDownloadFinished(downloadCallable);
			}
		});
	}

	/**
	 * Starts a new unpooled Thread for each call. An Error thrown while creating or starting it is
	 * only logged, and the runnable then never runs.
	 */
	private void runInNewThread(Runnable runnable) {
		try {
			new Thread(runnable).start();
		} catch (Error e) {
			Log.e(LOG_TAG, ":: runInNewThread :: " + e);
		}
	}

	/**
	 * The queue is removed before the whole-edition check. Once removed, getDownloadQueue returns
	 * a fresh empty, unstopped queue, so the check can still pass and report the edition as
	 * finished.
	 */
	private void handleDownloadFinished(DownloadCallable downloadCallable) {
		long editionId = downloadCallable.getEditionId();
		deleteEditionIfDownloadCancelled(downloadCallable);
		removeQueueIfEditionDownloadFinished(editionId);
		invokeDownloadFinished(downloadCallable);
		checkIfEditionDownloadFinished(editionId);
	}

	/**
	 * The entry is removed only when the queue is empty, not stopped, and the network is up. A
	 * stopped or offline queue stays in the map, so handleDownloadOfInitializedEditions can resume
	 * it and areEditionDownloadsInProgress stays true.
	 */
	private void removeQueueIfEditionDownloadFinished(long editionId) {
		DownloadQueue downloadQueue = getDownloadQueue(editionId);
		if (downloadQueue.isEmpty() && !downloadQueue.isStopped() && isNetworkAvailable()) {
			mDownloadMap.remove(editionId);
		}
	}

	/**
	 * Only the three known callable subclasses produce a per-file notification; any other subclass
	 * is finished silently.
	 */
	private void invokeDownloadFinished(DownloadCallable downloadCallable) {
		if (isPageThumbnailDownload(downloadCallable)) {
			invokePageThumbnailDownloadFinished(downloadCallable);
		} else if (isPageDownload(downloadCallable)) {
			invokePageDownloadFinished(downloadCallable);
		} else if (isWidgetDownload(downloadCallable)) {
			invokeWidgetDownloadFinished(downloadCallable);
		}
	}

	private boolean isPageThumbnailDownload(DownloadCallable downloadCallable) {
		return downloadCallable instanceof PageThumbnailDownloadCallable;
	}

	private void invokePageThumbnailDownloadFinished(DownloadCallable downloadCallable) {
		mMessenger.invokePageThumbnailDownloadFinished(downloadCallable);
	}

	private boolean isPageDownload(DownloadCallable downloadCallable) {
		return downloadCallable instanceof PageDownloadCallable;
	}

	private void invokePageDownloadFinished(DownloadCallable downloadCallable) {
		mMessenger.invokePageDownloadFinished(downloadCallable);
	}

	private boolean isWidgetDownload(DownloadCallable downloadCallable) {
		return downloadCallable instanceof WidgetDownloadCallable;
	}

	private void invokeWidgetDownloadFinished(DownloadCallable downloadCallable) {
		mMessenger.invokeWidgetDownloadFinished(downloadCallable);
	}

	private void deleteEditionIfDownloadCancelled(DownloadCallable downloadCallable) {
		if (downloadCallable.isCancelled()) {
			tryDeleteEdition(downloadCallable);
		}
	}

	/**
	 * Deletes the whole edition folder, not just the file of this callable. Any exception is
	 * logged and swallowed.
	 */
	private void tryDeleteEdition(DownloadCallable downloadCallable) {
		try {
			FileHelper.deleteFile(FileHelper.getPathToEdition(downloadCallable.getEditionId()));
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryDeleteEdition ::", e);
		}
	}

	private void invokeEditionDownloadCancelled() {
		mMessenger.invokeEditionDownloadCancelled();
	}

	/**
	 * The edition counts as finished only when its own queue is empty and not stopped, and the
	 * shared executor is both empty and not cancelled. A still-running download of another edition
	 * therefore holds back this notification.
	 */
	private void checkIfEditionDownloadFinished(long editionId) {
		DownloadQueue downloadQueue = getDownloadQueue(editionId);

		if (downloadQueue.isEmpty() && !downloadQueue.isStopped() && mDownloadExecutor.isEmpty() && !mDownloadExecutor.isCancelled()) {
			invokeEditionDownloadFinished(editionId);
		}
	}

	private void invokeEditionDownloadFinished(long editionId) {
		mMessenger.invokeEditionDownloadFinished(editionId);
	}

	private void handleDownloadFailedAsync(final DownloadCallable downloadCallable) {
		runInNewThread(new Runnable() {
			@Override
			public void run() {
				handleDownloadFailed(downloadCallable);
			}
		});
	}

	/**
	 * The callable is put back first, so the later checks see the queue with it already re-added.
	 * If it was re-added, the queue is not empty and no complete-edition failure is reported.
	 */
	private void handleDownloadFailed(DownloadCallable downloadCallable) {
		reAddDownloadCallableToQueueAndStart(downloadCallable);
		removeQueueIfCompleteEditionDownloadFailed(downloadCallable);
		invokeDownloadFailed(downloadCallable);
		invokeCompleteEditionDownloadFailedIfNeeded(downloadCallable);
	}

	/**
	 * Retries happen only while the executor is not cancelled and the callable's retry amount is
	 * below the limit. addFirst puts the callable at the head, so the tryHandleFileDownload call
	 * right after polls and starts this same callable again.
	 */
	private void reAddDownloadCallableToQueueAndStart(DownloadCallable downloadCallable) {
		if (!mDownloadExecutor.isCancelled() && downloadCallable.getRetryAmount() < DOWNLOAD_RETRY_AMOUT) {
			DownloadQueue downloadQueue = getDownloadQueue(downloadCallable.getEditionId());
			downloadCallable.countRetry();
			downloadQueue.addFirst(downloadCallable);

			tryHandleFileDownload(downloadQueue);
		}
	}

	/**
	 * The fresh queue returned for an unknown id is not put into the map. Anything added to it is
	 * lost, which is why initDownloads puts its queue into the map before filling it.
	 */
	private DownloadQueue getDownloadQueue(long editionId) {
		DownloadQueue downloadQueue = mDownloadMap.get(editionId);
		return downloadQueue == null ? new DownloadQueue() : downloadQueue;
	}

	/**
	 * Matches only when the retry amount equals the limit exactly, that is, when the last retry
	 * has been used up.
	 */
	private void removeQueueIfCompleteEditionDownloadFailed(DownloadCallable downloadCallable) {
		if (downloadCallable.getRetryAmount() == DOWNLOAD_RETRY_AMOUT) {
			removeQueueIfEditionDownloadFinished(downloadCallable.getEditionId());
		}
	}

	/**
	 * Only widget callables get a per-file failure notification; failed pages and thumbnails are
	 * not reported one by one.
	 */
	private void invokeDownloadFailed(DownloadCallable downloadCallable) {
		if (isWidgetDownload(downloadCallable)) {
			invokeWidgetDownloadFailed(downloadCallable);
		}
	}

	private void invokeWidgetDownloadFailed(DownloadCallable downloadCallable) {
		mMessenger.invokeWidgetDownloadFailed(downloadCallable);
	}

	/**
	 * Fires whenever the edition has no non-empty queue left, whether the queue was removed or
	 * simply drained.
	 */
	private void invokeCompleteEditionDownloadFailedIfNeeded(DownloadCallable downloadCallable) {
		long editionId = downloadCallable.getEditionId();
		if (!isDownloadInQueue(editionId)) {
			mMessenger.invokeCompleteEditionDownloadFailed(editionId);
		}
	}

	private void tryDeleteEditionIfDownloadCancelled(DownloadCallable downloadCallable, Exception exception) {
		if (exception instanceof CancellationException) {
			tryDeleteEdition(downloadCallable);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY keeps Android from recreating the service after it is killed. Work
		// arrives only through messages sent to the bound Messenger.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind builds a new Messenger and Handler. onBind runs on the main thread, so the
		// Handler uses the main looper and each command is handled there.
		return createMessageReceiver().getBinder();
	}

	private Messenger createMessageReceiver() {
		return new Messenger(new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				tryHandleReceivedMessage(msg);
			}
		});
	}

	/**
	 * Only ClassNotFoundException from payload decoding is caught here; any other exception from a
	 * handler reaches the Handler.
	 */
	private void tryHandleReceivedMessage(Message msg) {
		try {
			handleReceivedMessage(msg);
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, ":: tryHandleReceivedMessage ::", e);
		}
	}

	/**
	 * Dispatches on msg.what. Codes outside the listed cases are ignored, and the payload type
	 * read by getData must match what each case expects.
	 */
	private void handleReceivedMessage(Message msg) throws ClassNotFoundException {
		switch (msg.what) {
		// The client's replyTo becomes the target of all later notifications. Registration is
		// confirmed before location tracking may start.
		case 2000:
			mMessenger.setMessenger(msg.replyTo);
			mMessenger.invokeMessageReceiverRegistered();

			initLocationHelperIfNeeded();
			break;
		case 2001:
			handleExecuteRemainingDownloadsAsync();
			break;
		case 2002:
			startEditionDownloadAsync(mMessenger.getData(msg, Cover.class));
			break;
		case 2003:
			setActiveEditionId(mMessenger.getData(msg, Long.class));
			break;
		case 2004:
			// Downloads one page outside the queue and the executor; see
			// handleDownloadSeparatePage.
			handleDownloadSeparatePageAsync(mMessenger.getData(msg, Page.class));
			break;
		case 2005:
			// replyTo is kept so the downloaded widget can be sent back to that particular
			// requester.
			downloadSeparateWidgetAsync(mMessenger.getData(msg, Widget.class), msg.replyTo);
			break;
		case 2006:
			cancelEditionDownload(mMessenger.getData(msg, Long.class));
			break;
		case 2007:
			cancelEditionUpdaterIfRunning();
			break;
		case 2008:
			handleNetworkConnectionChangedAsync();
			break;
		case 2009:
			handleDownloadForEditionDeletion(mMessenger.getData(msg, Long.class));
			break;
		case 2010:
			// Replies true while the edition's queue is active and non-empty, or while it merely
			// holds callables.
			long editionId = mMessenger.getData(msg, Long.class);
			mMessenger.sendReplyMessage(msg.replyTo, isDownloadRunning(editionId) || isDownloadInQueue(editionId));
			break;
		case 2011:
			mMessenger.sendReplyMessage(msg.replyTo, isEditionUpdaterRunning());
			break;
		case 2012:
			PreferencesHelper.setIsPdfEnabled(mMessenger.getData(msg, Boolean.class));
			break;
		case 2014:
			// The token goes both into preferences and into ServerHelper.
			String authToken = mMessenger.getData(msg, String.class);
			PreferencesHelper.setAuthToken(authToken);
			ServerHelper.setAuthToken(authToken);
			break;
		case 2015:
			PreferencesHelper.setCdnUrl(mMessenger.getData(msg, String.class));
			break;
		case 2013:
			PreferencesHelper.setDownloadOnlyViaWifi(mMessenger.getData(msg, Boolean.class));
			break;
		}
	}

	/**
	 * Location starts only when the branding flag is set and fine location permission is granted.
	 * instantiate must run before getInstance.
	 */
	private void initLocationHelperIfNeeded() {
		if (Branding.getBoolean("gps_enabled") && PermissionHelper.isPermissionGranted(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
			LocationHelper.instantiate(this);
			LocationHelper.getInstance().initLocationService(null);
		}
	}

	private void handleExecuteRemainingDownloadsAsync() {
		runInNewThread(new Runnable() {
			@Override
			public void run() {
				handleExecuteRemainingDownloads();
			}
		});
	}

	/**
	 * Rebuilds queues from the edition folders on disk, then starts every queue in the map.
	 */
	private void handleExecuteRemainingDownloads() {
		if (shouldExecuteRemainingDownloads()) {
			initRemainingEditionDownloads();
			handleDownloadOfInitializedEditions();
		}
	}

	
	/**
	 * Runs only when there is network, downloading is allowed, and no queue entry exists at all.
	 * Resuming from disk is therefore limited to the case where the map is empty.
	 */
	private boolean shouldExecuteRemainingDownloads() {
		return NetworkHelper.isNetworkAvailable() && !areEditionDownloadsInProgress() && isDownloadAllowed();
	}

	/**
	 * True on Wi-Fi. Off Wi-Fi it is true only when the Wi-Fi-only preference is off. Example:
	 * mobile data with the preference on gives false.
	 */
	public boolean isDownloadAllowed() {
		return NetworkHelper.isConnectedToWifi() || !PreferencesHelper.isDownloadOnlyViaWifi();
	}

	public void initRemainingEditionDownloads() {
		// Each name returned from the editions folder is treated as an edition id.
		List<String> editionIds = FileHelper.getAllFilesWithSuffix(FileHelper.getEditionsFolderPath(), "");
		if (!editionIds.isEmpty()) {
			initDownloadsFromDirectoryNames(editionIds);
		}
	}

	private void initDownloadsFromDirectoryNames(List<String> editionIds) {
		for (String editionId : editionIds) {
			// The thumbnails folder sits among the edition folders but is not an edition, so it is
			// skipped.
			if (!editionId.equals("thumbnails")) {
				tryInitDownloadsFromDirectory(editionId);
			}
		}
	}

	/**
	 * editionId is declared outside the try because the catch needs it. A NumberFormatException
	 * happens before assignment, so a non-numeric folder name is only logged. A numeric id that
	 * has no database edition triggers a full restart of that edition's download.
	 */
	private void tryInitDownloadsFromDirectory(String directoryName) {
		long editionId = 0;
		try {
			editionId = Long.valueOf(directoryName);
			initDownloadsFromDirectory(editionId);
		} catch (EditionNotFoundException e) {
			Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory :: restart whole download for edition: " + directoryName);
			tryRestartEditionDownload(editionId);
		} catch (NumberFormatException nfe) {
			Log.e(LOG_TAG, ":: tryInitDownloadsFromDirectory ::", nfe);
		}
	}

	private void initDownloadsFromDirectory(long editionId) throws EditionNotFoundException {
		Edition edition = DatabaseHelper.getEdition(editionId);
		initDownloads(edition);
	}

	/**
	 * Queues are built only when the edition has no entry or an empty one. The new queue goes into
	 * the map first so getDownloadQueue finds it, then it is filled with thumbnails, then pages,
	 * then widgets, and the client is told the edition is initialized.
	 */
	private void initDownloads(Edition edition) {
		if (Utils.isCollectionEmpty(mDownloadMap.get(edition.mId))) {
			mDownloadMap.put(edition.mId, new DownloadQueue());

			initPageThumbnailDownloads(edition);
			initPageDownloads(edition);
			initWidgetDownloads(edition);

			invokeEditionDownloadInitialized(edition.mId);
		}
	}

	private void initPageThumbnailDownloads(Edition edition) {
		List<DownloadableFile> downloadables = getFilesToDownload(edition, PageThumbnailDownloadCallable.class);
		handleAddDownloadsToQueue(edition.mId, downloadables, PageThumbnailDownloadCallable.class);
	}

	/**
	 * Thumbnail and page callables both work from the edition's pages; other classes use its
	 * downloadable widgets. Files whose id is already on disk are removed. Example: page ids 1, 2,
	 * 3 with disk ids [2] leave pages 1 and 3.
	 */
	private List<DownloadableFile> getFilesToDownload(Edition edition, Class<? extends DownloadCallable> callable) {
		List<DownloadableFile> downloadables = new ArrayList<DownloadableFile>(callable == PageDownloadCallable.class
				|| callable == PageThumbnailDownloadCallable.class ? edition.getPages() : edition.getDownloadableWidgets());
		List<DownloadableFile> filesToDownload = new ArrayList<DownloadableFile>(downloadables);
		List<Long> filesAlreadyOnDisk = FileHelper.getIdsOfFilesOnDiskOfEdition(edition, callable);
		for (DownloadableFile downloadable : downloadables) {
			for (long filesAlreadyOnDiskId : filesAlreadyOnDisk) {
				if (downloadable.getId() == filesAlreadyOnDiskId) {
					filesToDownload.remove(downloadable);
				}
			}
		}
		return filesToDownload;
	}

	/**
	 * Nothing is added while the edition's queue is active, so a queue that is downloading is not
	 * refilled with duplicates.
	 */
	private void handleAddDownloadsToQueue(long editionId, List<DownloadableFile> downloadables, Class callableClass) {
		if (downloadables.size() > 0 && !isDownloadQueueActive(editionId)) {
			for (DownloadableFile downloadable : downloadables) {
				tryAddDownloadToQueue(downloadable, callableClass);
			}
		}
	}

	private boolean isDownloadQueueActive(long editionId) {
		DownloadQueue pageDownloadCallables = getDownloadQueue(editionId);
		return pageDownloadCallables.isActive();
	}

	/**
	 * A callable that cannot be built is logged and its file skipped; the remaining files are
	 * still added.
	 */
	private void tryAddDownloadToQueue(DownloadableFile downloadable, Class callableClass) {
		try {
			addDownloadToQueue(createDownloadCallable(downloadable, callableClass));
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryAddDownloadToQueue ::", e);
		}
	}

	/**
	 * Any class other than the two page classes produces a widget callable, casting the
	 * downloadable to Widget.
	 */
	private DownloadCallable createDownloadCallable(DownloadableFile downloadable, Class callableClass) throws Exception {
		return Utils.equals(callableClass, PageThumbnailDownloadCallable.class) ? createPageThumbnailDownloadCallable((Page) downloadable)
				: Utils.equals(callableClass, PageDownloadCallable.class) ? createPageDownloadCallable((Page) downloadable)
						: createWidgetDownloadCallable((Widget) downloadable);
	}

	private DownloadCallable createPageThumbnailDownloadCallable(Page page) throws Exception {
		return new PageThumbnailDownloadCallable(page, ImageUtils.getSizedImageUrlByWidth(page.mJpgUrl, PAGE_THUMBNAIL_WIDTH, 90));
	}

	/**
	 * Protected factory so the page callable can be replaced by overriding;
	 * createWidgetDownloadCallable below works the same way.
	 */
	protected PageDownloadCallable createPageDownloadCallable(Page page) {
		return new PageDownloadCallable(page);
	}

	protected WidgetDownloadCallable createWidgetDownloadCallable(Widget widget) {
		return new WidgetDownloadCallable(widget);
	}

	private void addDownloadToQueue(DownloadCallable downloadCallable) throws PageNotFoundException {
		DownloadQueue downloadQueue = getDownloadQueue(downloadCallable.getEditionId());
		downloadQueue.add(downloadCallable);
	}

	private void initPageDownloads(Edition edition) {
		List<DownloadableFile> downloadables = getFilesToDownload(edition, PageDownloadCallable.class);
		handleAddDownloadsToQueue(edition.mId, downloadables, PageDownloadCallable.class);
	}

	private void initWidgetDownloads(Edition edition) {
		List<DownloadableFile> downloadables = getFilesToDownload(edition, WidgetDownloadCallable.class);
		handleAddDownloadsToQueue(edition.mId, downloadables, WidgetDownloadCallable.class);
	}

	private void invokeEditionDownloadInitialized(long editionId) {
		mMessenger.invokeEditionDownloadInitialized(editionId);
	}

	/**
	 * A restart failure, such as a missing cover, is reported to the client as a failed edition
	 * download.
	 */
	private void tryRestartEditionDownload(long editionId) {
		try {
			restartEditionDownload(editionId);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryRestartEditionDownload ::" + e, e);
			invokeEditionDownloadFailed();
		}
	}

	/**
	 * Clearing mEditionJsonUrl makes shouldRequestEditionUpdate return true, so the next response
	 * is fetched again rather than treated as unchanged.
	 */
	private void restartEditionDownload(long editionId) throws CoverNotFoundException {
		final Cover cover = DatabaseHelper.getCover(editionId);
		cover.mEditionJsonUrl = null;
		DatabaseHelper.updateCover(cover);
		startEditionDownloadAsync(cover);
	}

	private void startEditionDownloadAsync(final Cover cover) {
		runInNewThread(new Runnable() {
			@Override
			public void run() {
				startEditionDownload(cover);
			}
		});
	}

	/**
	 * A running download of a different edition is stopped before this one becomes active. The
	 * request is skipped when one for the same URL is already running, but the active id and URL
	 * are still updated.
	 */
	private void startEditionDownload(Cover cover) {
		stopActiveDownloadIfNeeded(cover.mEditionId);

		mActiveEditionId = cover.mEditionId;
		mEditionRequestUrl = cover.mEditionRequestUrl;

		if (!ServerHelper.isEditionUrlRequestRunning(cover.mEditionRequestUrl)) {
			sendEditionRequestUrlRequest(cover.mEditionRequestUrl, createEditionRequestUrlRequestListener(cover.mEditionId));
		}
	}

	private void stopActiveDownloadIfNeeded(long newEditionId) {
		if (mActiveEditionId != newEditionId && isDownloadRunning(mActiveEditionId)) {
			getDownloadQueue(mActiveEditionId).stop();
		}
	}

	protected void sendEditionRequestUrlRequest(String editionRequestUrl, RequestListener<Reader> requestListener) {
		ServerHelper.sendEditionRequestUrlRequest(editionRequestUrl, requestListener);
	}

	/**
	 * A 304 response is handled as unchanged with empty metadata; any other response code is
	 * parsed as a new edition description. A transport failure is reported with the exception
	 * message.
	 */
	private RequestListener<Reader> createEditionRequestUrlRequestListener(final long editionId) {
		return new RequestListener<Reader>() {
			@Override
			public void onResponse(Reader reader, int responseCode) {
				if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					tryHandleEmptyResponseAsync(editionId, EditionMetaData.createEmptyMetaData());
				} else {
					tryHandleRequestEditionUpdateAsync(reader, editionId);
				}
			}

			@Override
			public void onResponseFailed(Exception exception) {
				Log.e(LOG_TAG, " :: onResponseFailed :: ");
				invokeEditionRequestFailed(exception.getMessage());
			}
		};
	}

	private void tryHandleEmptyResponseAsync(final long editionId, final EditionMetaData editionMetaData) {
		runInNewThread(new Runnable() {
			@Override
			public void run() {
				tryHandleEmptyResponse(editionId, editionMetaData);
			}
		});
	}

	/**
	 * Reaching this catch means the server reported no change while the database has no such
	 * edition, so the whole download is restarted with a cleared JSON URL.
	 */
	private void tryHandleEmptyResponse(long editionId, EditionMetaData editionMetaData) {
		try {
			handleEmptyResponse(editionId, editionMetaData);
		} catch (EditionNotFoundException e) {
			Log.e(LOG_TAG, ":: tryHandleEmptyResponse ::" + e, e);
			tryRestartEditionDownload(editionId);
		}
	}

	/**
	 * Metadata is saved first and the client told nothing changed; only then are files still
	 * missing from disk queued and started.
	 */
	private void handleEmptyResponse(long editionId, EditionMetaData editionMetaData) throws EditionNotFoundException {
		Edition edition = DatabaseHelper.getEdition(editionId);
		updateEditionIfNeeded(edition, editionMetaData);
		invokeNothingDidChange(edition);

		initAndExecuteDownloadsIfNeeded(edition);
	}

	/**
	 * Empty metadata, as created for a 304, leaves the database untouched.
	 */
	private void updateEditionIfNeeded(Edition edition, EditionMetaData editionMetaData) {
		if (!editionMetaData.isEmpty()) {
			edition.mIsTextModeEnabled = editionMetaData.mIsTextModeEnabled;
			DatabaseHelper.createOrUpdateEditionWithCurrentPage(edition);
		}
	}

	private void invokeNothingDidChange(Edition edition) {
		mMessenger.invokeEditionDidNotChange(edition);
	}

	private void tryHandleRequestEditionUpdateAsync(final Reader reader, final long editionId) {
		runInNewThread(new Runnable() {
			@Override
			public void run() {
				tryHandleRequestEditionUpdate(reader, editionId);
			}
		});
	}

	private void tryHandleRequestEditionUpdate(Reader reader, long editionId) {
		try {
			handleRequestEditionUpdate(reader, editionId);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryHandleRequestEditionUpdate ::", e);
			invokeEditionPersistingFailed();
		}
	}

	/**
	 * A response is dropped without any notification when a different edition became active
	 * meanwhile or the updater is already running.
	 */
	private void handleRequestEditionUpdate(Reader reader, long editionId) throws Exception {
		if (mActiveEditionId == editionId && !mEditionUpdater.isRunning()) {
			EditionDownloadResponse editionDownloadResponse = GsonHelper.parseEditionDownloadResponseFromReader(reader);

			if (shouldRequestEditionUpdate(editionId, editionDownloadResponse.getEditionJsonUrl())) {
				requestEditionUpdate(editionId, editionDownloadResponse);
			} else {
				tryHandleEmptyResponseAsync(editionId, editionDownloadResponse.getMetaData());
			}
		}
	}

	/**
	 * Defaults to true, including when the cover is missing. It is false only when both URLs are
	 * non-empty and equal. Example: stored "a" and new "a" give false; stored null gives true.
	 */
	private boolean shouldRequestEditionUpdate(long editionId, String newJsonUrl) {
		boolean shouldRequestEditionUpdate = true;
		try {
			Cover cover = DatabaseHelper.getCover(editionId);
			if (!TextUtils.isEmpty(newJsonUrl) && !TextUtils.isEmpty(cover.mEditionJsonUrl) && newJsonUrl.equals(cover.mEditionJsonUrl)) {
				shouldRequestEditionUpdate = false;
			}
		} catch (CoverNotFoundException e) {

		}
		return shouldRequestEditionUpdate;
	}

	/**
	 * All setters must run before requestUpdate, since the updater and its listener read this
	 * state when the update runs.
	 */
	private void requestEditionUpdate(long editionId, EditionDownloadResponse editionDownloadResponse) throws DataNotInJsonException {
		EditionMetaData editionMetaData = editionDownloadResponse.getMetaData();

		mEditionUpdater.setEditionId(editionId);
		mEditionUpdater.setEditionMetaData(editionMetaData);
		mEditionUpdater.setEditionsJsonUrl(editionDownloadResponse.getEditionJsonUrl());
		mEditionUpdater.setUpdateListener(createEditionUpdateListener(editionId, editionMetaData));
		mEditionUpdater.requestUpdate();
	}

	/**
	 * Downloads start as soon as the JSON is parsed, without waiting for the database update. The
	 * cover's JSON URL is stored only after a successful update, so a failed save makes the next
	 * request fetch the edition again.
	 */
	private UpdateListener<Edition> createEditionUpdateListener(final long editionId, final EditionMetaData editionMetaData) {
		return new UpdateListener<Edition>() {
			@Override
			public void onJsonParsed(Edition edition) {
				invokeEditionParsed(edition);

				initAndExecuteDownloadsAsync(edition);
			}

			@Override
			public void onDatabaseUpdated(Edition edition) {
				invokeEditionUpdated(edition.mId);

				tryUpdateCoverWithEditionJsonUrlAsync(editionId, mEditionUpdater.getEditionsJsonUrl());
			}

			@Override
			public void onDatabaseUpdateFailed() {
				invokeEditionPersistingFailed();
			}

			@Override
			public void onResponseFailed(String failMessage) {
				invokeEditionRequestFailed(failMessage);
			}

			@Override
			public void onNothingDidChange() {
				tryHandleEmptyResponseAsync(editionId, editionMetaData);
			}
		};
	}

	private void initAndExecuteDownloadsAsync(final Edition edition) {
		runInNewThread(new Runnable() {
			@Override
			public void run() {
				initAndExecuteDownloadsIfNeeded(edition);
			}
		});
	}

	/**
	 * Skipped while this edition's queue is running. Otherwise, files of the unused format are
	 * deleted, the queue is built, this edition starts, and then every other non-empty queue is
	 * started too.
	 */
	private void initAndExecuteDownloadsIfNeeded(Edition edition) {
		if (!isDownloadRunning(edition.mId)) {
			deleteUnusedFilesIfNeeded(edition);
			
			initDownloads(edition);

			handleFileDownloadsIfAllowed(edition.mId);
			handleExecuteRemainingQueues(edition.mId);
		}
	}
	
	/**
	 * Running means the queue both holds callables and has been activated. An empty queue, even an
	 * active one, counts as not running.
	 */
	public boolean isDownloadRunning(long editionId) {
		DownloadQueue downloadQueue = getDownloadQueue(editionId);
		return !downloadQueue.isEmpty() && downloadQueue.isActive();
	}

	/**
	 * Removes whichever page format is unused: .jpg files when the edition uses PDF, .pdf files
	 * otherwise.
	 */
	private void deleteUnusedFilesIfNeeded(Edition edition) {
		String pagesFolderPath = FileHelper.getPagesFolderPath(edition.mId);
		List<String> filesToRemove = FileHelper.getAllFilesWithSuffix(pagesFolderPath, edition.shouldUsePdf() ? ".jpg" : ".pdf");
		
		for (String fileToRemove : filesToRemove) {
			FileHelper.deleteFile(pagesFolderPath + fileToRemove);
		}
	}

	private void invokeEditionParsed(Edition edition) {
		mMessenger.invokeEditionParsed(edition);
	}

	private void invokeEditionUpdated(long editionId) {
		mMessenger.invokeEditionUpdated(editionId);
	}

	private void tryUpdateCoverWithEditionJsonUrlAsync(final long editionId, final String newEditionJsonUrl) {
		// Started directly rather than through runInNewThread, so an Error while starting this
		// thread is not caught here.
		new Thread() {
			@Override
			public void run() {
				tryUpdateCoverWithEditionJsonUrl(editionId, newEditionJsonUrl);
			}
		}.start();
	}

	private void tryUpdateCoverWithEditionJsonUrl(long editionId, String newEditionJsonUrl) {
		try {
			DatabaseHelper.updateCoverWithEditionJsonUrl(editionId, newEditionJsonUrl);
		} catch (CoverNotFoundException e) {
			Log.e(LOG_TAG, ":: tryUpdateCoverWithEditionJsonUrl ::", e);
		}
	}

	private void invokeEditionPersistingFailed() {
		mMessenger.invokeEditionPersistingFailed();
	}

	private void invokeEditionRequestFailed(String failMessage) {
		mMessenger.invokeEditionRequestFailed(failMessage);
	}

	private void handleFileDownloadsIfAllowed(long editionId) {
		if (isDownloadAllowed()) {
			handleFileDownloadsForEdition(editionId);
		}
	}

	/**
	 * Marks this edition active before its queue starts, so stopActiveDownloadIfNeeded and a
	 * network change act on it.
	 */
	private void handleFileDownloadsForEdition(long editionId) {
		mActiveEditionId = editionId;
		DownloadQueue downloadQueue = getDownloadQueue(editionId);
		handleFileDownloadsIfNeeded(downloadQueue);
	}

	protected boolean isNetworkAvailable() {
		return NetworkHelper.isNetworkAvailable();
	}

	private void handleFileDownloadsIfNeeded(DownloadQueue downloadQueue) {
		if (downloadQueue != null) {
			if (!downloadQueue.isEmpty()) {
				handleFileDownloads(downloadQueue);
			}
		}
	}

	/**
	 * The queue is activated, then polled at most as many times as it held at the start. The loop
	 * stops early if the queue empties, is stopped, or loses network. Example: with 10 callables
	 * and the network dropping after 3, the loop hands out 3.
	 */
	private void handleFileDownloads(DownloadQueue downloadQueue) {
		int downloadAmount = downloadQueue.size();
		downloadQueue.activate();
		for (int i = 0; i < downloadAmount && !downloadQueue.isEmpty() && !downloadQueue.isStopped() && isNetworkAvailable(); i++) {
			tryHandleFileDownload(downloadQueue);
		}
	}

	/**
	 * poll removes the callable before it starts, so one that throws here is not re-added. Each
	 * failure advances the shared counter, and the counter may instead remove the next queued
	 * callable.
	 */
	private void tryHandleFileDownload(DownloadQueue downloadQueue) {
		if (!downloadQueue.isEmpty()) {
			DownloadCallable downloadCallable = downloadQueue.poll();
			try {
				startFileDownloadIfNotOnDisk(downloadCallable);
			} catch (Exception e) {
				Log.e(LOG_TAG, ":: tryHandleFileDownload ::", e);
				handleDownloadRetryCounter(downloadQueue);
				invokeDownloadFailed(downloadCallable);
			}
		}
	}

	/**
	 * Callables whose file is on disk, or that run while downloading is not allowed, leave the
	 * queue without running and without any notification.
	 */
	private void startFileDownloadIfNotOnDisk(DownloadCallable downloadCallable) throws Exception {
		if (!downloadCallable.hasResourceOnDisk() && isDownloadAllowed()) {
			startFileDownload(downloadCallable);
		}
	}

	private void startFileDownload(DownloadCallable downloadCallable) throws Exception {
		logFlurryDownloadStartedIfNeeded(downloadCallable);

		mDownloadExecutor.execute(downloadCallable);
	}

	/**
	 * Only page callables are checked. Complete-edition start is reported when no page file of the
	 * used format exists yet and the executor is idle, which is the state before the first page of
	 * a fresh edition.
	 */
	private void logFlurryDownloadStartedIfNeeded(DownloadCallable downloadCallable) throws PageNotFoundException {
		if (isPageDownload(downloadCallable)) {
			long editionId = downloadCallable.getEditionId();
			List<String> jpgs = FileHelper.getAllFilesWithSuffix(FileHelper.getPagesFolderPath(editionId), shouldUsePdf((PageDownloadCallable) downloadCallable) ? ".pdf" : ".jpg");
			if (jpgs.size() == 0 && mDownloadExecutor.isEmpty()) {
				invokeCompleteEditionDownloadStarted();
			}
		}
	}

	/**
	 * A callable without a page falls back to the JPG format.
	 */
	private boolean shouldUsePdf(PageDownloadCallable callable) {
		Page page = callable.getPage();
		return page != null ? page.shouldUsePdf() : false;
	}

	private void invokeCompleteEditionDownloadStarted() {
		mMessenger.invokeCompleteEditionDownloadStarted();
	}

	private void invokeEditionDownloadFailed() {
		mMessenger.invokeEditionDownloadFailed();
	}

	private void removeFirstIfQueueNotEmpty(DownloadQueue downloadQueue) {
		if (!downloadQueue.isEmpty()) {
			downloadQueue.removeFirst();
		}
	}

	/**
	 * Other editions' queues are resumed only when this edition's queue is not stopped and the
	 * network is up.
	 */
	private void handleExecuteRemainingQueues(long editionId) {
		if (!isDownloadStopped(editionId) && isNetworkAvailable()) {
			executeRemainingQueues();
		}
	}

	/**
	 * Every non-empty queue becomes active in turn, so mActiveEditionId ends on the last edition
	 * iterated.
	 */
	private void executeRemainingQueues() {
		for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {
			long editionId = entry.getKey();
			DownloadQueue pagesQueue = entry.getValue();
			executeRemainingCallablesIfPossible(editionId, pagesQueue);
		}
	}

	private boolean isDownloadStopped(long editionId) {
		return getDownloadQueue(editionId).isStopped();
	}

	private void executeRemainingCallablesIfPossible(long editionId, DownloadQueue downloadCallables) {
		if (downloadCallables != null && !downloadCallables.isEmpty()) {
			mActiveEditionId = editionId;
			handleFileDownloadsIfAllowed(editionId);
		}
	}

	/**
	 * Shared across all queues. Example: failures move the counter from 0 to 1, then to 2; the
	 * third removes the callable at the head of the current queue and resets the counter to 0.
	 */
	private void handleDownloadRetryCounter(DownloadQueue downloadQueue) {
		if (mDownloadRetryCounter < DOWNLOAD_RETRY_AMOUT) {
			mDownloadRetryCounter++;
		} else {
			removeFirstIfQueueNotEmpty(downloadQueue);
			mDownloadRetryCounter = 0;
		}
	}

	/**
	 * Separate page requests skip the queue and executor and run the callables directly on a
	 * background task.
	 */
	private void handleDownloadSeparatePageAsync(final Page page) {
		Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				handleDownloadSeparatePage(page);
				return null;
			}
		});
	}

	/**
	 * The thumbnail goes first; a thumbnail failure is logged and does not stop the page download.
	 */
	private void handleDownloadSeparatePage(Page page) {
		tryDownloadSeparatePageThumbnailIfNeeded(page);
		tryDownloadSeparatePageIfNeeded(page);
	}

	private void tryDownloadSeparatePageThumbnailIfNeeded(Page page) {
		try {
			downloadSeparatePageThumbnailIfNeeded(page);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryDownloadSeparatePageThumbnailIfNeeded ::", e);
		}
	}

	private void downloadSeparatePageThumbnailIfNeeded(Page page) throws Exception {
		if (!page.hasThumbnailOnDisk()) {
			downloadSeparatePageThumbnail(page);
		}
	}

	/**
	 * call() runs on the current background thread, so the notification follows only after the
	 * file has been downloaded.
	 */
	private void downloadSeparatePageThumbnail(Page page) throws Exception {
		DownloadCallable downloadCallable = createPageThumbnailDownloadCallable(page);
		downloadCallable.call();
		invokePageThumbnailDownloadFinished(downloadCallable);
	}

	private void tryDownloadSeparatePageIfNeeded(Page page) {
		try {
			downloadSeparatePageIfNeeded(page);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryDownloadSeparatePageIfNeeded ::", e);
		}
	}

	private void downloadSeparatePageIfNeeded(Page page) throws Exception {
		if (!page.hasResourceOnDisk()) {
			downloadSeparatePage(page);
		}
	}

	private void downloadSeparatePage(Page page) throws Exception {
		DownloadCallable downloadCallable = createPageDownloadCallable(page);
		downloadCallable.call();
		invokePageDownloadFinished(downloadCallable);
	}

	private void downloadSeparateWidgetAsync(final Widget widget, final Messenger replyingMesenger) {
		Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				downloadSeparateWidget(widget, replyingMesenger);
				return null;
			}
		});
	}

	/**
	 * On success the client is notified and the requesting messenger gets the widget back. On
	 * failure only the failure notification is sent, and the requester gets no reply.
	 */
	private void downloadSeparateWidget(Widget widget, Messenger replyingMesenger) {
		WidgetDownloadCallable downloadWidgetCallable = createWidgetDownloadCallable(widget);
		try {
			downloadWidgetCallable.call();
			invokeWidgetDownloadFinished(downloadWidgetCallable);
			mMessenger.sendReplyMessage(replyingMesenger, widget);
		} catch (Exception e) {
			invokeWidgetDownloadFailed(downloadWidgetCallable);
		}
	}

	/**
	 * For a running download the whole shared executor is cancelled, and the listener deletes the
	 * files and reports cancellation. Otherwise the folder is deleted and the cancellation
	 * reported here. Either way the queue is then dropped.
	 */
	private void cancelEditionDownload(long editionId) {
		if (isDownloadRunning(editionId)) {
			mDownloadExecutor.cancel();
		} else {
			FileHelper.deleteFile(FileHelper.getPathToEdition(editionId));
			invokeEditionDownloadCancelled();
		}

		removeDownloadFromQueue(editionId);
	}

	/**
	 * The map entry is removed only when its queue still holds callables; an empty queue stays
	 * mapped.
	 */
	public void removeDownloadFromQueue(long editionId) {
		DownloadQueue downloadQueue = getDownloadQueue(editionId);
		if (downloadQueue != null && !downloadQueue.isEmpty()) {
			downloadQueue.clear();
			mDownloadMap.remove(editionId);
		}
	}

	/**
	 * Besides cancelling, both cached ETags and the cover's JSON URL are cleared, so the next
	 * request for this edition fetches everything again instead of getting 304.
	 */
	public void cancelEditionUpdaterIfRunning() {
		if (mEditionUpdater.isRunning()) {
			mEditionUpdater.cancel();
			ETagCache.removeETag(mEditionUpdater.getEditionsJsonUrl());
			ETagCache.removeETag(mEditionRequestUrl);
			DatabaseHelper.tryRemoveEditionJsonUrlFromCover(mActiveEditionId);
		}
	}

	/**
	 * A running download is cancelled together with its files; a queued but idle one only loses
	 * its queue, and its files stay on disk.
	 */
	private void handleDownloadForEditionDeletion(long editionId) {
		if (isDownloadRunning(editionId)) {
			cancelEditionDownload(editionId);
		} else if (isDownloadInQueue(editionId)) {
			removeDownloadFromQueue(editionId);
		}
	}

	public boolean isDownloadInQueue(long editionId) {
		return !getDownloadQueue(editionId).isEmpty();
	}

	/**
	 * Any entry counts, including an empty or stopped queue.
	 */
	public boolean areEditionDownloadsInProgress() {
		return !mDownloadMap.isEmpty();
	}

	public void setActiveEditionId(long editionId) {
		mActiveEditionId = editionId;
	}

	/**
	 * Tries every mapped edition in turn, each subject to isDownloadAllowed.
	 */
	public void handleDownloadOfInitializedEditions() {
		for (Map.Entry<Long, DownloadQueue> entry : mDownloadMap.entrySet()) {
			handleFileDownloadsIfAllowed(entry.getKey());
		}
	}

	private void handleNetworkConnectionChangedAsync() {
		runInNewThread(new Runnable() {
			@Override
			public void run() {
				handleNetworkConnectionChanged();
			}
		});
	}
	
	/**
	 * When downloading becomes allowed, queues are rebuilt from disk only if the map is empty, and
	 * then every edition resumes. When it becomes disallowed, only the active edition's running
	 * queue is stopped.
	 */
	private void handleNetworkConnectionChanged() {
		if (isDownloadAllowed()) {
			if (mDownloadMap.isEmpty()) {
				initRemainingEditionDownloads();
			}
			handleDownloadOfInitializedEditions();
		} else {
			if (isDownloadRunning(mActiveEditionId)) {
				getDownloadQueue(mActiveEditionId).stop();
			}
		}
	}

	public boolean isEditionUpdaterRunning() {
		return mEditionUpdater.isRunning();
	}

	/**
	 * Stops location updates and a running edition update. Queued and executing file downloads are
	 * not cancelled here.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		stopLocationUpdatesIfNeeded();
		
		if (mEditionUpdater != null && mEditionUpdater.isRunning()) {
			mEditionUpdater.cancel();
		}
		return super.onUnbind(intent);
	}
	
	/**
	 * Checks only the branding flag, not the permission that initLocationHelperIfNeeded also
	 * requires.
	 */
	private void stopLocationUpdatesIfNeeded() {
		if (Branding.getBoolean("gps_enabled")) {
			LocationHelper.getInstance().stopLocationUpdates();
		}
		
	}
}
