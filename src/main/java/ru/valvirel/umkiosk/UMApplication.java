/*
 * Process-wide holder of the shared state: onCreate stores the instance for getInstance and builds
 * the preferences, tracker, reader store, network monitor, download state, lifecycle and
 * main-thread handler, so all of these are null until it has run. The kiosk and reader read and
 * write the public fields directly. Fields marked volatile get visibility between threads, and the
 * others do not.
 */
package ru.valvirel.umkiosk;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.valvirel.umkiosk.services.AnalyticsTracker;
import ru.valvirel.umkiosk.services.NetworkMonitor;
import ru.valvirel.umkiosk.data.search.ReaderStore;

// Holds the state shared by the kiosk, the reader and the download worker.
public class UMApplication extends Application {
	// Play billing takes at most 20 product ids a call
	public static final int SKU_BATCH_SIZE = 20;

	/**
	 * Set in onCreate; getInstance returns null before then.
	 */
	private static UMApplication instance;

	// kiosk state (vendor and issue numbers are 1-based, 0 = none)
	public int selectedVendor;
	public int openedIssue;
	public int currentPageNumber;
	public int requestedVendor;
	public int requestedIssue;
	public int requestedPage;
	public int pendingPage;
	public int screenWidthPx;
	public boolean showInapp = true;
	public boolean subsPanelOpen;
	/**
	 * True at start so that the first kiosk loads; AppLifecycle.exit sets it again.
	 */
	public boolean reloadRequired = true;
	public boolean lockPortrait;

	// purchases
	public SharedPreferences inappPrefs;
	public SharedPreferences subsPrefs;
	public final ArrayList< String > purchasedInapp = new ArrayList<>();
	public final ArrayList< String > subscriptionIds = new ArrayList<>();
	public final ArrayList< Long > subscriptionExpiry = new ArrayList<>();
	public long lastSubsCheck;
	public volatile boolean billingChecked;
	public volatile boolean silentRestore;
	public volatile boolean waitDialogPending;
	/**
	 * Written by BillingHandler as the purchase count plus one when done, or a negative error
	 * code; 0 is the initial value.
	 */
	public volatile int pendingInappResult;
	public volatile int pendingSubsResult;

	public Handler uiHandler;
	public Downloads downloads;

	/**
	 * Copy-on-write because the download worker removes names from it while the UI thread may be
	 * reading it.
	 */
	private final List< String > downloadQueue = new CopyOnWriteArrayList<>();
	private AnalyticsTracker analyticsTracker;
	private ReaderStore readerStore;
	private NetworkMonitor networkMonitor;
	private AppLifecycle appLifecycle;

	public static UMApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		inappPrefs = getSharedPreferences( "inapp" , MODE_PRIVATE );
		subsPrefs = getSharedPreferences( "subs" , MODE_PRIVATE );
		analyticsTracker = new AnalyticsTracker( this );
		readerStore = new ReaderStore( this );
		networkMonitor = new NetworkMonitor( this );
		downloads = new Downloads( this );
		appLifecycle = new AppLifecycle( this );
		// Bound to the main looper, so BillingHandler runs the billing queries on the UI thread,
		// whatever thread posts the message.
		uiHandler = new Handler( Looper.getMainLooper() , new BillingHandler( this ) );
	}

	// names of the issues being downloaded
	public List< String > getDownloadQueue() {
		return downloadQueue;
	}

	public ReaderStore getReaderStore() {
		return readerStore;
	}

	public NetworkMonitor getNetworkMonitor() {
		return networkMonitor;
	}

	public AppLifecycle getAppLifecycle() {
		return appLifecycle;
	}

	public AnalyticsTracker getAnalyticsTracker() {
		return analyticsTracker;
	}
}
