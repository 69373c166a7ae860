package ru.valvirel.umkiosk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.valvirel.umkiosk.services.storage.ContentLocations;
import ru.valvirel.umkiosk.model.Issue;

// What the kiosk asks of the download worker and what the worker reports back. The kiosk reads and
// sets these on the UI thread while the worker thread serves them, so the lists are thread-safe.
public class Downloads {
	public final List< DownloadTask > tasks = new CopyOnWriteArrayList<>();
	public final List< Issue > pendingPreviews = new CopyOnWriteArrayList<>();
	// finished (or dropped) downloads as pairs of 1-based vendor and issue numbers
	public final List< Integer > finishedVendors = new CopyOnWriteArrayList<>();
	public final List< Integer > finishedIssues = new CopyOnWriteArrayList<>();

	public volatile boolean archiveRequested;
	public volatile boolean archiveReady;
	public volatile boolean archiveAvailable;
	public volatile long lastArchiveCheck;
	// banner slots are folders 1 and 2 of the content folder (0: none yet)
	public volatile boolean bannerRequested;
	public volatile boolean bannerReady;
	public volatile int bannerSlot;
	public volatile int nextBannerSlot;
	public volatile long lastBannerCheck;
	public volatile boolean kioskVisible;

	private final UMApplication app;
	private final ContentLocations locations;
	private DownloadWorker worker;

	public Downloads( UMApplication app ) {
		this.app = app;
		locations = ContentLocations.create( app );
	}

	public String getBannerHtmlPath() {
		return locations.getFilesDir() + "/" + bannerSlot + "/index.html";
	}

	public String getBannerImagePath() {
		return locations.getFilesDir() + "/" + bannerSlot + "/cover.jpg";
	}

	public synchronized void startWorker() {
		if( isWorkerRunning() ) return;
		worker = new DownloadWorker( app , this , locations );
		worker.start();
	}

	// stops the worker and drops its tasks; their files stay for the next kiosk to re-queue
	public synchronized void stopWorker() {
		if( worker != null ) {
			worker.interrupt();
			try {
				worker.join( 2000 );
			} catch( InterruptedException e ) {
				Thread.currentThread().interrupt();
			}
			worker = null;
		}
		for( DownloadTask task : tasks ) {
			app.getDownloadQueue().remove( task.issue.getName() );
		}
		tasks.clear();
	}

	public synchronized boolean isWorkerRunning() {
		return worker != null && worker.isAlive();
	}
}
