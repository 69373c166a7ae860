package ru.valvirel.umkiosk;

// Runs the download worker while the kiosk is in use.
public class AppLifecycle {
	private final UMApplication app;

	public AppLifecycle( UMApplication app ) {
		this.app = app;
	}

	public void resume() {
		if( !app.downloads.isWorkerRunning() ) {
			app.downloads.startWorker();
		}
	}

	// the next kiosk re-queues the downloads left unfinished (loadDownloadedIssues)
	public void exit() {
		app.downloads.stopWorker();
		app.reloadRequired = true;
	}
}
