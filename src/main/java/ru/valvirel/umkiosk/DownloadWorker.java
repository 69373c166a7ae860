/*
 * Serves the requests posted in a Downloads object on one background thread. Each loop pass
 * fetches the archive plist and the banner when they are flagged, drops cancelled tasks, then does
 * one unit of work: the first pending preview, else the first running task, else a 150 ms sleep.
 * Results go back only through fields and lists of Downloads, the application's download queue and
 * the reader store, which the kiosk polls. The archive, a preview and an issue zip are written
 * under a temporary name and renamed once complete.
 */
package ru.valvirel.umkiosk;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.valvirel.umkiosk.services.storage.ContentLocations;
import ru.valvirel.umkiosk.model.Issue;
import ru.valvirel.umkiosk.util.FileUtils;
import ru.valvirel.umkiosk.util.Localizer;

// The thread behind app.downloads: fetches the archive, the banner, issue previews and issues as the
// kiosk requests them. Interrupting it stops it between two blocks of a transfer.
class DownloadWorker extends Thread {
	private static final String TAG = "DownloadWorker";
	private static final long POLL_MS = 150L;

	private final UMApplication app;
	private final Downloads downloads;
	private final ContentLocations locations;
	private final Localizer localizer = new Localizer();

	DownloadWorker( UMApplication app , Downloads downloads , ContentLocations locations ) {
		super( TAG );
		this.app = app;
		this.downloads = downloads;
		this.locations = locations;
	}

	@Override
	public void run() {
		// Previews come before tasks, and each pass handles at most one item, so the archive and
		// banner flags are rechecked between items.
		while( !isInterrupted() ) {
			if( downloads.archiveRequested ) {
				fetchArchive();
			}
			if( downloads.bannerRequested && !downloads.bannerReady ) {
				fetchBanner();
			}
			dropCancelled( null );
			DownloadTask task = null;
			// The first task with state 0 is taken; tasks is copy-on-write, so the kiosk can add
			// to it while this loop iterates.
			for( DownloadTask t : downloads.tasks ) {
				if( t.state == 0 ) {
					task = t;
					break;
				}
			}
			if( !downloads.pendingPreviews.isEmpty() ) {
				fetchPreview( downloads.pendingPreviews.get( 0 ) );
			} else if( task != null ) {
				runTask( task );
			} else {
				try {
					// An interrupt during the sleep ends the thread; one during a transfer is
					// caught by the isInterrupted checks further down.
					Thread.sleep( POLL_MS );
				} catch( InterruptedException e ) {
					return;
				}
			}
		}
	}

	// archiveRequested: a complete archive goes to getArchivePlistFile(), the kiosk takes it from there
	private void fetchArchive() {
		File cached = locations.getCachedArchivePlistFile();
		try {
			cached.getParentFile().mkdirs();
			FileUtils.download( locations.getArchivePlistUrl() , cached );
			File fresh = locations.getArchivePlistFile();
			// The previous archive is removed before the move; a failed move becomes an
			// IOException, so the downloaded copy is deleted and archiveReady is left as it was.
			fresh.delete();
			if( !cached.renameTo( fresh ) ) {
				throw new IOException( "cannot move " + cached );
			}
			downloads.lastArchiveCheck = System.currentTimeMillis();
			downloads.archiveRequested = false;
			downloads.archiveReady = true;
		} catch( IOException e ) {
			Log.w( TAG , "archive: " + e );
			cached.delete();
			// Cleared on failure too, so the worker does not retry at once; the kiosk has to
			// request the archive again.
			downloads.archiveRequested = false;
		}
	}

	// bannerRequested: the banner archive into the slot not shown, unpacked; the zip stays and dates the slot
	private void fetchBanner() {
		// The slot on screen is never touched: bannerSlot 1 gives slot 2, while bannerSlot 2 or 0
		// (none yet) gives slot 1.
		int slot = downloads.bannerSlot == 1 ? 2 : 1;
		downloads.nextBannerSlot = slot;
		File dir = new File( locations.getFilesDir() + "/" + slot );
		FileUtils.delete( dir );
		dir.mkdirs();
		String name = locations.getCommercialAndroidZipName();
		File zip = new File( dir , name );
		try {
			FileUtils.download( new URL( locations.getBaseUrl() + "/" + name ) , zip );
			FileUtils.unzip( zip , dir.getPath() , 0 , null );
			// An interrupt here leaves bannerReady false, so the newly filled slot is not
			// reported.
			if( isInterrupted() ) return;
			downloads.lastBannerCheck = System.currentTimeMillis();
			downloads.bannerReady = true;
		} catch( IOException e ) {
			Log.w( TAG , "banner: " + e );
			FileUtils.delete( dir );
			// 0 withdraws the slot announced above.
			downloads.nextBannerSlot = 0;
			downloads.bannerRequested = false;
		}
	}

	// info.zip unpacked beside and renamed to info/, so the kiosk sees the preview whole or not at all
	private void fetchPreview( Issue issue ) {
		File zip = new File( issue.getTempArchivePath() );
		File temp = new File( issue.getLocalPath() + "/_info" );
		try {
			issue.getLocalDir().mkdirs();
			FileUtils.delete( temp );
			FileUtils.download( issueUrl( issue , "info.zip" ) , zip );
			FileUtils.unzip( zip , temp.getPath() , 0 , null );
			if( isInterrupted() ) return;
			if( !temp.renameTo( new File( issue.getInfoPath() ) ) ) {
				throw new IOException( "cannot move " + temp );
			}
			File contentFile = new File( localizer.localizePath( issue.getInfoPath() , "content" , ".txt" ) );
			if( contentFile.exists() ) {
				// With no storage folder, the reader store gives these search rows the cover as
				// image and no page.
				app.getReaderStore().addContent( issue , contentFile , null );
			}
		} catch( IOException e ) {
			Log.w( TAG , "preview: " + e );
		} finally {
			zip.delete();
			FileUtils.delete( temp );
		}
		// The preview leaves the queue after a failure as well, so it is not retried at once;
		// after the interrupt return above it stays queued.
		downloads.pendingPreviews.remove( issue );
	}

	// issue.zip into <storage>/_issue.zip (progress 1..81), renamed, unpacked into <storage>/issue (81..101)
	private void runTask( DownloadTask task ) {
		String storage = getStorageDir( task );
		File zip = new File( storage , "issue.zip" );
		File temp = new File( storage , "_issue.zip" );
		String name = task.issue.getName();
		app.getAnalyticsTracker().trackDownloadStart( name );
		try {
			new File( storage ).mkdirs();
			// An issue.zip that is already there was complete when it was renamed, so fetching is
			// skipped and only the unpack is redone.
			if( !zip.exists() ) {
				if( !fetch( issueUrl( task.issue , "issue.zip" ) , temp , task ) ) {
					// A false result with state still 0 means the worker was interrupted: the task
					// stays in tasks and its partial _issue.zip stays on disk.
					if( task.state == -1 ) cancel( task );
					return;
				}
				if( !temp.renameTo( zip ) ) {
					throw new IOException( "cannot move " + temp );
				}
			}
			// Progress moves to 81, the start of the unpack range, even when the fetch was
			// skipped.
			task.progress = 81;
			FileUtils.unzip( zip , storage + "/issue" , 81 , task );
			if( task.state == -1 ) {
				cancel( task );
				return;
			}
			if( isInterrupted() ) return;
			zip.delete();
			FileUtils.writeText( storage + "/pos.txt" , "1" );
			File contentFile = new File( localizer.localizePath( task.issue.getInfoPath() , "content" , ".txt" ) );
			if( contentFile.exists() ) {
				app.getReaderStore().addContent( task.issue , contentFile , storage );
			}
			finish( task );
			app.getAnalyticsTracker().trackDownloadComplete( name );
		} catch( IOException e ) {
			Log.w( TAG , "issue " + name + ": " + e );
			removeFiles( storage );
			finish( task );
		}
	}

	// reads in blocks; false when the task was cancelled or the worker stopped before the end
	private boolean fetch( URL url , File file , DownloadTask task ) throws IOException {
		HttpURLConnection connection = FileUtils.connect( url );
		try( InputStream in = connection.getInputStream() ; OutputStream out = new FileOutputStream( file ) ) {
			// The length is -1 when the server sends none; progress then stays at 1 and the
			// completeness check below is skipped.
			long length = connection.getContentLength();
			long done = 0;
			byte[] buffer = new byte[ 8192 ];
			int n;
			while( ( n = in.read( buffer ) ) != -1 ) {
				// Other cancelled tasks are dropped between blocks, so they need not wait for this
				// transfer to end.
				dropCancelled( task );
				if( task.state == -1 || isInterrupted() ) return false;
				out.write( buffer , 0 , n );
				done += n;
				if( length > 0 ) {
					// Example: 4 MB done of 10 MB gives 1 + 80*4/10 = 33; min holds a body longer
					// than announced at 81.
					task.progress = 1 + ( int ) ( 80 * Math.min( done , length ) / length );
				}
			}
			// A body that is shorter or longer than announced is an IOException, which runTask
			// turns into removal of the files.
			if( length >= 0 && done != length ) {
				throw new IOException( "incomplete " + url );
			}
		} finally {
			connection.disconnect();
		}
		// A cancel that arrives after the last block still makes the fetch count as stopped.
		return task.state == 0;
	}

	// cancelled tasks other than the running one leave at once: markIssueDeleted waits for that
	private void dropCancelled( DownloadTask running ) {
		for( DownloadTask task : downloads.tasks ) {
			if( task != running && task.state == -1 ) {
				cancel( task );
			}
		}
	}

	private void cancel( DownloadTask task ) {
		removeFiles( getStorageDir( task ) );
		app.getAnalyticsTracker().trackDownloadCancel( task.issue.getName() );
		finish( task );
	}

	private void removeFiles( String storage ) {
		FileUtils.delete( new File( storage , "_issue.zip" ) );
		FileUtils.delete( new File( storage , "issue.zip" ) );
		FileUtils.delete( new File( storage , "issue" ) );
	}

	// the task leaves the lists first, then the kiosk is told to refresh that issue's button
	private void finish( DownloadTask task ) {
		downloads.tasks.remove( task );
		app.getDownloadQueue().remove( task.issue.getName() );
		// The +1 turns 0-based indexes into the kiosk's 1-based numbers; both lists grow by one
		// entry for each finished task, so they stay paired.
		downloads.finishedIssues.add( task.issueIndex + 1 );
		downloads.finishedVendors.add( task.vendorIndex + 1 );
	}

	// key = localPath + "/" + N: the folder N of the issues folder, or localPath itself for N == 0
	private String getStorageDir( DownloadTask task ) {
		// Example: key ending in "/7" gives externalFilesDir/7, and one ending in "/0" gives the
		// issue's local path.
		String number = task.key.substring( task.key.lastIndexOf( '/' ) + 1 );
		return number.equals( "0" ) ? task.issue.getLocalPath() : locations.getExternalFilesDir() + "/" + number;
	}

	private URL issueUrl( Issue issue , String file ) throws IOException {
		String path = issue.getVendor().getPath() + "/" + issue.getPath();
		// Uri.encode escapes everything in the vendor and issue paths except '/', so spaces or
		// non-ASCII names become percent escapes while the folder levels stay.
		return new URL( locations.getBaseUrl() + "/" + Uri.encode( path , "/" ) + "/" + file );
	}
}
