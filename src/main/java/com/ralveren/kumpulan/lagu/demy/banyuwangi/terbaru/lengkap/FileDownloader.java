/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras. onStartCommand runs on the main thread
 * and can mark the current download cancelled. onHandleIntent reads the request extras, calls
 * downloadFile, then broadcasts DOWNLOADED or CANCELLED. downloadFile holds a Wi-Fi lock while
 * FileTransfer.download copies the data, and DownloadProgressListener turns each progress callback
 * into a PROGRESS broadcast and returns the cancel flag to the transfer. The two cancel flags, one
 * on the service and one on the listener, along with sourceUri and timestamp, are the state shared
 * between the two threads.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * Action for a cancel request; EXTRA_FROM_URI and EXTRA_TIMESTAMP on it narrow which download
	 * it stops.
	 */
	public static final String ACTION_CANCEL = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.action.CANCEL";

	/**
	 * Extra keys read from a request intent; each broadcast copies all of the request's extras and
	 * then sets FROM_URI, TO_PATH, progress or error values on top.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.ACCEPT_HEADER";
	public static final String EXTRA_FROM_URI = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TOTAL_BYTES";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TIMESTAMP";

	/**
	 * Broadcast actions sent through LocalBroadcastManager with the default category, one for each
	 * stage of a download.
	 */
	public static final String FILTER_DOWNLOADING = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.DOWNLOADING";
	public static final String FILTER_DOWNLOADED = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.DOWNLOADED";
	public static final String FILTER_ERROR = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.ERROR";
	public static final String FILTER_PROGRESS = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.PROGRESS";
	public static final String FILTER_CANCELLED = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.CANCELLED";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread; it
	 * is null until the first download starts and is replaced for each download.
	 */
	volatile DownloadProgressListener progressListener;

	/**
	 * Set in onCreate; every broadcast goes through it, so none can be sent before onCreate has
	 * run.
	 */
	LocalBroadcastManager broadcastManager;

	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. cancelled applies to the request being
	 * handled and is cleared for the next one.
	 */
	private volatile boolean cancelled;

	/**
	 * Bridges FileTransfer callbacks to PROGRESS broadcasts for one download, keeping its own
	 * cancel flag that the main thread sets.
	 */
	final class DownloadProgressListener implements FileTransfer.TransferListener
	{
		volatile boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;

		DownloadProgressListener(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final boolean onProgress(long bytes)
		{
			// No progress broadcast is sent once cancelled, and the flag is returned to
			// FileTransfer on each progress call.
			if (!cancelled)
				broadcastProgress(fromUri, bytes, this.totalBytes, originalIntent);
			return cancelled;
		}

		@Override
		public final int getBufferSize()
		{
			// Until setTotalBytes is called, totalBytes is 0, which gives 2 MB (2097152 bytes).
			// For a 100 MB file (104857600 bytes), 5% is 5242880, so 5 MB is used. For a 10 MB
			// file, 5% is 524288, which is below the floor, so 2 MB is used.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);   // 5% of the total size, but at least 2 MB
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the file to report as downloaded, or null when either path is null or after an
	 * IOException, which sends an ERROR broadcast. With overwrite false and an existing target,
	 * the existing file is returned with no transfer and no DOWNLOADING broadcast. The
	 * IllegalArgumentException for an unnamed directory target is not caught here.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptMimeType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		// Check the incoming parameters again
		if (fromUri == null || toPath == null)
			return null;

		File toFile = new File(toPath);
		// A directory target gets a filename guessed from the URI, so a URI ending in /song.mp3
		// with directory /x gives /x/song.mp3.
		if (toFile.isDirectory())
		{
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			toFile = new File(toFile, filename);
		}
		if (!overwrite && toFile.exists())
		{
			return toFile;
		}

		WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-" + FileDownloader.class.getSimpleName());
		if (wifiLock != null)
		{
			// Because the lock is not reference counted, the single release in the finally block
			// frees it. An acquire that throws UnsupportedOperationException is logged, and the
			// download goes ahead without the lock.
			wifiLock.setReferenceCounted(false);
			try
			{
				wifiLock.acquire();
			}
			catch (UnsupportedOperationException ex)
			{
				ex.printStackTrace();
			}
		}

		try
		{
			broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);

			// The listener gets a copy of the request intent for its PROGRESS broadcasts. It is
			// published to the field before the transfer begins, so a cancel from the main thread
			// during the transfer can reach it.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));

			FileTransfer.download(fromUri, toFile, acceptMimeType, unacceptableMimeTypes, progressListener);
			return toFile;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			broadcastError(fromUri, ex.getMessage(), originalIntent);
		}
		finally
		{
			// The isHeld check covers the case where acquire threw.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}

		return null;
	}

	/**
	 * Each broadcast helper starts from an empty intent, copies every extra of the original
	 * request so receivers can match it, then overwrites FROM_URI and adds its own values.
	 */
	private void broadcastCancelled(String fromUri, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(FILTER_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(FILTER_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(FILTER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(FILTER_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Setting both flags makes onProgress report a cancel to a transfer still running on the
		// worker thread when the service is destroyed.
		this.cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was handled in onStartCommand; its queued copy has nothing to download
		if (FileDownloader.ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Clears a cancel left from an earlier request so it does not stop this one.
		cancelled = false;

		// Get the parameters
		sourceUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
		// The request timestamp stays 0 when absent, which lets any cancel with a matching URI
		// apply.
		timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
		String destinationPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
		String mimeType = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is missing.
		boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

		// Check them
		if (sourceUri == null || destinationPath == null)
		{
			// sourceUri may itself be null in this ERROR broadcast.
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File destinationFile = downloadFile(sourceUri, destinationPath, mimeType, unacceptableMimeTypes, overwrite, intent);
		// The cancel flag is checked first, so a cancelled download reports CANCELLED even if
		// downloadFile returned a file. This broadcast carries the request's extras, while the one
		// sent from onStartCommand carries the cancel intent's extras.
		if (cancelled)
		{
			broadcastCancelled(sourceUri, intent);
		}
		else if (destinationFile != null)
		{
			// Broadcast the result
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(FILTER_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtras(intent.getExtras());
			broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, destinationFile.getAbsolutePath());
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(FileDownloader.ACTION_CANCEL))
			{
				// A cancel without a URI always applies; otherwise the URI must match and the cancel
				// must not be older than the original request
				String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				long myTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
				// Example: a request timestamp of 1000 and a cancel timestamp of 900 fail this
				// test, so the older cancel is ignored; a cancel at 1000 or later, or 0 on either
				// side, passes.
				boolean timestampMatch = myTimestamp == 0 || timestamp == 0 || myTimestamp >= timestamp;
				// && binds tighter than ||, so a null URI cancels unconditionally, while an empty
				// URI never matches.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.sourceUri) && timestampMatch)
				{
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;

					// sourceUri here is the URI of the request the worker started most recently,
					// not necessarily the URI on the cancel intent.
					broadcastCancelled(sourceUri, intent);
				}
			}
		}
		// Every intent, cancel included, still goes to super and is queued, so requests queued
		// behind a cancelled one still run and the service stops after the last; onHandleIntent
		// skips the cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
