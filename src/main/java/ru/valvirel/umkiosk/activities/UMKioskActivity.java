package ru.valvirel.umkiosk.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kz.almurzieva.letsmeet.R;

import org.json.JSONException;
import org.json.JSONObject;

import plist.PlistParseException;
import plist.PlistParser;

import ru.valvirel.umkiosk.AppLifecycle;
import ru.valvirel.umkiosk.BillingRequest;
import ru.valvirel.umkiosk.DownloadTask;
import ru.valvirel.umkiosk.UMApplication;
import ru.valvirel.umkiosk.activities.links.EmptyPagerAdapter;
import ru.valvirel.umkiosk.activities.links.LinkWebViewClient;
import ru.valvirel.umkiosk.activities.links.PreviewPagerAdapter;
import ru.valvirel.umkiosk.activities.search.SearchActivity;
import ru.valvirel.umkiosk.model.Issue;
import ru.valvirel.umkiosk.model.SubscriptionItem;
import ru.valvirel.umkiosk.model.VendorItem;
import ru.valvirel.umkiosk.services.NetworkMonitor;
import ru.valvirel.umkiosk.services.storage.ContentLocations;
import ru.valvirel.umkiosk.data.search.ReaderStore;
import ru.valvirel.umkiosk.util.FileUtils;
import ru.valvirel.umkiosk.views.IssueWebView;

/**
 * the activity is its own click, long-click, touch and page listener, so one handler serves many
 * views. Views are told apart by identity or by their Integer tag: a positive tag k+1 marks tile
 * k, its cover or its delete badge; a negative tag -(k+1) marks its action buttons, progress bar
 * or subscription line k; and 0 marks the close and back images
 */
public class UMKioskActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener, WebView.PictureListener {

	private Animation spinAnimation;
	private ImageView selectedTileBadge;
	private ImageView coverImage;
	private ImageView menuCorner;
	private TextView subsStatusText;
	private TextView restoreText;
	private TextView policyText;
	private TextView emailText;
	private TextView versionText;
	private View subsDivider;
	private View restoreDivider;
	private View emailDivider;
	private View shadeView;
	/**
	 * true while one tile's delete badge shows and its cover spins after a long click; any touch
	 * outside the badge ends the mode through the same reset steps
	 */
	private boolean deleteModeActive;
	/**
	 * set when a press lands near the badge, so closeOnTouch does not also end delete mode while
	 * the confirm dialog opens
	 */
	private boolean deleteTouched;
	/**
	 * menuVisible turns true only when the slide-in animation ends. The three animating flags are
	 * each true while their animation runs, and menu, back and close handling do nothing until all
	 * three are false
	 */
	private boolean menuVisible;
	private boolean menuAnimating;
	private boolean cornerAnimating;
	private boolean shadeAnimating;
	/**
	 * height of one subscription line, taken once from the layout's line container the first time
	 * the panel opens
	 */
	private int subsItemHeight;
	/**
	 * part of the panel content height not taken by subscription lines, measured once after the
	 * panel's first layout and reused for every later open
	 */
	private int subsListBasePadding;
	private ImageView menuImage;
	private ImageView searchImage;
	private TextView inappTabText;
	private TextView subsTabText;
	private LinearLayout infoDotsLayout;
	private RelativeLayout infoPagerContainer;
	private LinearLayout infoWebContainer;
	private GridLayout issuesGrid;
	private ProgressBar downloadProgressBar;
	private Context infoContext;
	/**
	 * gap between covers computed by buildIssueGrid; it is also used for tile paddings and for the
	 * size of the delete badge's touch area
	 */
	private int gridMargin;
	/**
	 * issue whose info panel is still waiting for its preview; the frame loop reads it when the
	 * preview arrives
	 */
	private int selectedIssueIndex;
	/**
	 * true when the longer screen side is under 1300 px; it makes the tile progress bars 4 px high
	 * instead of 8
	 */
	private boolean smallScreen;
	/**
	 * 1 on Android 4.1 and 4.2, else 0. It adds 500 ms to the banner cover delay and makes
	 * onConfigurationChanged load the banner file again instead of calling reload()
	 */
	private int oldWebViewFlag;
	private ScrollView kioskScrollView;
	private RelativeLayout infoPanel;
	private RelativeLayout subsPanel;
	private RelativeLayout menuPanel;
	private ViewPager infoViewPager;
	private WebView infoDetailsWebView;
	private TextView infoVendorText;
	private TextView infoIssueText;
	private Button infoActionButton;
	private Button infoCancelActionButton;
	private ImageView backImage;
	/**
	 * null until onServiceConnected runs and again after a disconnect; every billing path checks
	 * it first and returns early on null
	 */
	IInAppBillingService billingService;
	private ContentLocations issueStorage;
	private ReaderStore readerStore;
	private NetworkMonitor networkMonitor;
	private AppLifecycle appLifecycle;
	private SharedPreferences purchasePrefs;
	private SharedPreferences subscriptionPrefs;
	private RelativeLayout titleBar;
	private RelativeLayout webContainer;
	private RelativeLayout subsPanelContent;
	private RelativeLayout infoPanelContainer;
	private LinearLayout subsListContainer;
	private LinearLayout subsItemsLayout;
	private LinearLayout bottomBar;
	private ProgressBar infoPreviewSpinner;
	private ProgressBar infoDescriptionSpinner;
	private ProgressBar loadingSpinner;
	/**
	 * follows whether the catalog xml exists on disk, not the live connection. When true, the
	 * catalog is parsed and the online banner is shown; when false, a bundled offline page is
	 * shown
	 */
	private boolean networkAvailable = false;
	/**
	 * these two flags make the measurements in showSubscriptions happen only once per activity
	 * instance; onCreate sets both back to true
	 */
	private boolean firstSubsMeasure = true;
	private boolean subsMeasureDone = true;
	/**
	 * page whose dot is filled. Dot j sits at child 2j of infoDotsLayout, because a spacer follows
	 * every dot except the last
	 */
	private int infoPageIndex = 0;
	private int infoPageCount = 0;
	/**
	 * x of the last ACTION_DOWN on the title bar; a release within 8 px of it counts as a tap
	 */
	private float touchStartX = 0.0f;
	/**
	 * cover downloads not yet finished. prepareIssueFiles raises it and onPostExecute lowers it,
	 * both on the UI thread; reaching 0 triggers a grid rebuild
	 */
	private int pendingDownloadTasks = 0;
	/**
	 * pool for DownloadCoverTask: one core thread, at most four threads or the processor count if
	 * that is smaller, a 10 s keep-alive for extra threads, and an unbounded queue
	 */
	private final ThreadPoolExecutor downloadExecutor =
			new ThreadPoolExecutor(
					1,
					Math.min( 4 , Runtime.getRuntime().availableProcessors() ),
					10L,
					TimeUnit.SECONDS,
					new LinkedBlockingQueue<>() );
	/**
	 * webPictureCount counts the pictures the banner web view has drawn since the count was last
	 * reset. webPictureTime is the time of the second picture, and stays 0 while the cover image
	 * should still hide the web view
	 */
	private int webPictureCount = 0;
	private long webPictureTime = 0L;
	/**
	 * time in ms while an opened info panel waits for its preview, 0 otherwise. The frame loop
	 * retries every 2 s and clears it once the preview is shown
	 */
	private PreviewPagerAdapter infoAdapter = null;
	private long infoAutoScrollStart = 0L;
	/**
	 * info and archive files of the issue last opened in the info panel. The preview counts as
	 * ready when the first exists and the second does not
	 */
	private File previewFile = null;
	private File issueZipFile = null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * vertical layout holding the banner container and then the issue grid; the grid is always
	 * removed and added again as a whole
	 */
	private LinearLayout gridContainer = null;
	private IssueWebView contentWebView = null;
	/**
	 * all four values are derived in onCreate from the widest button text. buttonTextWidth sets
	 * the column count, buttonHeight the grid's bottom margin, gridPadding (half the height)
	 * paddings and dot size, and deleteDialogWidth the padded title width in the delete dialog
	 */
	private int buttonTextWidth = 0;
	private int deleteDialogWidth = 0;
	private int buttonHeight = 0;
	private int gridPadding = 0;
	/**
	 * issues and issueDirs are index-aligned: issueDirs[k] is the directory with issue k's stored
	 * content, or empty if there is none. subscriptions holds the products of the vendor that
	 * loadIssues read last
	 */
	private final List< VendorItem > vendors = new ArrayList<>();
	private final List< SubscriptionItem > subscriptions = new ArrayList<>();
	private final List< Issue > issues = new ArrayList<>();
	private final List< String > issueDirs = new ArrayList<>();
	/**
	 * frame loop state. frameLoopRunning stops the reposting after onDestroy, and frameCounter
	 * counts frames since the last full pass
	 */
	private Choreographer choreographer = null;
	private Choreographer.FrameCallback frameCallback = null;
	private boolean frameLoopRunning = false;
	private int frameCounter = 0;
	/**
	 * set when the info panel is closed from outside onBackPressed. The next frame then runs a
	 * full pass at once and hides the panel if it is still visible
	 */
	public boolean reloadInfoRequested = false;

	/**
	 * keeps billingService in step with the binding made in onCreate; the stub turns the binder
	 * into the billing interface
	 */
	ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name , IBinder service ) {
			billingService = IInAppBillingService.Stub.asInterface( service );
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			billingService = null;
		}
	};

	/**
	 * the restore wait dialog; the frame loop dismisses it once app.waitDialogPending is set
	 */
	Dialog waitDialog = null;

	/**
	 * queues a download of issue index into a numbered storage slot. The method reuses the slot in
	 * the issue's link file or claims the lowest free one, points issueDirs at it, clears old
	 * content, leaves an empty _issue.zip unless issue.zip is present, and adds a DownloadTask
	 * keyed by local path plus slot number. It does nothing without a local path or when
	 * selectedVendor (1-based) is 0
	 */
	private void downloadIssue( int index , int selectedVendor ) {
		Issue entry = issues.get( index );
		if( entry.getLocalPath().length() != 0 && selectedVendor >= 1 ) {
			int issueNumber = -1;
			File linkFile = new File( entry.getLinkPath() );
			// a link file whose number cannot be read (readInt gives -1) is deleted, so a new slot
			// is chosen below
			if( linkFile.exists() ) {
				issueNumber = FileUtils.readInt( linkFile );
				if( issueNumber == -1 ) {
					linkFile.delete();
				}
			}
			if( issueNumber == -1 || !linkFile.exists() ) {
				// take the first storage slot that no issue link points to
				issueNumber = 1;
				// a slot is free when its folder under external storage is absent and no issue.lnk
				// in any vendor's version folders names it. Example: if folders 1 and 2 exist and
				// 3 has no folder but some issue.lnk holds 3, the loop moves on and takes 4
				while( true ) {
					if( !new File( issueStorage.getExternalFilesDir() + "/" + Integer.toString( issueNumber ) ).exists() ) {
						boolean issueBusy = false;
						for( VendorItem vendor : vendors ) {
							File[] vendorFiles = new File( issueStorage.getFilesDir() + "/" + vendor.getPath() ).listFiles();
							for( File issueFolder : vendorFiles ) {
								if( !issueFolder.isDirectory() ) continue;
								for( File versionDir : new File( issueFolder.getAbsolutePath() ).listFiles() ) {
									if( versionDir.isDirectory() ) {
										File lnkFile = new File( versionDir.getAbsolutePath() + "/issue.lnk" );
										if( lnkFile.exists() && FileUtils.readInt( lnkFile ) == issueNumber ) {
											issueBusy = true;
											break;
										}
									}
								}
								if( issueBusy ) break;
							}
							if( issueBusy ) break;
						}
						if( !issueBusy ) {
							FileUtils.writeText( entry.getLinkPath() , "" + issueNumber );
							break;
						}
					}
					// numbers are tried from 1 upward; once a number above 2000 is also taken, the
					// method returns without queueing anything
					if( issueNumber > 2000 ) {
						return;
					}
					issueNumber++;
				}
			}
			if( issueNumber != -1 ) {
				// slot 0 means the content lives in the issue's own local folder rather than in
				// external storage
				if( issueNumber == 0 ) {
					issueDirs.set( index , entry.getLocalPath() );
				} else {
					issueDirs.set( index , issueStorage.getExternalFilesDir() + "/" + issueNumber );
				}
				new File( issueDirs.get( index ) ).mkdirs();

				String targetIssueDir = entry.getLocalPath() + "/" + issueNumber;

				// a task with the same key is never added twice. A cancelled one (state -1) is
				// revived by setting state 0, and any exception while reading the list ends the
				// search and falls through to queueing
				for( int i = 0 ; i < app.downloads.tasks.size() ; i++ ) {
					try {
						if( app.downloads.tasks.get( i ).key.equals( targetIssueDir ) ) {
							if( app.downloads.tasks.get( i ).state == -1 ) {
								app.downloads.tasks.get( i ).state = 0;
							}
							return;
						}
					} catch( Exception e ) {
						break;
					}
				}

				// splits the key at its last slash. Example: key "/f/v/a/3/7" gives hashDir "7"
				// and parentDir "/f/v/a/3". Unless parentDir is "0", it is then replaced by the
				// external slot folder "<external>/7"
				int k;
				for( k = targetIssueDir.length() - 1 ; k >= 0 && targetIssueDir.charAt( k ) != '/' ; k-- ) {
				}
				String hashDir = targetIssueDir.substring( k + 1 );
				String parentDir = targetIssueDir.substring( 0 , k );
				if( !parentDir.equals( "0" ) ) {
					parentDir = issueStorage.getExternalFilesDir() + "/" + hashDir;
				}

				// removing the unpacked content and pos.txt makes getIssueProgress report -3 while
				// the task runs, and -1 if it is cancelled
				FileUtils.delete( new File( parentDir + "/issue" ) );
				FileUtils.delete( new File( parentDir + "/pos.txt" ) );

				// with a finished issue.zip present, a partial _issue.zip is removed; otherwise an
				// empty _issue.zip is created if missing
				if( new File( parentDir + "/issue.zip" ).exists() ) {
					FileUtils.delete( new File( parentDir + "/_issue.zip" ) );
				} else {
					File zipFile = new File( parentDir + "/_issue.zip" );
					if( zipFile.exists() ) {
						if( (int) ( zipFile.length() ) < 0 ) {
							zipFile.delete();
							try {
								zipFile.createNewFile();
							} catch( IOException e ) {
							}
						}
					} else {
						try {
							zipFile.createNewFile();
						} catch( IOException e ) {
						}
					}
				}

				// the vendor index is stored 0-based, so cancelDownload, openIssueInfo and the
				// frame loop compare it with selectedVendor - 1
				DownloadTask task = new DownloadTask( entry , selectedVendor - 1 , index , targetIssueDir );
				app.downloads.tasks.add( task );
				app.getDownloadQueue().add( entry.getName() );
			}
		}
	}

	/**
	 * rebuilds issues, issueDirs and subscriptions for one vendor (0-based) from the cached
	 * catalog, whose root key vendors lists issues and optional subscriptions. Each issue gets its
	 * folder created, its temporary files deleted at app creation or its cover and preview
	 * downloads started otherwise, its directory from issueStorage and its status from
	 * getIssueProgress. A parse or IO error is logged and leaves the lists partly filled
	 */
	private void loadIssues( int vendorIndex , boolean onAppCreation ) {
		issues.clear();
		issueDirs.clear();
		subscriptions.clear();

		if( networkAvailable ) {
			try {
				ArrayList< Map< String , Object > > vendorList = ( ArrayList< Map< String , Object > > ) PlistParser.parse( issueStorage.getArchiveXmlFile() ).get( "vendors" );
				ArrayList< Map< String , Object > > issueList = ( ArrayList< Map< String , Object > > ) vendorList.get( vendorIndex ).get( "issues" );
				ArrayList< Map< String , Object > > subsList = ( ArrayList< Map< String , Object > > ) vendorList.get( vendorIndex ).get( "subscriptions" );
				VendorItem vendor = vendors.get( vendorIndex );
				if( subsList != null ) {
					for( Map< String , Object > vm : subsList ) {
						String pid = ( String ) vm.get( "pid-android" );
						String subsTitle = ( String ) localizer.getLocalized( vm , "title" );
						String subsDesc = ( String ) vm.get( "description" );
						subscriptions.add( new SubscriptionItem( pid , subsTitle , subsDesc ) );
					}
				}
				// index is the position the next kept issue takes. It is not advanced when an
				// entry is removed again, so issues and issueDirs stay aligned
				int index = 0;
				for( Map< String , Object > issueMap : issueList ) {
					String issueName = ( String ) localizer.getLocalized( issueMap , "name" );
					String path = ( String ) issueMap.get( "path" );
					String version = ( String ) issueMap.get( "version" );
					String pid = ( String ) issueMap.get( "pid" );

					Issue issueItem = new Issue( vendor , issueStorage.getFilesDir() , issueName , path , version , pid );
					issueItem.getLocalDir().mkdirs();

					if( onAppCreation ) {
						new File( issueItem.getTempCoverPath() ).delete();
						new File( issueItem.getTempArchivePath() ).delete();
					} else {
						prepareIssueFiles( issueItem );
					}

					String issueDir = issueStorage.loadIssueUrl( issueItem.getLocalPath() );
					if( issueDir.length() > 0 ) new File( issueDir ).mkdirs();

					issues.add( issueItem );
					issueDirs.add( issueDir );

					// both lists already hold this issue at index, which getIssueProgress needs
					// because it returns 0 unless their sizes match
					issueItem.setStatus( getIssueProgress( index ) );

					// the subscriptions tab lists only issues that are already on the device
					if( !app.showInapp && issueItem.getStatus() < 1 ) {
						issues.remove( index );
						issueDirs.remove( index );
						continue;
					}
					index++;
				}
			} catch( PlistParseException e ) {
				Log.e( "umkiosk" , e.getMessage() );
			} catch( IOException e ) {
				Log.e( "umkiosk" , e.getMessage() );
			}
		}
	}

	/**
	 * asks the billing service for details of every product id stored for the given type, so
	 * storeSkuDetails can refresh the prices. It returns quietly when the service is missing, the
	 * device is offline, billing is unsupported or no ids are stored
	 */
	private void queryPurchases( String iabItemType , boolean pauseUI ) {
		if( billingService == null ) return;
		Map< String , ? > prefsMap = purchasePrefs.getAll();
		if( !networkMonitor.isConnected() ) return;
		try {
			if( billingService.isBillingSupported( 3 , getPackageName() , iabItemType ) != 0 ) return;
		} catch( RemoteException e ) {
			return;
		}
		String prefix;
		String prefix1;
		if( iabItemType.equals( "inapp" ) ) {
			prefix = "I";
			prefix1 = "i";
		} else {
			prefix = "S";
			prefix1 = "s";
		}
		ArrayList< String > purchases = new ArrayList<>();
		int count = 0;
		for( Map.Entry< String , ? > entry : prefsMap.entrySet() ) {
			String key = entry.getKey();
			// keys start with the upper-case prefix for products not bought or the lower-case one
			// for bought products; the id is the rest of the key, and an empty id is skipped
			if( !key.substring( 0 , 1 ).equals( prefix ) && !key.substring( 0 , 1 ).equals( prefix1 ) ) continue;
			String id = key.substring( 1 );
			if( id.length() != 0 ) {
				purchases.add( id );
				count++;
			}
		}
		if( count == 0 ) return;

		// split the product ids into batches of the size the billing service accepts
		int itemsPacks = count / UMApplication.SKU_BATCH_SIZE;
		if( count % UMApplication.SKU_BATCH_SIZE != 0 ) itemsPacks++;
		Bundle[] querySkuDetailsBundles = new Bundle[ itemsPacks ];
		for( int i = 0 ; i < itemsPacks ; i++ ) {
			Bundle bundle = new Bundle();
			ArrayList< String > skuPack = new ArrayList<>();
			for( int j = 0 ; j < UMApplication.SKU_BATCH_SIZE && UMApplication.SKU_BATCH_SIZE * i + j < count ; j++ ) {
				skuPack.add( purchases.get( UMApplication.SKU_BATCH_SIZE * i + j ) );
			}
			bundle.putStringArrayList( "ITEM_ID_LIST" , skuPack );
			querySkuDetailsBundles[ i ] = bundle;
		}
		// with pauseUI, every batch is handed to app.uiHandler (what 1 for subs, 0 for inapp) to
		// be sent there; otherwise the first bundle is queried on the calling thread
		if( pauseUI ) {
			BillingRequest request = new BillingRequest();
			request.service = billingService;
			request.bundles = querySkuDetailsBundles;
			app.uiHandler.obtainMessage( iabItemType.equals( "subs" ) ? 1 : 0 , request ).sendToTarget();
			return;
		}

		Bundle response;
		try {
			response = billingService.getSkuDetails( 3 , getPackageName() , iabItemType , querySkuDetailsBundles[ 0 ] );
		} catch( RemoteException e ) {
			return;
		}
		storeSkuDetails( purchasePrefs , prefix , prefix1 , response );
	}

	// keeps the prices of one getSkuDetails answer in the purchase preferences (also for the UI handler's batches)
	public static void storeSkuDetails( SharedPreferences purchasePrefs , String prefix , String prefix1 , Bundle response ) {
		// only a RESPONSE_CODE of 0 is handled; each entry of DETAILS_LIST is a JSON object with
		// productId and price fields
		if( response != null && response.getInt( "RESPONSE_CODE" ) == 0 ) {
			ArrayList< String > details = response.getStringArrayList( "DETAILS_LIST" );
			if( details != null ) {
				SharedPreferences.Editor settingsEdit = null;
				for( String detail : details ) {
					try {
						JSONObject xx = new JSONObject( detail );
						String productId = xx.getString( "productId" );
						if( productId == null || productId.length() == 0 ) return;
						String price = xx.getString( "price" );
						if( price == null || price.length() == 0 ) return;

						String id = prefix + productId;
						String purchasedId = prefix1 + id;
						if( !purchasePrefs.contains( id ) && !purchasePrefs.contains( purchasedId ) ) return;
						// a price is written only when it differs from the stored one, and a
						// single editor collects every change so they are applied once after the
						// loop
						if( purchasePrefs.contains( id ) ) {
							if( !purchasePrefs.getString( id , "" ).equals( price ) ) {
								if( settingsEdit == null ) settingsEdit = purchasePrefs.edit();
								settingsEdit.putString( id , price );
							}
						} else if( !purchasePrefs.getString( purchasedId , "" ).equals( price ) ) {
							if( settingsEdit == null ) settingsEdit = purchasePrefs.edit();
							settingsEdit.putString( purchasedId , price );
						}
					} catch( JSONException e ) {
						return;
					}
				}
				if( settingsEdit != null ) settingsEdit.apply();
			}
		}
	}

	/**
	 * starts the downloads an issue still lacks. Its small cover is fetched when neither the final
	 * nor the temporary cover exists. The issue is added to app.downloads.pendingPreviews when
	 * info, archive and temporary archive are all absent and no sameAs entry is already queued
	 */
	private void prepareIssueFiles( Issue issue ) {
		if( !new File( issue.getCoverPath() ).exists() && !new File( issue.getTempCoverPath() ).exists() ) {
			// the cover URL is the storage base URL plus the issue folder relative to the files
			// dir, without the version, encoded with slashes kept. Example: files dir "/f" and
			// local path "/f/vend/iss/2" give base + "/vend/iss"
			String baseUrl = issue.getLocalPath().substring( issueStorage.getFilesDir().length() );
			baseUrl = baseUrl.substring( 0 , baseUrl.lastIndexOf( '/' ) );
			baseUrl = issueStorage.getBaseUrl() + Uri.encode( baseUrl , "/" );

			// counted before the task starts, so onPostExecute can tell when the last cover has
			// arrived
			pendingDownloadTasks++;
			new DownloadCoverTask().executeOnExecutor( downloadExecutor , issue.getLocalPath() , baseUrl );
		}

		if( !new File( issue.getInfoPath() ).exists() && !new File( issue.getArchivePath() ).exists() && !new File( issue.getTempArchivePath() ).exists() ) {
			for( int k = 0 ; k < app.downloads.pendingPreviews.size() ; k++ ) {
				try {
					if( app.downloads.pendingPreviews.get( k ).sameAs( issue ) ) {
						return;
					}
				} catch( Exception e ) {
				}
			}
			app.downloads.pendingPreviews.add( issue );
		}
	}

	/**
	 * rebuilds vendors from the cached catalog and makes sure each product id has a price key.
	 * Every subscription or issue product stored in neither case form gets an empty value under
	 * its upper-case key, which gives queryPurchases an id to ask about. Issue product ids are
	 * lower-cased first. The issues built here are only used to prepare their files and are not
	 * kept
	 */
	private void loadVendorList( boolean onAppCreation ) {
		vendors.clear();

		if( networkAvailable ) {
			SharedPreferences.Editor subsEdit = null;
			try {
				ArrayList< Map< String , Object > > vendorList = ( ArrayList< Map< String , Object > > ) PlistParser.parse( issueStorage.getArchiveXmlFile() ).get( "vendors" );
				if( vendorList != null ) for( Map< String , Object > vendorMap : vendorList ) {
					String vendorName = ( String ) localizer.getLocalized( vendorMap , "name" );
					String vendorPath = ( String ) vendorMap.get( "path" );
					File vendorDir = new File( issueStorage.getFilesDir() , vendorPath );
					vendorDir.mkdirs();

					ArrayList< Map< String , Object > > issueList = ( ArrayList< Map< String , Object > > ) vendorMap.get( "issues" );
					ArrayList< Map< String , Object > > subsList = ( ArrayList< Map< String , Object > > ) vendorMap.get( "subscriptions" );

					Map< String , Object > firstIssue = issueList.get( 0 );
					String firstIssuePath = ( String ) firstIssue.get( "path" );
					String firstIssueVersion = ( String ) firstIssue.get( "version" );

					File vendorCover = new File( new File( vendorDir , firstIssuePath ) , firstIssueVersion );
					VendorItem vendorItem = new VendorItem( vendorName , vendorPath , vendorCover.getPath() );
					vendors.add( vendorItem );
					if( subsList != null ) {
						for( Map< String , Object > vm : subsList ) {
							String pid = ( String ) vm.get( "pid-android" );
							if( pid != null && pid.length() > 0 ) {
								String pid2 = "S" + pid;
								String pid3 = "s" + pid2;
								if( !purchasePrefs.contains( pid2 ) && !purchasePrefs.contains( pid3 ) ) {
									if( subsEdit == null ) subsEdit = purchasePrefs.edit();
									subsEdit.putString( pid2 , "" );
								}
							}
						}
					}
					for( Map< String , Object > issueMap : issueList ) {
						String issueName = ( String ) issueMap.get( "name" );
						String path = ( String ) issueMap.get( "path" );
						String version = ( String ) issueMap.get( "version" );
						String pid = ( String ) issueMap.get( "pid" );
						if( pid != null ) {
							pid = pid.toLowerCase();
						}
						if( pid != null && pid.length() > 0 ) {
							pid = "I" + pid;
							String pid2 = "i" + pid;
							if( !purchasePrefs.contains( pid ) && !purchasePrefs.contains( pid2 ) ) {
								if( subsEdit == null ) subsEdit = purchasePrefs.edit();
								subsEdit.putString( pid , "" );
							}
						}
						Issue issueItem = new Issue( vendorItem , issueStorage.getFilesDir() , issueName , path , version , pid );
						issueItem.getLocalDir().mkdirs();
						if( onAppCreation ) {
							new File( issueItem.getTempCoverPath() ).delete();
							new File( issueItem.getTempArchivePath() ).delete();
						} else {
							prepareIssueFiles( issueItem );
						}
					}
				}
			} catch( PlistParseException e ) {
				Log.e( "umkiosk" , e.getMessage() );
			} catch( IOException e ) {
				Log.e( "umkiosk" , e.getMessage() );
			}
			// all new keys are written in one apply, which also runs after a parse error for the
			// vendors read before it
			if( subsEdit != null ) subsEdit.apply();
		}
	}

	/**
	 * runs the static check with this activity's application and current billing service
	 */
	private int checkPurchaseState( String iabItemType , boolean pauseUI ) {
		return checkPurchaseState( app , billingService , iabItemType , pauseUI );
	}

	// the UI handler (BillingHandler) runs the same query for the requests that the kiosk hands over
	public static int checkPurchaseState( UMApplication app , IInAppBillingService billingService , String iabItemType , boolean pauseUI ) {
		SharedPreferences purchasePrefs = app.inappPrefs;
		SharedPreferences subscriptionPrefs = app.subsPrefs;
		NetworkMonitor networkMonitor = app.getNetworkMonitor();
		// r is either the number of products found or a negative code whose negation picks the
		// text in getErrorMessage. Codes: -87 no service, -100 fewer than two stored keys, -99
		// offline, -89 and -86 remote errors, -88 or -n billing unsupported, -101 handed to the UI
		// handler, -83 no response, -84 empty id, -85 or -n bad response code
		int r;
		if( billingService == null ) {
			r = -87;
		} else {
			Map< String , ? > prefsMap = purchasePrefs.getAll();
			if( prefsMap.size() < 2 ) {
				r = -100;
			} else {
				String prefix;
				if( iabItemType.equals( "inapp" ) ) {
					prefix = "I";
				} else {
					prefix = "S";
				}
				if( !networkMonitor.isConnected() ) {
					r = -99;
				} else {
					int supported;
					try {
						supported = billingService.isBillingSupported( 3 , app.getPackageName() , iabItemType );
					} catch( RemoteException e ) {
						return -89;
					}
					if( supported != 0 ) {
						// a positive service code n becomes -n and a negative one becomes -88; for
						// example, code 3 gives -3 and so error text 3 is looked up
						r = supported < 0 ? -88 : -supported;
					} else if( pauseUI ) {
						BillingRequest request = new BillingRequest();
						request.service = billingService;
						request.bundles = null;
						app.uiHandler.obtainMessage( iabItemType.equals( "subs" ) ? 5 : 4 , request ).sendToTarget();
						// the result arrives through the UI handler
						r = -101;
					} else {
						Bundle queryPurchasedResponse;
						try {
							queryPurchasedResponse = billingService.getPurchases( 3 , app.getPackageName() , iabItemType , ( String ) null );
							if( queryPurchasedResponse == null ) {
								return -83;
							}
						} catch( RemoteException e ) {
							return -86;
						}
						int responseCode = queryPurchasedResponse.getInt( "RESPONSE_CODE" );
						if( responseCode == 0 ) {
							ArrayList< String > queryPurchasedItemList = queryPurchasedResponse.getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" );
							ArrayList< String > purchaseDataList = queryPurchasedResponse.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
							SharedPreferences.Editor subsPrefsEditor;
							// the subscription branch starts from an empty state; the in-app
							// branch only adds to what is known
							if( prefix.equals( "S" ) ) {
								// move every purchased subscription back to the "not purchased" key
								SharedPreferences.Editor resetEditor = null;
								for( Map.Entry< String , ? > entry : prefsMap.entrySet() ) {
									String prodId = entry.getKey();
									if( prodId.substring( 0 , 1 ).equals( "s" ) ) {
										if( resetEditor == null ) resetEditor = purchasePrefs.edit();
										resetEditor.remove( prodId );
										String unpurchasedId = "S" + prodId.substring( 1 );
										if( unpurchasedId.length() != 1 ) {
											resetEditor.putString( unpurchasedId , entry.getValue().toString() );
										}
									}
								}
								if( resetEditor != null ) resetEditor.apply();
								// subscription state is rebuilt from this response alone. The id
								// and expiry lists and the subscription store are emptied, so a
								// subscription missing from the response ends up marked as not
								// bought
								app.subscriptionIds.clear();
								app.subscriptionExpiry.clear();
								app.lastSubsCheck = System.currentTimeMillis();
								subsPrefsEditor = subscriptionPrefs.edit();
								subsPrefsEditor.clear();
							} else {
								subsPrefsEditor = null;
							}
							SharedPreferences.Editor purchasePrefsEditor = null;
							// the item list and the data list are parallel; entry i pairs a
							// product id with its signed purchase JSON
							if( queryPurchasedItemList != null && purchaseDataList != null ) {
								int count = 0;
								for( int i = 0 ; i < purchaseDataList.size() ; i++ ) {
									String purchaseData = purchaseDataList.get( i );
									String pid = queryPurchasedItemList.get( i );
									if( pid == null || pid.length() < 1 ) {
										return -84;
									}
									String subId2;
									String subId3;
									if( prefix.equals( "I" ) ) {
										// for in-app items only ids new to app.purchasedInapp
										// raise the count; for subscriptions every entry counts
										int rr;
										for( rr = 0 ; rr < app.purchasedInapp.size() && !app.purchasedInapp.get( rr ).equals( pid ) ; rr++ ) {
										}
										if( rr == app.purchasedInapp.size() ) {
											app.purchasedInapp.add( pid );
											count++;
										}
										subId2 = "I" + pid;
										subId3 = "i" + pid;
									} else {
										long exp = 0L;
										try {
											JSONObject signedObj = new JSONObject( purchaseData );
											String prod = signedObj.getString( "productId" );
											String purToken = signedObj.getString( "purchaseToken" );
											if( prod != null && prod.length() != 0 && prod.equals( pid ) ) {
												String purchaseTime = signedObj.getString( "purchaseTime" );
												if( purchaseTime != null && purchaseTime.length() != 0 ) {
													try {
														exp = Long.parseLong( purchaseTime );
													} catch( Exception e ) {
													}
												}
											}
											// expiry is estimated from the purchase time and the period in the product id
											if( exp != 0L ) {
												// 604800000 ms is 7 days, 2678400000 is 31,
												// 7948800000 is 92, 15811200000 is 183 and
												// 31622400000 is 366. An id without a period marker
												// keeps expiry 0, which updateSubscriptionUi shows
												// as active with no end date
												if( pid.contains( "1week" ) ) {
													exp += 604800000L;
												} else if( pid.contains( "1month" ) ) {
													exp += 2678400000L;
												} else if( pid.contains( "3month" ) ) {
													exp += 7948800000L;
												} else if( pid.contains( "6month" ) ) {
													exp += 15811200000L;
												} else if( pid.contains( "1year" ) ) {
													exp += 31622400000L;
												} else {
													exp = 0L;
												}
											}
											// stored as the expiry, the separator "&@$#%" and the
											// purchase token; onCreate splits the value at the
											// separator to restore the expiry
											subsPrefsEditor.putString( pid , exp + "&@$#%" + purToken );
										} catch( JSONException e ) {
										}
										app.subscriptionIds.add( pid );
										app.subscriptionExpiry.add( Long.valueOf( exp ) );
										subId2 = "S" + pid;
										subId3 = "s" + pid;
										count++;
									}
									// marks the product as bought. The price moves from the
									// upper-case key to the lower-case key, or an empty lower-case
									// key is created; a leftover upper-case key is removed
									if( !purchasePrefs.contains( subId3 ) ) {
										if( purchasePrefsEditor == null ) purchasePrefsEditor = purchasePrefs.edit();
										if( purchasePrefs.contains( subId2 ) ) {
											purchasePrefsEditor.putString( subId3 , purchasePrefs.getString( subId2 , "" ) );
											purchasePrefsEditor.remove( subId2 );
										} else {
											purchasePrefsEditor.putString( subId3 , "" );
										}
									} else if( purchasePrefs.contains( subId2 ) ) {
										if( purchasePrefsEditor == null ) purchasePrefsEditor = purchasePrefs.edit();
										purchasePrefsEditor.remove( subId2 );
									}
								}
								// without item or data lists the call still succeeds, with 0
								// products found
								r = count;
							} else {
								r = 0;
							}
							if( purchasePrefsEditor != null ) purchasePrefsEditor.apply();
							if( subsPrefsEditor != null ) subsPrefsEditor.apply();
							if( prefix.equals( "S" ) ) {
								app.lastSubsCheck = System.currentTimeMillis();
							}
						} else {
							r = responseCode < 0 ? -85 : -responseCode;
						}
					}
				}
			}
		}
		return r;
	}

	/**
	 * maps an issue status to its button text: -3 cancel, -2 a buy label or price, -1 load, 0
	 * empty, 1 read, and any other value (such as a saved page above 1) continue
	 */
	private String getStatusLabel( int status , int iIndex ) {
		String s;
		switch( status ) {
		case -3:
			s = getString( R.string.butCancelWord );
			break;
		case -2:
			s = getBuyLabel( iIndex );
			break;
		case -1:
			s = getString( R.string.butLoadWord );
			break;
		case 0:
			s = "";
			break;
		case 1:
			s = getString( R.string.butReadWord );
			break;
		default:
			s = getString( R.string.butContinueWord );
			break;
		}
		return s;
	}

	/**
	 * slides the menu and its corner up past their own height while fading out the shade. Each
	 * animation's flag stays true until it ends, and other menu handling waits on all three. If
	 * the menu is not fully shown, all three views are hidden at once without animation
	 */
	private void hideMenu() {
		if( menuPanel.getVisibility() == View.VISIBLE && menuVisible ) {
			menuAnimating = true;
			menuPanel.animate().translationY( -menuPanel.getHeight() - 1 ).setListener( new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd( Animator animation ) {
					super.onAnimationEnd( animation );
					menuPanel.setVisibility( View.INVISIBLE );
					menuVisible = false;
					menuAnimating = false;
				}
			} );
			cornerAnimating = true;
			menuCorner.animate().translationY( -menuCorner.getHeight() - 1 ).setListener( new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd( Animator animation ) {
					super.onAnimationEnd( animation );
					menuCorner.setVisibility( View.INVISIBLE );
					cornerAnimating = false;
				}
			} );
			shadeAnimating = true;
			shadeView.animate().alpha( 0.0f ).setListener( new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd( Animator animation ) {
					super.onAnimationEnd( animation );
					shadeView.setVisibility( View.INVISIBLE );
					shadeAnimating = false;
				}
			} );
		} else {
			menuPanel.setVisibility( View.INVISIBLE );
			menuCorner.setVisibility( View.INVISIBLE );
			shadeView.setVisibility( View.INVISIBLE );
			menuVisible = false;
		}
	}

	// cancels every download under the given directory and waits until they are gone
	private void markIssueDeleted( String issueDir ) {
		boolean wait = false;
		// matching uses contains, so every task whose key includes the directory path is
		// cancelled, not just an exact match
		for( int i = 0 ; i < app.downloads.tasks.size() ; i++ ) {
			try {
				if( app.downloads.tasks.get( i ).key.contains( issueDir ) ) {
					app.downloads.tasks.get( i ).state = -1;
					wait = true;
				}
			} catch( Exception e ) {
			}
		}
		// polls the shared task list on the calling thread until no key contains the path; entries
		// that throw while being read count as gone
		while( wait ) {
			wait = false;
			for( int i = 0 ; i < app.downloads.tasks.size() ; i++ ) {
				try {
					if( app.downloads.tasks.get( i ).key.contains( issueDir ) ) {
						wait = true;
					}
				} catch( Exception e ) {
				}
			}
		}
	}

	/**
	 * returns the position in app.subscriptionIds of the first active subscription that is one of
	 * the shown vendor's products, or -1. The same position indexes app.subscriptionExpiry
	 */
	private int findSubscribedIndex() {
		if( vendors.size() < 1 ) return -1;
		if( app.selectedVendor < 1 ) return -1;

		for( SubscriptionItem si : subscriptions ) {
			for( int k = 0 ; k < app.subscriptionIds.size() ; k++ ) {
				if( app.subscriptionIds.get( k ).equals( si.getProductId() ) ) {
					return k;
				}
			}
		}
		return -1;
	}

	/**
	 * removes a downloaded issue. It drops the issue from the download queue, deletes its content
	 * directory, resets the reading position to 0, removes its search text if a localized
	 * content.txt exists, and deletes the link file so the storage slot becomes free. It then
	 * reloads the vendor's issues and rebuilds the grid
	 */
	private void deleteIssue( int iIndex ) {
		Issue issue = issues.get( iIndex );
		app.getDownloadQueue().remove( issue.getName() );
		FileUtils.delete( new File( issueDirs.get( iIndex ) ) );
		app.getAnalyticsTracker().trackRemoveIssue( issue.getName() );
		readerStore.savePosition( issue , 0 );

		String contentPath = localizer.localizePath( issue.getInfoPath() , "content" , ".txt" );
		File dataFile = new File( contentPath );
		if( dataFile.exists() ) {
			readerStore.removeContent( issue , dataFile , null );
		}

		File linkFile = new File( issue.getLinkPath() );
		if( linkFile.exists() ) {
			linkFile.delete();
		}

		loadIssues( app.selectedVendor - 1 , false );
		if( issuesGrid != null ) {
			gridContainer.removeView( issuesGrid );
		}
		issuesGrid = null;
		buildIssueGrid();
	}

	/**
	 * shows one error for a pair of purchase or restore results. When at most one result is
	 * negative, or both are equal, that code's text is shown; otherwise, or if the code has no
	 * text, the codes are listed after the code label. Example: inapp -99 with subs 0 shows text
	 * 99, while inapp -87 with subs -99 shows the label followed by "87, 99"
	 */
	private void showErrorDialog( int inappResult , int subsResult ) {
		final Dialog dialog = new Dialog( this );
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setCancelable( true );
		dialog.setContentView( R.layout.waitdialog );
		Window window = dialog.getWindow();
		if( window != null ) {
			window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		}
		Button btnOk = ( Button ) dialog.findViewById( R.id.PositiveButton );
		btnOk.setText( getString( R.string.setsdialogOkWord ) );
		( ( ProgressBar ) dialog.findViewById( R.id.progressBar1 ) ).setVisibility( View.GONE );
		( ( TextView ) dialog.findViewById( R.id.textView1 ) ).setText( getString( R.string.errorWord ) );
		TextView messageText = ( TextView ) dialog.findViewById( R.id.textView2 );
		btnOk.setOnClickListener( view -> dialog.dismiss() );

		if( inappResult >= 0 || subsResult >= 0 || inappResult == subsResult ) {
			String errorMessage = getErrorMessage( subsResult < 0 ? -subsResult : -inappResult );
			if( errorMessage.length() != 0 ) {
				messageText.setText( errorMessage );
				dialog.show();
				return;
			}
		}

		String errorMessage = getString( R.string.codeWord );
		if( inappResult < 0 ) {
			errorMessage = errorMessage + -inappResult;
		}
		if( subsResult < 0 ) {
			if( inappResult < 0 ) {
				errorMessage = errorMessage + ", ";
			}
			errorMessage = errorMessage + -subsResult;
		}
		messageText.setText( errorMessage );
		dialog.show();
	}

	// finds a stored older version of the issue that still has a reading position
	private String findExistingIssueDir( int iIndex ) {
		// a non-empty issueDirs entry is returned as is. Otherwise, when there is no link file,
		// each folder of another version is checked: its downloads are cancelled, its slot is
		// resolved as in downloadIssue, and the first folder whose pos.txt has a line is returned.
		// Folders without a usable pos.txt are deleted together with their slot
		String result = issueDirs.get( iIndex );
		if( result.length() <= 0 ) {
			Issue issue = issues.get( iIndex );
			if( !new File( issue.getLinkPath() ).exists() ) {
				String localPath = issue.getLocalPath();
				// the issue folder is the local path minus "/" and the version. Example:
				// "/f/v/a/5" with version "5" gives "/f/v/a"
				String issueFolder = localPath.substring( 0 , localPath.length() - issue.getVersion().length() - 1 );
				for( File versionDir : new File( issueFolder ).listFiles() ) {
					if( versionDir.isDirectory() && !versionDir.getName().equals( issue.getVersion() ) ) {
						String sourcePath = versionDir.getAbsolutePath();
						markIssueDeleted( sourcePath );
						int issueNumber = FileUtils.readInt( new File( sourcePath + "/issue.lnk" ) );
						result = "";
						if( issueNumber == 0 ) {
							result = sourcePath;
						} else if( issueNumber != -1 ) {
							result = issueStorage.getExternalFilesDir() + "/" + issueNumber;
						}
						if( result.length() == 0 ) {
							FileUtils.delete( new File( sourcePath ) );
						} else {
							File posFile = new File( result + "/pos.txt" );
							if( !posFile.exists() ) {
								FileUtils.delete( new File( sourcePath ) );
								if( !result.equals( sourcePath ) ) {
									FileUtils.delete( new File( result ) );
								}
							}
							Scanner inputFile;
							try {
								inputFile = new Scanner( posFile );
							} catch( Exception e ) {
								FileUtils.delete( new File( sourcePath ) );
								if( !result.equals( sourcePath ) ) {
									FileUtils.delete( new File( result ) );
								}
								continue;
							}
							if( inputFile.hasNextLine() ) {
								inputFile.nextLine();
								try {
									inputFile.close();
									return result;
								} catch( Exception e ) {
									FileUtils.delete( new File( sourcePath ) );
									if( !result.equals( sourcePath ) ) {
										FileUtils.delete( new File( result ) );
									}
								}
							} else {
								inputFile.close();
								FileUtils.delete( new File( sourcePath ) );
								if( !result.equals( sourcePath ) ) {
									FileUtils.delete( new File( result ) );
								}
							}
						}
					}
				}
			}
			// reached when no older copy was usable, or when the current version already has a
			// link file but no directory
			result = "";
		}
		return result;
	}

	/**
	 * sets the menu's subscription line and which menu rows show. The line offers to subscribe
	 * when the shown vendor has products and none is active, shows the end date or an active note
	 * when one is, and shows a no-subscription note otherwise. Restore purchases is hidden only
	 * when a vendor is shown that has neither subscriptions nor any priced issue
	 */
	private void updateSubscriptionUi() {
		subsStatusText.setTextColor( Color.parseColor( "#808080" ) );
		subsStatusText.setEnabled( false );
		if( vendors.size() >= 1 && app.selectedVendor >= 1 && subscriptions.size() >= 1 ) {
			int index = findSubscribedIndex();
			if( index < 0 ) {
				subsStatusText.setTextColor( accentColor );
				subsStatusText.setText( getString( R.string.subscribeWord ) );
				subsStatusText.setEnabled( true );
			} else {
				long expMs = app.subscriptionExpiry.get( index ).longValue();
				if( expMs == 0L ) {
					subsStatusText.setText( getString( R.string.subscriptionactiveWord ) );
				} else {
					Calendar cc = Calendar.getInstance();
					int tz = cc.getTimeZone().getOffset( cc.getTimeInMillis() );
					// the expiry is moved back by the zone offset at the current time before it is
					// formatted as a short date
					Date date = new Date( expMs - tz );
					cc.setTime( date );
					String dateStr = DateFormat.getDateInstance( DateFormat.SHORT ).format( date );
					subsStatusText.setText( String.format( getString( R.string.subscriptiontillWord ) , dateStr ) );
				}
			}
		} else {
			subsStatusText.setText( getString( R.string.nosubscriptionsWord ) );
		}
		if( vendors.size() > 0 && app.selectedVendor > 0 ) {
			if( subscriptions.size() < 1 ) {
				subsDivider.setVisibility( View.GONE );
				subsStatusText.setVisibility( View.GONE );
				// restoring purchases only makes sense when some issue is sold separately
				boolean has = false;
				for( Issue si : issues ) {
					String ppid = si.getProductId();
					if( ppid != null && ppid.length() > 0 ) {
						has = true;
						break;
					}
				}
				if( has ) {
					restoreDivider.setVisibility( View.VISIBLE );
					restoreText.setVisibility( View.VISIBLE );
				} else {
					restoreDivider.setVisibility( View.GONE );
					restoreText.setVisibility( View.GONE );
				}
				return;
			}
			subsDivider.setVisibility( View.VISIBLE );
			subsStatusText.setVisibility( View.VISIBLE );
			restoreDivider.setVisibility( View.VISIBLE );
			restoreText.setVisibility( View.VISIBLE );
		} else {
			if( app.selectedVendor < 1 ) {
				subsDivider.setVisibility( View.GONE );
				subsStatusText.setVisibility( View.GONE );
			} else {
				subsDivider.setVisibility( View.VISIBLE );
				subsStatusText.setVisibility( View.VISIBLE );
			}
			restoreDivider.setVisibility( View.VISIBLE );
			restoreText.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * shows the delete dialog for the tile whose badge is child 1 of the view's parent. A tag of 0
	 * or less, or an issue that is not downloaded (progress 0 or less), just ends delete mode.
	 * Every way out of the dialog ends delete mode the same way, and only the delete button calls
	 * deleteIssue
	 */
	private void showDeleteConfirm( View view ) {
		final ImageView badge = ( ImageView ) ( ( ViewGroup ) view.getParent() ).getChildAt( 1 );
		final int tileTag = ( Integer ) badge.getTag();
		if( tileTag <= 0 ) {
			( ( ViewGroup ) badge.getParent() ).clearAnimation();
			deleteModeActive = false;
			shadeView.setVisibility( View.INVISIBLE );
			shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
			badge.setVisibility( View.INVISIBLE );
			deleteTouched = false;
		} else if( getIssueProgress( tileTag - 1 ) <= 0 ) {
			( ( ViewGroup ) badge.getParent() ).clearAnimation();
			deleteModeActive = false;
			shadeView.setVisibility( View.INVISIBLE );
			shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
			badge.setVisibility( View.INVISIBLE );
			deleteTouched = false;
		} else {
			final Dialog dialog = new Dialog( this );
			dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
			dialog.setCancelable( true );
			dialog.setContentView( R.layout.deletedialog );
			Window window = dialog.getWindow();
			if( window != null ) {
				window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
			}
			final Button btnDelete = ( Button ) dialog.findViewById( R.id.PositiveButton );
			btnDelete.setText( getString( R.string.deldialogDeleteWord ) );
			Button btnCancel = ( Button ) dialog.findViewById( R.id.NegativeButton );
			btnCancel.setText( getString( R.string.deldialogCancelWord ) );
			final View buttonDivider = dialog.findViewById( R.id.View2 );
			TextView titleText = ( TextView ) dialog.findViewById( R.id.textView1 );
			// the title variant depends on whether isIssuePurchased counts the issue as bought
			if( !isIssuePurchased( tileTag - 1 ) ) {
				titleText.setText( getString( R.string.deldialogDeleteIssueSubsWord ) );
			} else {
				titleText.setText( getString( R.string.deldialogDeleteIssueWord ) );
			}
			TextView messageText = ( TextView ) dialog.findViewById( R.id.textView2 );

			String issueTitle = vendors.get( app.selectedVendor - 1 ).getName() + " | " + issues.get( tileTag - 1 ).getName();
			// pad the title so the dialog is at least as wide as its buttons
			TextView measureView = new TextView( this );
			// each pass adds one space on both sides, and at least one pass always runs
			do {
				issueTitle = " " + issueTitle + " ";
			} while( measureView.getPaint().measureText( issueTitle ) < deleteDialogWidth );
			messageText.setText( issueTitle );

			btnDelete.setOnClickListener( v -> {
				dialog.dismiss();
				( ( ViewGroup ) badge.getParent() ).clearAnimation();
				deleteModeActive = false;
				badge.setVisibility( View.INVISIBLE );
				( ( ViewGroup ) badge.getParent() ).clearAnimation();
				shadeView.setVisibility( View.INVISIBLE );
				shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
				deleteTouched = false;
				deleteIssue( tileTag - 1 );
			} );
			btnCancel.setOnClickListener( v -> {
				dialog.dismiss();
				( ( ViewGroup ) badge.getParent() ).clearAnimation();
				deleteModeActive = false;
				badge.setVisibility( View.INVISIBLE );
				shadeView.setVisibility( View.INVISIBLE );
				shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
				deleteTouched = false;
			} );
			dialog.setOnCancelListener( di -> {
				( ( ViewGroup ) badge.getParent() ).clearAnimation();
				deleteModeActive = false;
				badge.setVisibility( View.INVISIBLE );
				shadeView.setVisibility( View.INVISIBLE );
				shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
				deleteTouched = false;
			} );
			dialog.show();
			// after layout, the divider between the buttons takes the delete button's height
			btnDelete.post( () -> {
				buttonDivider.getLayoutParams().height = btnDelete.getHeight();
				buttonDivider.requestLayout();
			} );
		}
	}

	/**
	 * opens the subscriptions panel for the shown vendor after a fresh check, or returns why it
	 * cannot: -76 no vendors, -73 none selected, a negative check result, -75 a single vendor with
	 * a subscription found, -78 already subscribed, -74 no products. It returns 0 when the panel
	 * opened or was already open. The caller shows no dialog for 0, -100, -73, -74, -76 or -78
	 */
	private int showSubscriptions() {
		int r = 0;
		if( vendors.size() < 1 ) {
			r = -76;
		} else if( app.selectedVendor < 1 ) {
			r = -73;
		} else {
			int check = checkPurchaseState( "subs" , false );
			if( check < 0 ) {
				r = check;
			} else if( vendors.size() == 1 && check > 0 ) {
				r = -75;
			} else if( findSubscribedIndex() >= 0 ) {
				r = -78;
			} else if( !app.subsPanelOpen && subsPanel.getVisibility() == View.INVISIBLE ) {
				if( subscriptions.size() < 1 ) {
					r = -74;
				} else {
					if( firstSubsMeasure ) {
						firstSubsMeasure = false;
						subsItemHeight = subsListContainer.getHeight();
					}
					LayoutInflater inflater = LayoutInflater.from( this );
					subsItemsLayout.removeAllViews();
					for( int kk = 0 ; kk < subscriptions.size() ; kk++ ) {
						SubscriptionItem sub = subscriptions.get( kk );
						View rViewItem = inflater.inflate( R.layout.subline , subsItemsLayout , false );
						subsItemsLayout.addView( rViewItem );
						LinearLayout layslo = ( LinearLayout ) subsItemsLayout.getChildAt( kk );
						// the negative tag -(kk+1) lets onClick and onTouch recognise a
						// subscription line and find its product index
						layslo.setTag( Integer.valueOf( -( kk + 1 ) ) );
						layslo.setOnClickListener( this );
						layslo.setOnTouchListener( this );
						RelativeLayout layslo2 = ( RelativeLayout ) layslo.getChildAt( 0 );
						( ( TextView ) layslo2.getChildAt( 0 ) ).setText( sub.getTitle() );

						// the price is read from the upper-case key first and the other key form
						// second; a missing price leaves the text empty after trim
						String subPrice = "";
						String subId = sub.getProductId();
						if( subId != null && subId.length() > 0 ) {
							String subId2 = "S" + subId;
							String subId3 = "s" + subId2;
							if( purchasePrefs.contains( subId2 ) ) {
								subPrice = purchasePrefs.getString( subId2 , "" );
							} else if( purchasePrefs.contains( subId3 ) ) {
								subPrice = purchasePrefs.getString( subId3 , "" );
							}
						}
						if( subPrice.length() == 0 ) subPrice = " ";
						( ( TextView ) layslo2.getChildAt( 1 ) ).setText( subPrice.trim() );
						( ( TextView ) layslo.getChildAt( 1 ) ).setText( sub.getDescription() );
					}

					app.subsPanelOpen = true;
					subsPanel.setVisibility( View.VISIBLE );
					// show at most three subscriptions without scrolling
					subsPanelContent.post( () -> {
						int sh = 3;
						int ss = subscriptions.size();
						if( subsMeasureDone ) {
							subsMeasureDone = false;
							// example: content 700 px high with 150 px items and 2 products gives
							// a base of 700 - 300 = 400. A later open with 5 products shows 3
							// rows: 3 * 150 + 400 = 850 px
							subsListBasePadding = subsPanelContent.getHeight() - subsItemHeight * ss;
						}
						int rows = ss <= 3 ? ss : sh;
						ViewGroup.LayoutParams params = subsPanelContent.getLayoutParams();
						int keepPadding = subsListBasePadding;
						params.height = rows * subsItemHeight + keepPadding;
						subsPanelContent.requestLayout();
					} );
					subsPanelContent.requestLayout();
				}
			}
		}
		return r;
	}

	// resumes downloads of issues whose archives were left unfinished
	private void loadDownloadedIssues( int selectedVendor ) {
		for( int k = 0 ; k < issues.size() ; k++ ) {
			Issue issue = issues.get( k );
			if( issue.getLocalPath().length() != 0 ) {
				File linkFile = new File( issue.getLinkPath() );
				if( linkFile.exists() ) {
					int issueNumber = FileUtils.readInt( linkFile );
					if( issueNumber != -1 ) {
						// an issue whose linked slot holds a partial _issue.zip or a finished
						// issue.zip is passed to downloadIssue again, which revives or recreates
						// its task; slot 0 checks the issue's own archive paths instead
						if( ( issueNumber != 0 ? new File( issueStorage.getExternalFilesDir() + "/" + Integer.toString( issueNumber ) + "/_issue.zip" ) : new File( issue.getTempArchivePath() ) ).exists() ) {
							downloadIssue( k , selectedVendor );
						} else if( ( issueNumber != 0 ? new File( issueStorage.getExternalFilesDir() + "/" + Integer.toString( issueNumber ) + "/issue.zip" ) : new File( issue.getArchivePath() ) ).exists() ) {
							downloadIssue( k , selectedVendor );
						}
					}
				}
			}
		}
	}

	/**
	 * starts the in-app purchase flow for one issue. It returns 0 when the issue is already bought
	 * or has no product id, and -100 once the purchase screen is launched; that result reaches
	 * onActivityResult with request 1001. Other codes: -87 no service, -99 offline, -89 or -88/-n
	 * from the support check, -82/-n for a bad buy response, -81 no intent, -79 remote error, -80
	 * if the intent could not be sent
	 */
	private int buyIssue( int iIndex ) {
		if( isIssuePurchased( iIndex ) ) return 0;

		String productId = issues.get( iIndex ).getProductId();
		if( productId == null || productId.length() == 0 ) return 0;

		if( billingService == null ) return -87;
		if( !networkMonitor.isConnected() ) return -99;

		try {
			int r = billingService.isBillingSupported( 3 , getPackageName() , "inapp" );
			if( r != 0 ) {
				return r < 0 ? -88 : -r;
			}
		} catch( RemoteException e ) {
			return -89;
		}

		try {
			Bundle buyResponse = billingService.getBuyIntent( 3 , getPackageName() , productId , "inapp" , "dGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ" );
			int r = buyResponse.getInt( "RESPONSE_CODE" );
			if( r != 0 ) {
				return r < 0 ? -82 : -r;
			}
			PendingIntent pendingIntent = ( PendingIntent ) buyResponse.getParcelable( "BUY_INTENT" );
			if( pendingIntent == null ) {
				return -81;
			}
			try {
				startIntentSenderForResult( pendingIntent.getIntentSender() , 1001 , new Intent() , 0 , 0 , 0 );
				return -100;
			} catch( IntentSender.SendIntentException e ) {
			}
		} catch( RemoteException e ) {
			return -79;
		}
		return -80;
	}

	/**
	 * tints the selected tab's text and top drawable (index 1 of getCompoundDrawables) with the
	 * accent color, and the other tab with the inactive color
	 */
	private void updateTabColors() {
		if( app.showInapp ) {
			inappTabText.setTextColor( accentColor );
			inappTabText.getCompoundDrawables()[ 1 ].setColorFilter( accentColor , PorterDuff.Mode.SRC_ATOP );
			subsTabText.setTextColor( inactiveColor );
			subsTabText.getCompoundDrawables()[ 1 ].setColorFilter( inactiveColor , PorterDuff.Mode.SRC_ATOP );
		} else {
			inappTabText.setTextColor( inactiveColor );
			inappTabText.getCompoundDrawables()[ 1 ].setColorFilter( inactiveColor , PorterDuff.Mode.SRC_ATOP );
			subsTabText.setTextColor( accentColor );
			subsTabText.getCompoundDrawables()[ 1 ].setColorFilter( accentColor , PorterDuff.Mode.SRC_ATOP );
		}
	}

	/**
	 * builds the grid for the current level: vendors when selectedVendor is 0, otherwise the
	 * selected vendor's issues. Each tile is tagged k+1 and has three children that the frame loop
	 * and onResume find by index: 0 the cover layout (cover, delete badge, spinner), 1 a thin
	 * progress bar, and 2 a caption with the title and a layout holding the action and unpack
	 * buttons
	 */
	private void buildIssueGrid() {
		Log.i( "umkiosk" , "addGrid" );
		boolean force2 = false;
		// example: a 1080 px width with a 200 px button text gives 1080 / 350 = 3 columns, a row
		// of 360, covers 270 wide, a margin of (1080 - 810) / 4 = 67 and a cover height of 360
		int gridColumns = screenWidth / ( int ) ( buttonTextWidth * 1.75f );
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			if( gridColumns < 3 ) {
				gridColumns = 3;
			}
		} else if( gridColumns < 2 ) {
			gridColumns = 2;
			force2 = true;
		}
		int gridRowHeight = screenWidth / gridColumns;
		int gridItemWidth = gridRowHeight * 3 / 4;
		// when the portrait minimum of two columns was forced, covers take 4/5 of the cell instead
		// of 3/4. Example: 720 px with 400 px text gives 1 column, forced to 2; cells are 360,
		// covers 288 and the margin (720 - 576) / 3 = 48
		if( force2 ) {
			gridItemWidth = gridRowHeight * 4 / 5;
		}
		gridMargin = ( screenWidth - gridColumns * gridItemWidth ) / ( gridColumns + 1 );
		// cover height uses a 240:320 ratio, so it is 4/3 of the cover width
		int gridCellHeight = gridItemWidth * 320 / 240;

		issuesGrid = new GridLayout( this );
		issuesGrid.setColumnCount( gridColumns );
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT );
		lp.setMargins( 0 , 0 , 0 , buttonHeight * 4 );
		issuesGrid.setLayoutParams( lp );
		// with a single vendor, the vendor level is skipped and that vendor is always selected
		if( vendors.size() == 1 ) {
			app.selectedVendor = 1;
		}
		updateSubscriptionUi();
		int count;
		if( app.selectedVendor == 0 ) {
			count = vendors.size();
			backImage.setVisibility( View.INVISIBLE );
		} else {
			count = issues.size();
			if( vendors.size() > 1 ) {
				backImage.setVisibility( View.VISIBLE );
			} else {
				backImage.setVisibility( View.INVISIBLE );
			}
		}
		for( int k = 0 ; k < count ; k++ ) {
			LinearLayout tile = new LinearLayout( this );
			tile.setClipChildren( false );
			tile.setClipToPadding( false );
			tile.setOrientation( LinearLayout.VERTICAL );
			tile.setPadding( 0 , 0 , 0 , gridMargin / 2 );
			tile.setTag( Integer.valueOf( k + 1 ) );

			RelativeLayout coverLayout = new RelativeLayout( this );
			coverLayout.setPadding( gridMargin , gridMargin , 0 , 0 );
			coverLayout.setClipChildren( false );
			coverLayout.setClipToPadding( false );
			ImageView coverView = new ImageView( this );
			ProgressBar coverSpinner = new ProgressBar( this );
			coverSpinner.setIndeterminateDrawable( getResources().getDrawable( R.drawable.progress ) );
			coverSpinner.setVisibility( View.INVISIBLE );
			coverSpinner.setX( gridMargin / 2 );
			coverSpinner.setY( gridMargin / 2 );
			RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT , RelativeLayout.LayoutParams.WRAP_CONTENT );
			spinnerParams.addRule( RelativeLayout.CENTER_IN_PARENT );
			coverSpinner.setLayoutParams( spinnerParams );

			coverView.setLayoutParams( new LinearLayout.LayoutParams( gridItemWidth , gridCellHeight ) );
			coverView.setScaleType( ImageView.ScaleType.CENTER_CROP );
			coverView.setTag( Integer.valueOf( k + 1 ) );
			coverView.setOnClickListener( this );
			// only issue covers get long clicks, which lead to delete mode
			if( app.selectedVendor > 0 ) {
				coverView.setOnLongClickListener( this );
			}

			String coverPath;
			if( app.selectedVendor == 0 ) {
				coverPath = vendors.get( k ).getCoverPath();
			} else {
				coverPath = issues.get( k ).getLocalPath();
			}
			// a cover not yet on disk shows a spinner; DownloadCoverTask rebuilds the grid once
			// all pending covers have arrived
			if( coverPath.length() == 0 ) {
				coverSpinner.setVisibility( View.VISIBLE );
			} else {
				String pathToCover = localizer.localizePath( coverPath + "/smallCover.jpg" );
				if( !new File( pathToCover ).exists() ) {
					coverSpinner.setVisibility( View.VISIBLE );
				} else {
					coverView.setImageURI( Uri.parse( "file://" + pathToCover ) );
				}
			}
			coverLayout.addView( coverView );

			ImageView deleteBadge = new ImageView( this );
			deleteBadge.setImageResource( R.drawable.del );
			// the badge sits a third of the margin above and left of the cover's corner. It is
			// child 1 of the cover layout, which onLongClick, showDeleteConfirm and onClick rely
			// on
			deleteBadge.setX( -gridMargin / 3.0f );
			deleteBadge.setY( -gridMargin / 3.0f );
			deleteBadge.setVisibility( View.INVISIBLE );
			deleteBadge.setTag( Integer.valueOf( k + 1 ) );
			coverLayout.addView( deleteBadge );
			coverLayout.addView( coverSpinner );
			tile.addView( coverLayout );

			ProgressBar progressbar = new ProgressBar( this , null , android.R.attr.progressBarStyleHorizontal );
			progressbar.setProgressDrawable( getResources().getDrawable( R.drawable.horprogressbar ) );
			progressbar.setPadding( gridMargin , 0 , 0 , 0 );
			int progressHeight = smallScreen ? 4 : 8;
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT , progressHeight );
			progressParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			progressbar.setLayoutParams( progressParams );
			progressbar.setVisibility( View.INVISIBLE );
			progressbar.setMax( 100 );
			progressbar.setProgress( 0 );
			progressbar.setTag( Integer.valueOf( -( k + 1 ) ) );
			tile.addView( progressbar );

			LinearLayout captionLayout = new LinearLayout( this );
			captionLayout.setOrientation( LinearLayout.VERTICAL );
			captionLayout.setPadding( gridMargin , 0 , 0 , 0 );

			TextView titleText = new TextView( this );
			titleText.setWidth( gridItemWidth );
			titleText.setEllipsize( TextUtils.TruncateAt.END );
			titleText.setHorizontallyScrolling( false );
			titleText.setSingleLine();
			titleText.setText( app.selectedVendor == 0 ? vendors.get( k ).getName() : issues.get( k ).getName() );
			titleText.setGravity( Gravity.CENTER_HORIZONTAL );
			titleText.setPadding( gridPadding , gridPadding , gridPadding , gridPadding );
			captionLayout.addView( titleText );

			RelativeLayout buttonLayout = new RelativeLayout( this );
			Button actionButton = new Button( this );
			actionButton.setTextColor( accentColor );
			actionButton.setTextColor( getResources().getColorStateList( R.color.text_selector ) );
			actionButton.setTag( Integer.valueOf( -( k + 1 ) ) );
			actionButton.setOnClickListener( this );
			if( app.selectedVendor == 0 ) {
				actionButton.setText( getString( R.string.butVendorSelectWord ) );
			} else {
				Issue entry = issues.get( k );
				String label = getStatusLabel( entry.getStatus() , k );
				// a buy status whose label came out as the load word (the issue counts as bought)
				// is stored as -1, so a click downloads the issue instead of buying it
				if( entry.getStatus() == -2 && label.equals( getString( R.string.butLoadWord ) ) ) {
					entry.setStatus( -1 );
				}
				actionButton.setText( label );
			}
			actionButton.setPadding( gridPadding * 5 / 4 , gridPadding * 4 / 5 , gridPadding * 5 / 4 , gridPadding * 4 / 5 );
			actionButton.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT ) );
			buttonLayout.setGravity( Gravity.CENTER );
			actionButton.setBackgroundResource( R.drawable.button_background );
			actionButton.setGravity( Gravity.CENTER_HORIZONTAL );
			actionButton.setVisibility( View.VISIBLE );
			buttonLayout.addView( actionButton );

			// the unpack button starts hidden; the frame loop swaps it in for the action button
			// when download progress passes 80
			Button unpackButton = new Button( this );
			unpackButton.setTextColor( accentColor );
			unpackButton.setTag( Integer.valueOf( -( k + 1 ) ) );
			unpackButton.setText( getString( R.string.butUnpackWord ) );
			unpackButton.setPadding( gridPadding * 5 / 4 , gridPadding * 4 / 5 , gridPadding * 5 / 4 , gridPadding * 4 / 5 );
			unpackButton.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT ) );
			unpackButton.setBackgroundResource( R.drawable.tutton_background );
			unpackButton.setGravity( Gravity.CENTER_HORIZONTAL );
			unpackButton.setVisibility( View.GONE );
			buttonLayout.addView( unpackButton );
			captionLayout.addView( buttonLayout );

			tile.addView( captionLayout );
			issuesGrid.addView( tile );
		}
		gridContainer.addView( issuesGrid );
	}

	/**
	 * launches the subscription purchase flow for product index of the shown vendor, after the
	 * same checks as showSubscriptions. Failures show nothing, and the result arrives in
	 * onActivityResult with request 1002
	 */
	private void buySubscription( int index ) {
		if( vendors.size() >= 1 && subscriptions.size() >= 1 ) {
			int check = checkPurchaseState( "subs" , false );
			if( check >= 0 && ( vendors.size() != 1 || check <= 0 ) && findSubscribedIndex() < 0 ) {
				String productId = subscriptions.get( index ).getProductId();
				if( productId != null && productId.length() != 0 && billingService != null && networkMonitor.isConnected() ) {
					try {
						if( billingService.isBillingSupported( 3 , getPackageName() , "subs" ) == 0 ) {
							Bundle buyResponse = billingService.getBuyIntent( 3 , getPackageName() , productId , "subs" ,
									"sGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ" );
							if( buyResponse.getInt( "RESPONSE_CODE" ) == 0 ) {
								PendingIntent pendingIntent = ( PendingIntent ) buyResponse.getParcelable( "BUY_INTENT" );
								if( pendingIntent != null ) {
									try {
										startIntentSenderForResult( pendingIntent.getIntentSender() , 1002 , new Intent() , 0 , 0 , 0 );
									} catch( IntentSender.SendIntentException e ) {
									}
								}
							}
						}
					} catch( RemoteException e ) {
					}
				}
			}
		}
	}

	/**
	 * replaces any open wait dialog with one that shows a spinner and no button. It closes when
	 * the frame loop sees app.waitDialogPending, or at once in the restore handler when a check
	 * does not go to the UI handler
	 */
	private void showWaitDialog() {
		if( waitDialog != null ) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		waitDialog = new Dialog( this );
		waitDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		waitDialog.setCancelable( true );
		waitDialog.setContentView( R.layout.waitdialog );
		Window window = waitDialog.getWindow();
		if( window != null ) {
			window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		}
		Button btnOk = ( Button ) waitDialog.findViewById( R.id.PositiveButton );
		btnOk.setText( getString( R.string.setsdialogOkWord ) );
		( ( TextView ) waitDialog.findViewById( R.id.textView1 ) ).setText( getString( R.string.waitWord ) );
		TextView messageText = ( TextView ) waitDialog.findViewById( R.id.textView2 );
		messageText.setText( " " );
		messageText.setVisibility( View.GONE );
		waitDialog.findViewById( R.id.View1 ).setVisibility( View.INVISIBLE );
		( ( ProgressBar ) waitDialog.findViewById( R.id.progressBar1 ) )
				.setIndeterminateDrawable( getResources().getDrawable( R.drawable.progress ) );
		btnOk.setVisibility( View.GONE );
		btnOk.setOnClickListener( view -> {
			waitDialog.dismiss();
			waitDialog = null;
		} );
		waitDialog.show();
	}

	/**
	 * marks the first task of the shown vendor's issue iIndex as cancelled (state -1); the frame
	 * loop then resets that tile, and an exception while reading the list stops the search
	 */
	private void cancelDownload( int iIndex ) {
		for( int i = 0 ; i < app.downloads.tasks.size() ; i++ ) {
			try {
				if( app.downloads.tasks.get( i ).vendorIndex == app.selectedVendor - 1 && app.downloads.tasks.get( i ).issueIndex == iIndex ) {
					app.downloads.tasks.get( i ).state = -1;
					return;
				}
			} catch( Exception e ) {
				break;
			}
		}
	}

	// returns the saved page (>= 1), -1 to download, -2 to buy or -3 while downloading
	private int getIssueProgress( int iIndex ) {
		// returns 0 for an index out of range, or while issueDirs and issues differ in size
		int result = 0;
		if( iIndex >= 0 && iIndex < issues.size() && issueDirs.size() == issues.size() ) {
			Issue issue = issues.get( iIndex );
			// with no link file, the current version has no storage yet. Older version folders are
			// checked as in findExistingIssueDir, and the first saved page found is returned;
			// broken folders are deleted
			if( !new File( issue.getLinkPath() ).exists() ) {
				String localPath = issue.getLocalPath();
				String productId = issue.getProductId();
				String issueFolder = localPath.substring( 0 , localPath.length() - issue.getVersion().length() - 1 );
				for( File versionDir : new File( issueFolder ).listFiles() ) {
					if( versionDir.isDirectory() && !versionDir.getName().equals( issue.getVersion() ) ) {
						String sourcePath = versionDir.getAbsolutePath();
						markIssueDeleted( sourcePath );
						int issueNumber = FileUtils.readInt( new File( sourcePath + "/issue.lnk" ) );
						String destinationPath = "";
						if( issueNumber == 0 ) {
							destinationPath = sourcePath;
						} else if( issueNumber != -1 ) {
							destinationPath = issueStorage.getExternalFilesDir() + "/" + issueNumber;
						}
						if( destinationPath.length() == 0 ) {
							FileUtils.delete( new File( sourcePath ) );
						} else {
							File posFile = new File( destinationPath + "/pos.txt" );
							// a missing pos.txt deletes the folders; the Scanner below then fails
							// and the loop moves on to the next folder
							if( !posFile.exists() ) {
								FileUtils.delete( new File( sourcePath ) );
								if( !destinationPath.equals( sourcePath ) ) {
									FileUtils.delete( new File( destinationPath ) );
								}
							}
							Scanner inputFile;
							try {
								inputFile = new Scanner( posFile );
							} catch( Exception e ) {
								FileUtils.delete( new File( sourcePath ) );
								if( !destinationPath.equals( sourcePath ) ) {
									FileUtils.delete( new File( destinationPath ) );
								}
								continue;
							}
							if( inputFile.hasNextLine() ) {
								String posText = inputFile.nextLine().trim();
								try {
									result = Integer.parseInt( posText );
									inputFile.close();
									return result;
								} catch( Exception e ) {
									inputFile.close();
									FileUtils.delete( new File( sourcePath ) );
									if( !destinationPath.equals( sourcePath ) ) {
										FileUtils.delete( new File( destinationPath ) );
									}
								}
							} else {
								inputFile.close();
								FileUtils.delete( new File( sourcePath ) );
								if( !destinationPath.equals( sourcePath ) ) {
									FileUtils.delete( new File( destinationPath ) );
								}
							}
						}
					}
				}
				// with no older copy, free issues (no product id) and bought ones can be
				// downloaded (-1), and the rest must be bought (-2)
				if( productId != null ) {
					if( isIssuePurchased( iIndex ) ) {
						result = -1;
					} else {
						result = -2;
					}
				} else {
					result = -1;
				}
			} else {
				// this also refreshes issueDirs[iIndex] from the link: 0 means the issue's own
				// folder, and a negative number clears the entry and gives -1
				int issueNumber = FileUtils.readInt( new File( issue.getLinkPath() ) );
				if( issueNumber == 0 ) {
					issueDirs.set( iIndex , issue.getLocalPath() );
				} else {
					if( issueNumber <= 0 ) {
						issueDirs.set( iIndex , "" );
						return -1;
					}
					issueDirs.set( iIndex , issueStorage.getExternalFilesDir() + "/" + issueNumber );
				}
				File posFile = new File( issueDirs.get( iIndex ) + "/pos.txt" );
				// no saved page means the content is not ready. A task keyed by local path and
				// slot gives -3, or -1 if it was cancelled; no task gives -1. result doubles as
				// the loop index here
				if( !posFile.exists() ) {
					if( app.downloads.tasks.size() > 0 ) {
						for( ; result < app.downloads.tasks.size() ; result++ ) {
							try {
								if( app.downloads.tasks.get( result ).key.equals( issue.getLocalPath() + "/" + issueNumber ) ) {
									if( app.downloads.tasks.get( result ).state == -1 ) {
										return -1;
									}
									return -3;
								}
							} catch( Exception e ) {
							}
						}
					}
					result = -1;
				} else {
					// a pos.txt that cannot be read still counts as downloaded, on page 1
					result = FileUtils.readInt( posFile );
					if( result == -1 ) {
						result = 1;
					}
				}
			}
		}
		return result;
	}

	/**
	 * returns the load word for bought issues, otherwise the stored price from either key form,
	 * and otherwise the buy word. The length check skips an empty product id
	 */
	private String getBuyLabel( int iIndex ) {
		String r;
		if( isIssuePurchased( iIndex ) ) {
			r = getString( R.string.butLoadWord );
		} else {
			String itemId = issues.get( iIndex ).getProductId();
			String keyI = "I" + itemId;
			String keyi = "i" + itemId;
			if( keyI.length() > 1 ) {
				if( purchasePrefs.contains( keyI ) ) {
					r = purchasePrefs.getString( keyI , "" );
					if( r.length() > 0 ) return r;
				} else if( purchasePrefs.contains( keyi ) ) {
					r = purchasePrefs.getString( keyi , "" );
					if( r.length() > 0 ) return r;
				}
			}
			r = getString( R.string.butBuyWord );
		}
		return r;
	}

	/**
	 * an issue without a product id is free and counts as bought. So does any issue while the
	 * shown vendor has an active subscription, and any issue whose id is in app.purchasedInapp
	 */
	private boolean isIssuePurchased( int iIndex ) {
		String itemId = issues.get( iIndex ).getProductId();
		if( itemId == null ) return true;
		if( findSubscribedIndex() >= 0 ) return true;
		for( String s : app.purchasedInapp ) {
			if( itemId.equals( s ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * fills and shows the info panel for issue iIndex unless an issue is already open or the panel
	 * is visible. When the preview is ready it shows preview pages, description and dots;
	 * otherwise it shows spinners and leaves the filling to the frame loop. The action button gets
	 * tag -(iIndex+1), so its click takes the same path as the tile's button, and app.openedIssue
	 * becomes iIndex+1
	 */
	private void openIssueInfo( int iIndex ) {
		if( app.openedIssue == 0 && infoPanel.getVisibility() == View.INVISIBLE ) {
			infoAutoScrollStart = 0L;
			Issue issueItem = issues.get( iIndex );

			previewFile = new File( issueItem.getInfoPath() );
			issueZipFile = new File( issueItem.getArchivePath() );

			// the preview is taken as ready only when the info file exists and the archive does
			// not
			if( previewFile.exists() && !issueZipFile.exists() ) {
				infoPreviewSpinner.setVisibility( View.INVISIBLE );
				infoDescriptionSpinner.setVisibility( View.INVISIBLE );
			} else {
				// the preview is still on its way; the frame loop fills it in later
				infoPreviewSpinner.setVisibility( View.VISIBLE );
				infoDescriptionSpinner.setVisibility( View.VISIBLE );
				infoContext = this;
				selectedIssueIndex = iIndex;
				infoAutoScrollStart = System.currentTimeMillis();
			}
			infoVendorText.setText( vendors.get( app.selectedVendor - 1 ).getName() );
			infoIssueText.setText( issueItem.getName() );

			downloadProgressBar.setVisibility( View.INVISIBLE );
			infoCancelActionButton.setVisibility( View.GONE );
			infoActionButton.setVisibility( View.VISIBLE );

			// only the first task for this issue is used. The shown value is task.progress minus
			// 1, clamped to 0..100; for example, 82 shows 81 and, being over 80, swaps the action
			// button for the cancel button
			for( int k = 0 ; k < app.downloads.tasks.size() ; k++ ) {
				try {
					DownloadTask task = app.downloads.tasks.get( k );
					if( task.vendorIndex != app.selectedVendor - 1 || task.issueIndex != iIndex ) continue;

					int progress = task.progress - 1;
					if( progress > 100 ) progress = 100;
					if( progress < 0 ) progress = 0;
					downloadProgressBar.setProgress( progress );
					downloadProgressBar.setVisibility( View.VISIBLE );
					issueItem.setStatus( -3 );
					if( progress > 80 ) {
						infoActionButton.setVisibility( View.GONE );
						infoCancelActionButton.setVisibility( View.VISIBLE );
					}
				} catch( Exception x ) {
				}
				break;
			}

			int status = issueItem.getStatus();
			String label = getStatusLabel( status , iIndex );
			if( status == -2 && label.equals( getString( R.string.butLoadWord ) ) ) {
				issueItem.setStatus( -1 );
			}
			infoActionButton.setText( label );
			infoActionButton.setTag( Integer.valueOf( -( iIndex + 1 ) ) );

			if( previewFile.exists() && !issueZipFile.exists() ) {
				String assetsUrl = localizer.localizePath( issueItem.getLocalPath() + "/info/preview" );
				infoAdapter = new PreviewPagerAdapter( assetsUrl );
				infoViewPager.setAdapter( infoAdapter );
				assetsUrl = localizer.localizePath( issueItem.getLocalPath() + "/info/description.html" );
				infoDetailsWebView.loadUrl( "file://" + assetsUrl );
				infoViewPager.setOnPageChangeListener( this );
			} else {
				infoViewPager.setAdapter( new EmptyPagerAdapter() );
				infoViewPager.setOnPageChangeListener( this );
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
					infoDetailsWebView.clearView();
				} else {
					infoDetailsWebView.loadUrl( "about:blank" );
				}
			}

			infoPagerContainer.requestLayout();
			infoWebContainer.requestLayout();

			infoDotsLayout.removeAllViews();
			infoPageIndex = 0;
			infoPageCount = 0;
			if( previewFile.exists() && !issueZipFile.exists() ) {
				infoPageCount = infoAdapter.pageCount();
			}
			// dots are squares of 15/14 gridPadding; with no pages, a single empty image keeps the
			// row's height
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( gridPadding * 15 / 14 , gridPadding * 15 / 14 );
			if( infoPageCount == 0 ) {
				ImageView imageView = new ImageView( this );
				imageView.setLayoutParams( lp );
				infoDotsLayout.addView( imageView );
			} else {
				for( int j = 0 ; j < infoPageCount ; j++ ) {
					ImageView imageView = new ImageView( this );
					imageView.setLayoutParams( lp );
					if( j == 0 ) {
						imageView.setImageResource( R.drawable.button_fill );
					} else {
						imageView.setImageResource( R.drawable.button_gray );
					}
					infoDotsLayout.addView( imageView );
					if( j < infoPageCount - 1 ) {
						ImageView spacer = new ImageView( this );
						spacer.setLayoutParams( lp );
						infoDotsLayout.addView( spacer );
					}
				}
			}
			infoDotsLayout.requestLayout();

			app.openedIssue = iIndex + 1;
			infoPanel.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * maps a positive error code to its text; a code outside 73..103 gives an empty string, which
	 * makes showErrorDialog list the numbers instead
	 */
	private String getErrorMessage( int r ) {
		String m = "";
		switch( r ) {
		case 73: m = getString( R.string.e73Word ); break;
		case 74: m = getString( R.string.e74Word ); break;
		case 75: m = getString( R.string.e75Word ); break;
		case 76: m = getString( R.string.e76Word ); break;
		case 77: m = getString( R.string.e77Word ); break;
		case 78: m = getString( R.string.e78Word ); break;
		case 79: m = getString( R.string.e79Word ); break;
		case 80: m = getString( R.string.e80Word ); break;
		case 81: m = getString( R.string.e81Word ); break;
		case 82: m = getString( R.string.e82Word ); break;
		case 83: m = getString( R.string.e83Word ); break;
		case 84: m = getString( R.string.e84Word ); break;
		case 85: m = getString( R.string.e85Word ); break;
		case 86: m = getString( R.string.e86Word ); break;
		case 87: m = getString( R.string.e87Word ); break;
		case 88: m = getString( R.string.e88Word ); break;
		case 89: m = getString( R.string.e89Word ); break;
		case 90: m = getString( R.string.e90Word ); break;
		case 91: m = getString( R.string.e91Word ); break;
		case 92: m = getString( R.string.e92Word ); break;
		case 93: m = getString( R.string.e93Word ); break;
		case 94: m = getString( R.string.e94Word ); break;
		case 95: m = getString( R.string.e95Word ); break;
		case 96: m = getString( R.string.e96Word ); break;
		case 97: m = getString( R.string.e97Word ); break;
		case 98: m = getString( R.string.e98Word ); break;
		case 99: m = getString( R.string.e99Word ); break;
		case 100: m = getString( R.string.e100Word ); break;
		case 101: m = getString( R.string.e101Word ); break;
		case 102: m = getString( R.string.e102Word ); break;
		case 103: m = getString( R.string.e103Word ); break;
		default: break;
		}
		return m;
	}

	/**
	 * measures a string with a default TextView's paint. right is replaced by the advance width
	 * rounded up, so width() includes spacing the glyph bounds leave out, while height() stays the
	 * glyph height
	 */
	Rect measureText( String str ) {
		TextView txt = new TextView( this );
		Rect bounds = new Rect();
		txt.getPaint().getTextBounds( str , 0 , str.length() , bounds );
		bounds.right = ( int ) Math.ceil( txt.getPaint().measureText( str ) );
		return bounds;
	}

	/**
	 * moves the filled dot to the selected page. It is skipped while infoAutoScrollStart is set,
	 * because the dots row then holds a single blank image
	 */
	@Override
	public void onPageSelected( int position ) {
		if( infoAutoScrollStart == 0L ) {
			( ( ImageView ) infoDotsLayout.getChildAt( infoPageIndex * 2 ) ).setImageResource( R.drawable.button_gray );
			( ( ImageView ) infoDotsLayout.getChildAt( position * 2 ) ).setImageResource( R.drawable.button_fill );
			infoPageIndex = position;
		}
	}

	@Override
	public void onPageScrolled( int position , float positionOffset , int positionOffsetPixels ) {
	}

	@Override
	public void onPageScrollStateChanged( int state ) {
	}

	/**
	 * handles three results. The search screen (request 4356, result 2234) selects the found
	 * vendor and opens the found issue's info panel; request 1001 records a bought issue; request
	 * 1002 records a bought subscription. Each branch that changes state reloads the lists and
	 * rebuilds the grid
	 */
	@Override
	protected void onActivityResult( int requestCode , int resultCode , Intent data ) {
		// i is shared by the search branch, where it is the issue position, and the subscription
		// branch, where it indexes app.subscriptionIds
		int i = 0;
		if( requestCode == 4356 && resultCode == 2234 ) {
			updateTabColors();
			loadVendorList( false );
			if( vendors.size() == 1 ) {
				app.selectedVendor = 1;
			}
			if( app.selectedVendor <= 0 ) {
				// the vendor is matched by its path; an unknown path returns and leaves the screen
				// as it is
				String vendorPath = data.getStringExtra( "ru.valvirel.umkiosk.VendorPath" );
				Iterator< VendorItem > iterator = vendors.iterator();
				int vendorIndex = 0;
				while( iterator.hasNext() && !iterator.next().getPath().equals( vendorPath ) ) {
					vendorIndex++;
				}
				if( vendorIndex >= vendors.size() ) {
					return;
				}
				app.selectedVendor = vendorIndex + 1;
			}
			loadIssues( app.selectedVendor - 1 , false );
			gridContainer.removeView( issuesGrid );
			issuesGrid = null;
			buildIssueGrid();
			String issuePath = data.getStringExtra( "ru.valvirel.umkiosk.IssuePath" );
			for( Issue issue : issues ) {
				if( issue.getPath().equals( issuePath ) ) {
					openIssueInfo( i );
					return;
				}
				i++;
			}
			return;
		}
		if( requestCode == 1001 ) {
			if( data != null ) {
				String purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );
				if( purchaseData != null && resultCode == RESULT_OK ) {
					try {
						String pid = new JSONObject( purchaseData ).getString( "productId" );
						if( pid != null && pid.length() != 0 ) {
							String id = "I" + pid;
							String purchasedId = "i" + pid;
							SharedPreferences.Editor settingsEdit = null;
							if( !purchasePrefs.contains( purchasedId ) ) {
								settingsEdit = purchasePrefs.edit();
								if( purchasePrefs.contains( id ) ) {
									settingsEdit.putString( purchasedId , purchasePrefs.getString( id , "" ) );
									settingsEdit.remove( id );
								} else {
									settingsEdit.putString( purchasedId , "" );
								}
							} else if( purchasePrefs.contains( id ) ) {
								settingsEdit = purchasePrefs.edit();
								settingsEdit.remove( id );
							}
							if( settingsEdit != null ) {
								settingsEdit.apply();
							}
							// an id that is already known means nothing changed, so the method
							// returns without reloading
							for( String po : app.purchasedInapp ) {
								if( po.equals( pid ) ) return;
							}
							app.purchasedInapp.add( pid );
							loadVendorList( false );
							if( vendors.size() == 1 ) {
								app.selectedVendor = 1;
							}
							if( app.selectedVendor > 0 ) {
								loadIssues( app.selectedVendor - 1 , false );
							}
							gridContainer.removeView( issuesGrid );
							issuesGrid = null;
							buildIssueGrid();
						}
					} catch( JSONException e ) {
						e.printStackTrace();
					}
				}
			}
		} else if( requestCode == 1002 && data != null ) {
			String purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );
			if( purchaseData != null && resultCode == RESULT_OK ) {
				try {
					JSONObject inData = new JSONObject( purchaseData );
					String pid = inData.getString( "productId" );
					if( pid != null && pid.length() != 0 ) {
						String purToken = inData.getString( "purchaseToken" );
						String purchaseTime = inData.getString( "purchaseTime" );
						long timeStampMs;
						if( purchaseTime != null && purchaseTime.length() != 0 ) {
							try {
								timeStampMs = Long.parseLong( purchaseTime );
							} catch( Exception e ) {
								timeStampMs = 0L;
							}
						} else {
							timeStampMs = 0L;
						}
						long exp;
						// same periods as in checkPurchaseState. Example: a 1month id bought at
						// time t expires at t + 2678400000, 31 days later; a time that cannot be
						// parsed counts as 0, so the expiry is just the period
						if( pid.contains( "1week" ) ) {
							exp = 604800000L + timeStampMs;
						} else if( pid.contains( "1month" ) ) {
							exp = 2678400000L + timeStampMs;
						} else if( pid.contains( "3month" ) ) {
							exp = 7948800000L + timeStampMs;
						} else if( pid.contains( "6month" ) ) {
							exp = 15811200000L + timeStampMs;
						} else if( pid.contains( "1year" ) ) {
							exp = 31622400000L + timeStampMs;
						} else {
							exp = 0L;
						}
						// updates the expiry of a known id or appends a new pair, which keeps the
						// two lists aligned
						for( ; i < app.subscriptionIds.size() ; i++ ) {
							if( app.subscriptionIds.get( i ).equals( pid ) ) {
								app.subscriptionExpiry.set( i , exp );
								break;
							}
						}
						if( i == app.subscriptionIds.size() ) {
							app.subscriptionIds.add( pid );
							app.subscriptionExpiry.add( Long.valueOf( exp ) );
						}
						String subsValue = exp + "&@$#%" + purToken;
						SharedPreferences.Editor settingsEdit;
						if( subscriptionPrefs.contains( pid ) ) {
							if( !subscriptionPrefs.getString( pid , "" ).equals( subsValue ) ) {
								settingsEdit = subscriptionPrefs.edit();
								settingsEdit.putString( pid , subsValue );
							} else {
								settingsEdit = null;
							}
						} else {
							settingsEdit = subscriptionPrefs.edit();
							settingsEdit.putString( pid , subsValue );
						}
						if( settingsEdit != null ) {
							settingsEdit.apply();
							settingsEdit = null;
						}
						String id = "S" + pid;
						String purchasedId = "s" + pid;
						if( !purchasePrefs.contains( purchasedId ) ) {
							settingsEdit = purchasePrefs.edit();
							if( purchasePrefs.contains( id ) ) {
								settingsEdit.putString( purchasedId , purchasePrefs.getString( id , "" ) );
								settingsEdit.remove( id );
							} else {
								settingsEdit.putString( purchasedId , "" );
							}
						} else if( purchasePrefs.contains( id ) ) {
							settingsEdit = purchasePrefs.edit();
							settingsEdit.remove( id );
						}
						if( settingsEdit != null ) {
							settingsEdit.apply();
						}
						loadVendorList( false );
						if( vendors.size() == 1 ) {
							app.selectedVendor = 1;
						}
						if( app.selectedVendor > 0 ) {
							loadIssues( app.selectedVendor - 1 , false );
						}
						gridContainer.removeView( issuesGrid );
						issuesGrid = null;
						buildIssueGrid();
					}
				} catch( JSONException e ) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * closes the topmost layer in this order: menu, info panel, subscriptions panel, then the
	 * issue grid back to the vendor list when there are at least two vendors. With nothing left to
	 * close it exits. Presses are ignored while any menu animation runs
	 */
	@Override
	public void onBackPressed() {
		if( !menuAnimating && !cornerAnimating && !shadeAnimating ) {
			if( menuVisible ) {
				menuPanel.setVisibility( View.INVISIBLE );
				menuCorner.setVisibility( View.INVISIBLE );
				shadeView.setVisibility( View.INVISIBLE );
				menuVisible = false;
				return;
			}
			if( app.openedIssue != 0 && infoPanel.getVisibility() == View.VISIBLE ) {
				infoPanel.setVisibility( View.INVISIBLE );
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
					infoDetailsWebView.clearView();
				} else {
					infoDetailsWebView.loadUrl( "about:blank" );
				}
				infoViewPager.setAdapter( new EmptyPagerAdapter() );
				app.openedIssue = 0;
				infoAutoScrollStart = 0L;
				return;
			}
			if( app.subsPanelOpen && subsPanel.getVisibility() == View.VISIBLE ) {
				subsPanel.setVisibility( View.INVISIBLE );
				app.subsPanelOpen = false;
			} else if( app.selectedVendor != 0 && vendors.size() >= 2 ) {
				gridContainer.removeView( issuesGrid );
				issuesGrid = null;
				app.selectedVendor = 0;
				buildIssueGrid();
			} else {
				appLifecycle.exit();
				finish();
			}
		}
	}

	/**
	 * routes clicks by view identity for menu rows, tabs and search, and by tag for everything
	 * else: 0 closes the open layer, negative tags are action buttons or subscription lines, and
	 * positive tags are covers or badges
	 */
	@Override
	public void onClick( View view ) {
		if( view != subsStatusText && view != restoreText && view != policyText && view != emailText && view != versionText ) {
			if( view != inappTabText && view != subsTabText ) {
				if( view == searchImage ) {
					if( app.selectedVendor <= 0 ) {
						// search results come back through onActivityResult with request 4356
						startActivityForResult( SearchActivity.createIntent( this , null ) , 4356 );
					} else {
						int vendorIndex = app.selectedVendor - 1;
						if( vendorIndex < vendors.size() ) {
							startActivityForResult( SearchActivity.createIntent( this , vendors.get( vendorIndex ).getPath() ) , 4356 );
						}
					}
				} else {
					int pos = ( Integer ) view.getTag();
					if( pos == 0 ) {
						// close buttons: info panel, subscriptions panel or back to the vendor list
						if( !menuAnimating && !cornerAnimating && !shadeAnimating ) {
							if( menuVisible ) hideMenu();
							if( app.openedIssue != 0 ) {
								if( infoPanel.getVisibility() == View.VISIBLE ) {
									if( app.selectedVendor > 0 ) {
										loadIssues( app.selectedVendor - 1 , false );
									}
									gridContainer.removeView( issuesGrid );
									issuesGrid = null;
									if( vendors.size() == 1 ) app.selectedVendor = 1;
									buildIssueGrid();
									// the panel stays on screen here; the frame loop's next pass
									// hides it because it sees reloadInfoRequested with
									// openedIssue 0
									reloadInfoRequested = true;
									if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
										infoDetailsWebView.clearView();
									} else {
										infoDetailsWebView.loadUrl( "about:blank" );
									}
									infoViewPager.setAdapter( new EmptyPagerAdapter() );
									app.openedIssue = 0;
									infoAutoScrollStart = 0L;
								}
							} else if( app.subsPanelOpen ) {
								if( subsPanel.getVisibility() == View.VISIBLE ) {
									subsPanel.setVisibility( View.INVISIBLE );
									app.subsPanelOpen = false;
									if( app.selectedVendor > 0 ) {
										loadIssues( app.selectedVendor - 1 , false );
									}
									gridContainer.removeView( issuesGrid );
									issuesGrid = null;
									if( vendors.size() == 1 ) app.selectedVendor = 1;
									buildIssueGrid();
								}
							} else {
								gridContainer.removeView( issuesGrid );
								issuesGrid = null;
								app.selectedVendor = 0;
								if( vendors.size() == 1 ) app.selectedVendor = 1;
								buildIssueGrid();
							}
						}
					} else if( ( app.openedIssue == 0 || infoPanel.getVisibility() != View.VISIBLE || pos <= 0 )
							&& ( !app.subsPanelOpen || subsPanel.getVisibility() != View.VISIBLE || pos <= 0 ) ) {
						// while a panel is open, the condition above lets only non-positive tags
						// through, so covers behind it do nothing. On the open subscriptions
						// panel, a negative tag is line k = -pos - 1, which is highlighted and
						// bought
						if( app.subsPanelOpen && subsPanel.getVisibility() == View.VISIBLE && pos < 0 ) {
							int k = -pos - 1;
							( ( LinearLayout ) subsItemsLayout.getChildAt( k ) ).setBackgroundColor( Color.LTGRAY );
							buySubscription( k );
							subsPanel.setVisibility( View.INVISIBLE );
							app.subsPanelOpen = false;
						} else if( app.selectedVendor == 0 ) {
							// on the vendor level both the cover (k+1) and the button (-(k+1))
							// select vendor k, and selectedVendor stores it 1-based
							if( pos < 0 ) {
								pos = -pos;
							}
							pos--;
							loadIssues( pos , false );
							gridContainer.removeView( issuesGrid );
							issuesGrid = null;
							app.selectedVendor = pos + 1;
							buildIssueGrid();
						} else if( pos < 0 ) {
							// an issue button acts on the status: a saved page opens or offers to
							// update the issue, -1 downloads, -2 buys and -3 cancels
							final int i = -pos - 1;
							int progress = getIssueProgress( i );
							Issue entry = issues.get( i );
							if( progress >= 1 ) {
								final String source = findExistingIssueDir( i );
								// no usable copy is left, so the button falls back to load
								if( source.length() == 0 ) {
									entry.setStatus( -1 );
									( ( Button ) view ).setText( getString( R.string.butLoadWord ) );
								} else if( issueDirs.get( i ).length() == 0 ) {
									// an older version is stored: offer to load the new one or read the old one
									final Dialog dialog = new Dialog( this );
									dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
									dialog.setCancelable( true );
									dialog.setContentView( R.layout.extlinkdialog );
									Window window = dialog.getWindow();
									if( window != null ) {
										window.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
									}
									final Button btnLoad = ( Button ) dialog.findViewById( R.id.PositiveButton );
									btnLoad.setText( getString( R.string.updialogLoadWord ) );
									Button btnLater = ( Button ) dialog.findViewById( R.id.NegativeButton );
									btnLater.setText( R.string.updialogLaterWord );
									final View buttonDivider = dialog.findViewById( R.id.View2 );
									( ( TextView ) dialog.findViewById( R.id.textView1 ) ).setText( R.string.updialogTitleWord );
									( ( TextView ) dialog.findViewById( R.id.textView2 ) ).setText( R.string.updialogTextWord );
									// loading the new version first cancels the downloads of every
									// older version folder and deletes it with its slot, then
									// queues the download
									btnLoad.setOnClickListener( v -> {
										dialog.dismiss();
										Issue issue = issues.get( i );
										String localPath = issue.getLocalPath();
										String issueFolder = localPath.substring( 0 , localPath.length() - issue.getVersion().length() - 1 );
										for( File versionDir : new File( issueFolder ).listFiles() ) {
											if( versionDir.isDirectory() && !versionDir.getName().equals( issue.getVersion() ) ) {
												String oldPath = versionDir.getAbsolutePath();
												markIssueDeleted( oldPath );
												int issueNumber = FileUtils.readInt( new File( oldPath + "/issue.lnk" ) );
												String destinationPath = "";
												if( issueNumber == 0 ) {
													destinationPath = oldPath;
												} else if( issueNumber != -1 ) {
													destinationPath = issueStorage.getExternalFilesDir() + "/" + issueNumber;
												}
												if( destinationPath.length() > 0 ) {
													FileUtils.delete( new File( destinationPath ) );
												}
												if( oldPath.length() > 0 && !oldPath.equals( destinationPath ) ) {
													FileUtils.delete( new File( oldPath ) );
												}
											}
										}
										downloadIssue( i , app.selectedVendor );
									} );
									btnLater.setOnClickListener( v -> {
										dialog.dismiss();
										// onResume handles the return from the reader once
										// app.currentPageNumber is non-zero, using the vendor and
										// 1-based issue stored here
										app.currentPageNumber = 0;
										app.requestedVendor = app.selectedVendor;
										app.requestedIssue = i + 1;
										app.requestedPage = 0;
										// every other issue reopens on its first page
										File[] files = new File( getExternalFilesDir( null ) , "" ).listFiles();
										for( File storageDir : files ) {
											if( storageDir.isDirectory() ) {
												String dirPath = storageDir.getAbsolutePath();
												if( !dirPath.equals( source ) ) {
													File posFile = new File( dirPath + "/pos.txt" );
													if( posFile.exists() ) {
														FileUtils.writeText( posFile.getAbsolutePath() , "1" );
													}
												}
											}
										}
										startActivity( UMReaderActivity.createIntent( this , source , issues.get( i ) ) );
									} );
									dialog.show();
									btnLoad.post( () -> {
										buttonDivider.getLayoutParams().height = btnLoad.getHeight();
										buttonDivider.requestLayout();
									} );
								} else {
									// the stored copy's issue.plist version is compared with the
									// catalog version; a missing or unreadable plist counts as
									// outdated
									String issueVersion = entry.getVersion();
									if( issueVersion.length() > 0 ) {
										String storedVersion = null;
										try {
											Object version = PlistParser.parse( new File( source + "/issue/issue.plist" ) ).get( "version" );
											if( version != null ) {
												storedVersion = ( String ) version;
											} else {
												storedVersion = null;
											}
										} catch( PlistParseException | IOException e ) {
										}
										if( storedVersion == null || !storedVersion.equals( issueVersion ) ) {
											// the stored copy is outdated: offer to update it
											final Dialog dialog = new Dialog( this );
											dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
											dialog.setCancelable( true );
											dialog.setContentView( R.layout.extlinkdialog );
											if( dialog.getWindow() != null ) {
												dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
											}
											final Button btnLoad = ( Button ) dialog.findViewById( R.id.PositiveButton );
											btnLoad.setText( getString( R.string.updialogLoadWord ) );
											Button btnLater = ( Button ) dialog.findViewById( R.id.NegativeButton );
											btnLater.setText( getString( R.string.updialogLaterWord ) );
											final View buttonDivider = dialog.findViewById( R.id.View2 );
											( ( TextView ) dialog.findViewById( R.id.textView1 ) ).setText( getString( R.string.updialogTitleWord ) );
											( ( TextView ) dialog.findViewById( R.id.textView2 ) ).setText( getString( R.string.updialogTextWord ) );
											btnLoad.setOnClickListener( v -> {
												dialog.dismiss();
												Issue issue = issues.get( i );
												String localPath = issue.getLocalPath();
												String issueFolder = localPath.substring( 0 , localPath.length() - issue.getVersion().length() - 1 );
												for( File versionDir : new File( issueFolder ).listFiles() ) {
													if( versionDir.isDirectory() && !versionDir.getName().equals( issue.getVersion() ) ) {
														String oldPath = versionDir.getAbsolutePath();
														markIssueDeleted( oldPath );
														int issueNumber = FileUtils.readInt( new File( oldPath + "/issue.lnk" ) );
														String destinationPath = "";
														if( issueNumber == 0 ) {
															destinationPath = oldPath;
														} else if( issueNumber != -1 ) {
															destinationPath = issueStorage.getExternalFilesDir() + "/" + issueNumber;
														}
														if( destinationPath.length() > 0 ) {
															FileUtils.delete( new File( destinationPath ) );
														}
														if( oldPath.length() > 0 && !oldPath.equals( destinationPath ) ) {
															FileUtils.delete( new File( oldPath ) );
														}
													}
												}
												// besides the older version folders, the current
												// copy's unpacked content and saved page are removed
												// before the new download
												FileUtils.delete( new File( source + "/issue" ) );
												FileUtils.delete( new File( source + "/pos.txt" ) );
												downloadIssue( i , app.selectedVendor );
											} );
											btnLater.setOnClickListener( v -> {
												dialog.dismiss();
												app.currentPageNumber = 0;
												app.requestedVendor = app.selectedVendor;
												app.requestedIssue = i + 1;
												app.requestedPage = 0;
												File[] files = new File( getExternalFilesDir( null ) , "" ).listFiles();
												for( File storageDir : files ) {
													if( storageDir.isDirectory() ) {
														String dirPath = storageDir.getAbsolutePath();
														if( !dirPath.equals( source ) ) {
															File posFile = new File( dirPath + "/pos.txt" );
															if( posFile.exists() ) {
																FileUtils.writeText( posFile.getAbsolutePath() , "1" );
															}
														}
													}
												}
												startActivity( UMReaderActivity.createIntent( this , source , issues.get( i ) ) );
											} );
											dialog.show();
											btnLoad.post( () -> {
												buttonDivider.getLayoutParams().height = btnLoad.getHeight();
												buttonDivider.requestLayout();
											} );
											return;
										}
									}
									// an up-to-date copy opens in the reader directly
									app.currentPageNumber = 0;
									app.requestedVendor = app.selectedVendor;
									app.requestedIssue = i + 1;
									app.requestedPage = 0;
									for( File storageDir : new File( getExternalFilesDir( null ) , "" ).listFiles() ) {
										if( storageDir.isDirectory() ) {
											String dirPath = storageDir.getAbsolutePath();
											if( !dirPath.equals( source ) ) {
												File posFile = new File( dirPath + "/pos.txt" );
												if( posFile.exists() ) {
													FileUtils.writeText( posFile.getAbsolutePath() , "1" );
												}
											}
										}
									}
									startActivity( UMReaderActivity.createIntent( this , source , issues.get( i ) ) );
								}
							} else if( progress == -1 ) {
								downloadIssue( i , app.selectedVendor );
							} else if( progress == -2 ) {
								if( app.openedIssue != 0 && infoPanel.getVisibility() == View.VISIBLE ) {
									infoPanel.setVisibility( View.INVISIBLE );
									if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
										infoDetailsWebView.clearView();
									} else {
										infoDetailsWebView.loadUrl( "about:blank" );
									}
									infoViewPager.setAdapter( new EmptyPagerAdapter() );
									app.openedIssue = 0;
									infoAutoScrollStart = 0L;
								}
								int r = buyIssue( i );
								// a result of 0 means nothing needed buying, so the issue becomes
								// downloadable; -100 means the purchase screen is open and shows
								// no error
								if( r == 0 || r == -7 ) {
									issues.get( i ).setStatus( -1 );
									( ( Button ) view ).setText( getString( R.string.butLoadWord ) );
								}
								if( r != 0 && r != -100 ) {
									showErrorDialog( r , 0 );
								}
							} else if( progress == -3 ) {
								cancelDownload( i );
							}
						} else if( ( ( ViewGroup ) view.getParent() ).getChildAt( 1 ).getVisibility() == View.VISIBLE
								&& ( ( ViewGroup ) view.getParent() ).indexOfChild( view ) == 1 ) {
							// clicking the visible delete badge (child 1 of its parent) asks for
							// confirmation; any other positive tag opens the info panel
							showDeleteConfirm( view );
						} else {
							openIssueInfo( pos - 1 );
						}
					}
				}
			} else {
				// a tab click first ends delete mode, then switches between the purchases and
				// subscriptions views and reloads the lists and grid
				if( deleteModeActive ) {
					if( selectedTileBadge != null ) {
						( ( ViewGroup ) selectedTileBadge.getParent() ).clearAnimation();
					}
					deleteModeActive = false;
					shadeView.setVisibility( View.INVISIBLE );
					shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
					if( selectedTileBadge != null ) {
						selectedTileBadge.setVisibility( View.INVISIBLE );
					}
				}
				if( !menuAnimating && !cornerAnimating && !shadeAnimating ) {
					if( menuVisible ) hideMenu();
					if( view == inappTabText ) {
						app.showInapp = true;
					} else if( view == subsTabText ) {
						app.showInapp = false;
					}
					updateTabColors();
					loadVendorList( false );
					if( vendors.size() == 1 ) {
						app.selectedVendor = 1;
					}
					if( app.selectedVendor > 0 ) {
						loadIssues( app.selectedVendor - 1 , false );
					}
					gridContainer.removeView( issuesGrid );
					issuesGrid = null;
					buildIssueGrid();
					// in landscape, when the view is within two margins of the top, it scrolls
					// down by the banner container's height
					if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && kioskScrollView.getScrollY() <= gridMargin * 2 ) {
						kioskScrollView.smoothScrollTo( 0 , webContainer.getHeight() );
					}
				}
			}
		} else if( !menuAnimating && !cornerAnimating && !shadeAnimating ) {
			// the menu rows close the menu first; subscription errors that only mean there is
			// nothing to show are not reported
			hideMenu();
			if( view == subsStatusText ) {
				int r = showSubscriptions();
				if( r != 0 && r != -100 && r != -73 && r != -74 && r != -76 && r != -78 ) {
					showErrorDialog( 0 , r );
				}
			} else if( view == restoreText ) {
				// restore runs the in-app check first. A result of -101 means the UI handler took
				// it over, so the subscription check follows. A first check that fails shows its
				// error at once; a second check that does not go to the UI handler stores its
				// result in app.pendingSubsResult for the frame loop to report
				showWaitDialog();
				app.pendingInappResult = 0;
				app.pendingSubsResult = 0;
				app.silentRestore = false;
				int r = checkPurchaseState( "inapp" , true );
				if( r != -101 ) {
					if( waitDialog != null ) waitDialog.dismiss();
					waitDialog = null;
					showErrorDialog( r , 0 );
				} else {
					app.silentRestore = false;
					int r2 = checkPurchaseState( "subs" , true );
					if( r2 != -101 ) {
						if( waitDialog != null ) waitDialog.dismiss();
						waitDialog = null;
						app.pendingSubsResult = r2;
					}
					loadVendorList( false );
					if( vendors.size() == 1 ) app.selectedVendor = 1;
					if( app.selectedVendor > 0 ) {
						loadIssues( app.selectedVendor - 1 , false );
					}
					gridContainer.removeView( issuesGrid );
					issuesGrid = null;
					buildIssueGrid();
				}
			} else if( view == policyText ) {
				startActivity( new Intent( Intent.ACTION_VIEW , Uri.parse( getString( R.string.privacy_policy_link ) ) ) );
			} else if( view == emailText ) {
				// opens a mail composer to the support address, with device, OS level and app
				// version filled into the body
				String recipientAddress = getResources().getString( R.string.supportMail );
				String subject = getResources().getString( R.string.app_name );
				Intent emailIntent = new Intent( Intent.ACTION_SENDTO , Uri.fromParts( "mailto" , recipientAddress , null ) );
				emailIntent.putExtra( Intent.EXTRA_SUBJECT , subject );
				String versionName = "0.0";
				try {
					versionName = getPackageManager().getPackageInfo( getPackageName() , 0 ).versionName;
				} catch( PackageManager.NameNotFoundException e ) {
				}
				emailIntent.putExtra( Intent.EXTRA_TEXT ,
						"Device: " + Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.DEVICE
						+ "\nOS version: Android API " + Build.VERSION.SDK_INT + "\nApp version: " + versionName + "\n\n" );
				startActivity( Intent.createChooser( emailIntent , "Send email..." ) );
			}
		}
	}

	/**
	 * ends delete mode, reads the display size again, resizes the banner to the 760:2048 height
	 * ratio and reloads it, moves the menu corner by the width change, and rebuilds the grid for
	 * the new width. Example: 1080 px wide gives a banner 1080 * 760 / 2048 = 400 px high
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		if( deleteModeActive ) {
			if( selectedTileBadge != null ) {
				( ( ViewGroup ) selectedTileBadge.getParent() ).clearAnimation();
			}
			deleteModeActive = false;
			shadeView.setVisibility( View.INVISIBLE );
			shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
			if( selectedTileBadge != null ) {
				selectedTileBadge.setVisibility( View.INVISIBLE );
			}
		}
		if( webContainer != null && contentWebView != null ) {
			contentWebView.scrollOffset = 0.0f;
		}
		super.onConfigurationChanged( newConfig );
		WindowManager windowManager = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );
		Display display;
		if( windowManager == null ) {
			display = null;
		} else {
			display = windowManager.getDefaultDisplay();
		}
		Point size = new Point();
		if( display != null ) {
			display.getSize( size );
		}
		screenWidth = size.x;
		screenHeight = size.y;
		int previousWidth = app.screenWidthPx;
		app.screenWidthPx = screenWidth;
		if( created && gridContainer != null ) {
			if( webContainer != null ) {
				webContainer.setLayoutParams( new LinearLayout.LayoutParams( screenWidth , screenWidth * 760 / 2048 ) );
				webContainer.requestLayout();
				String bannerImage = app.downloads.getBannerImagePath();
				// on the older web view the banner file is loaded again and the scroll counters
				// reset; otherwise reload() is used. Both paths reset the picture count that hides
				// the cover
				if( oldWebViewFlag != 0 && contentWebView != null ) {
					webPictureCount = 0;
					webPictureTime = 0L;
					if( networkAvailable ) {
						contentWebView.loadUrl( "file://" + app.downloads.getBannerHtmlPath() );
					}
					contentWebView.scrolledTotal = 0.0f;
					contentWebView.scrollOffset = 0.0f;
					contentWebView.pendingScroll = 0.0f;
					if( networkAvailable ) {
						if( coverImage != null ) {
							coverImage.setVisibility( View.VISIBLE );
						}
						if( !new File( bannerImage ).exists() && loadingSpinner != null ) {
							loadingSpinner.setVisibility( View.VISIBLE );
						}
					}
				} else {
					webPictureCount = 0;
					webPictureTime = 0L;
					if( networkAvailable ) {
						if( coverImage != null ) {
							coverImage.setVisibility( View.VISIBLE );
						}
						if( !new File( bannerImage ).exists() && loadingSpinner != null ) {
							loadingSpinner.setVisibility( View.VISIBLE );
						}
						contentWebView.reload();
					}
				}
			}
			// keeps the corner under the menu icon before layout updates the icon position.
			// Example: a width change from 1080 to 1920 moves an icon left of 1000 to 1840
			if( menuCorner != null && menuCorner.getVisibility() == View.VISIBLE && previousWidth != screenWidth ) {
				int menuImageLeft = screenWidth - previousWidth + menuImage.getLeft();
				menuCorner.setTranslationX( menuImageLeft + menuImage.getWidth() / 2 - menuCorner.getWidth() / 2 );
			}
			if( issuesGrid != null ) {
				gridContainer.removeView( issuesGrid );
			}
			issuesGrid = null;
			buildIssueGrid();
		}
	}

	/**
	 * binds the billing service, measures the screen and texts, restores the purchase lists from
	 * preferences, reads the catalog for every vendor, queries prices, wires the views and
	 * listeners, builds the banner area and grid, and starts the frame loop. Order matters here:
	 * buildIssueGrid needs gridContainer, backImage and the menu views, so all are found first
	 */
	@Override
	@SuppressLint( "SetJavaScriptEnabled" )
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// binding is asynchronous, so billingService is set only when onServiceConnected runs; the
		// price queries later in onCreate may still find it null and return early
		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		serviceIntent.setPackage( "com.android.vending" );
		bindService( serviceIntent , billingConnection , Context.BIND_AUTO_CREATE );

		issueStorage = ContentLocations.create( getApplicationContext() );
		readerStore = app.getReaderStore();
		networkMonitor = app.getNetworkMonitor();
		appLifecycle = app.getAppLifecycle();

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		if( app.lockPortrait ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		setContentView( R.layout.kiosk );
		( ( TextView ) findViewById( R.id.kioskTextViewTitle ) ).setText( "" );

		spinAnimation = AnimationUtils.loadAnimation( this , R.anim.rotrot );

		WindowManager windowManager = ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );
		if( windowManager == null ) {
			finish();
			return;
		}
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize( size );
		screenWidth = size.x;
		screenHeight = size.y;
		app.screenWidthPx = screenWidth;
		// smallScreen compares the longer side with 1300 px in either orientation
		if( screenWidth >= screenHeight ) smallScreen = screenWidth < 1300;
		if( screenWidth < screenHeight ) smallScreen = screenHeight < 1300;

		// Android 4.1 and 4.2 get the older web view handling
		if( !Build.VERSION.RELEASE.startsWith( "4.2" ) && !Build.VERSION.RELEASE.startsWith( "4.1" ) ) {
			oldWebViewFlag = 0;
		} else {
			oldWebViewFlag = 1;
		}

		purchasePrefs = app.inappPrefs;
		subscriptionPrefs = app.subsPrefs;

		// restore the purchase lists from the stored preferences
		for( Map.Entry< String , ? > entry : purchasePrefs.getAll().entrySet() ) {
			String prodId = entry.getKey();
			if( prodId != null && prodId.length() >= 2 ) {
				String s1 = prodId.substring( 0 , 1 );
				String s2 = prodId.substring( 1 );
				// a lower-case i key marks a bought issue and s a bought subscription. A
				// subscription's expiry comes from its stored value before the separator, or stays
				// 0. Keys shorter than two characters are skipped
				if( s1.equals( "i" ) ) {
					int i;
					for( i = 0 ; i < app.purchasedInapp.size() && !app.purchasedInapp.get( i ).equals( s2 ) ; i++ ) {
					}
					if( i == app.purchasedInapp.size() ) {
						app.purchasedInapp.add( s2 );
					}
					continue;
				}
				if( s1.equals( "s" ) ) {
					int i;
					for( i = 0 ; i < app.subscriptionIds.size() && !app.subscriptionIds.get( i ).equals( s2 ) ; i++ ) {
					}
					if( i == app.subscriptionIds.size() ) {
						app.subscriptionIds.add( s2 );
						long exp = 0L;
						if( subscriptionPrefs.contains( s2 ) ) {
							String curCheckData = subscriptionPrefs.getString( s2 , "" );
							if( curCheckData.length() > 0 ) {
								int separator = curCheckData.indexOf( "&@$#%" );
								if( separator > 0 ) {
									String expiry = curCheckData.substring( 0 , separator );
									if( expiry.length() != 0 ) {
										try {
											exp = Long.parseLong( expiry );
										} catch( Exception e ) {
										}
									}
								}
							}
						}
						app.subscriptionExpiry.add( Long.valueOf( exp ) );
					}
				}
			}
		}

		// the widest button word drives all grid and button sizes; buttonHeight is the glyph
		// height from the text bounds
		Rect buttonBounds = measureText( getString( R.string.mostwidebuttonWord ) );
		buttonTextWidth = buttonBounds.width();
		buttonHeight = buttonBounds.height();
		gridPadding = buttonHeight / 2;
		// the delete dialog's title is padded to 1.5 times the width of both button words together
		deleteDialogWidth = measureText( getString( R.string.deldialogDeleteWord )
				+ getString( R.string.deldialogCancelWord ) ).width() * 3 / 2;

		new File( issueStorage.getFilesDir() + "/0" ).mkdirs();
		// the cached catalog decides whether the screen starts online; app.downloads gets the same
		// flag
		networkAvailable = issueStorage.getArchiveXmlFile().exists();
		app.downloads.archiveAvailable = networkAvailable;

		loadVendorList( true );
		if( vendors.size() == 1 ) {
			loadIssues( 0 , true );
			if( app.reloadRequired ) {
				loadDownloadedIssues( 1 );
			}
		} else {
			for( int k = 0 ; k < vendors.size() ; k++ ) {
				if( app.selectedVendor - 1 != k ) {
					loadIssues( k , true );
					if( app.reloadRequired ) {
						loadDownloadedIssues( k + 1 );
					}
				}
			}
			// the selected vendor is loaded last so its issues stay in the lists
			if( app.selectedVendor > 0 && vendors.size() > 1 ) {
				loadIssues( app.selectedVendor - 1 , true );
				if( app.reloadRequired ) {
					loadDownloadedIssues( app.selectedVendor );
				}
			}
		}
		app.reloadRequired = false;

		// both price queries run on the calling thread (pauseUI false), and do nothing if billing
		// has not connected yet
		queryPurchases( "inapp" , false );
		queryPurchases( "subs" , false );

		firstSubsMeasure = true;
		subsMeasureDone = true;
		subsPanel = ( RelativeLayout ) findViewById( R.id.subsRelativeLayout );
		subsPanel.setVisibility( View.INVISIBLE );
		subsPanelContent = ( RelativeLayout ) findViewById( R.id.subsRelativeLayout1 );
		subsListContainer = ( LinearLayout ) findViewById( R.id.sublineLinearLayout );
		subsItemsLayout = ( LinearLayout ) findViewById( R.id.subsll );
		app.subsPanelOpen = false;
		( ( ScrollView ) findViewById( R.id.subsScrollView ) ).setOnTouchListener( ( v , event ) -> {
			// releasing a touch anywhere on the list clears the pressed highlight of every line;
			// returning false lets the scroll view still scroll
			switch( event.getAction() ) {
			case MotionEvent.ACTION_UP:
				if( subsItemsLayout != null ) {
					for( int k = 0 ; k < subsItemsLayout.getChildCount() ; k++ ) {
						subsItemsLayout.getChildAt( k ).setBackgroundColor( Color.WHITE );
					}
				}
				break;
			default:
				break;
			}
			return false;
		} );

		infoPanel = ( RelativeLayout ) findViewById( R.id.infoRelativeLayout );
		infoPanel.setVisibility( View.INVISIBLE );
		infoPanelContainer = ( RelativeLayout ) findViewById( R.id.infoRelativeLayout1 );
		infoPreviewSpinner = ( ProgressBar ) findViewById( R.id.progressView );
		infoPreviewSpinner.setIndeterminateDrawable( getResources().getDrawable( R.drawable.progress ) );
		infoPreviewSpinner.setVisibility( View.INVISIBLE );
		infoDescriptionSpinner = ( ProgressBar ) findViewById( R.id.progressView1 );
		infoDescriptionSpinner.setIndeterminateDrawable( getResources().getDrawable( R.drawable.progress ) );
		infoDescriptionSpinner.setVisibility( View.INVISIBLE );
		deleteModeActive = false;
		deleteTouched = false;
		selectedTileBadge = null;

		bottomBar = ( LinearLayout ) findViewById( R.id.bottomll );
		bottomBar.setOnTouchListener( this );
		titleBar = ( RelativeLayout ) findViewById( R.id.titleRelativeLayout );
		titleBar.setOnTouchListener( this );

		menuPanel = ( RelativeLayout ) findViewById( R.id.menuRelativeLayout );
		menuPanel.setVisibility( View.INVISIBLE );
		menuVisible = false;
		menuAnimating = false;
		cornerAnimating = false;
		shadeAnimating = false;

		subsStatusText = ( TextView ) findViewById( R.id.menu0TextView );
		restoreText = ( TextView ) findViewById( R.id.menu1TextView );
		policyText = ( TextView ) findViewById( R.id.menu2TextView );
		subsDivider = findViewById( R.id.menu0View );
		restoreDivider = findViewById( R.id.menu1View );
		emailDivider = findViewById( R.id.menu2View );
		emailText = ( TextView ) findViewById( R.id.menu3TextView );
		versionText = ( TextView ) findViewById( R.id.menu4TextView );

		policyText.setText( getString( R.string.privacy_policy ) );
		restoreText.setText( getString( R.string.restorepurchasesWord ) );
		subsStatusText.setText( getString( R.string.nosubscriptionsWord ) );
		subsStatusText.setTextColor( Color.parseColor( "#808080" ) );
		subsStatusText.setOnClickListener( this );
		restoreText.setOnClickListener( this );
		policyText.setOnClickListener( this );

		String version = getString( R.string.versionWord ) + " ";
		String versionLine;
		try {
			versionLine = version + getPackageManager().getPackageInfo( getPackageName() , 0 ).versionName;
		} catch( PackageManager.NameNotFoundException e ) {
			versionLine = version + "0.0";
		}
		versionText.setText( versionLine );
		emailText.setOnClickListener( this );
		versionText.setOnClickListener( this );

		// presses recolor menu rows and releases restore the accent color; returning false keeps
		// click handling in onClick
		final View.OnTouchListener menuTouchListener = ( v , m ) -> {
			switch( m.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				( ( TextView ) v ).setTextColor( pressedColor );
				break;
			case MotionEvent.ACTION_UP:
				( ( TextView ) v ).setTextColor( accentColor );
				break;
			default:
				break;
			}
			return false;
		};
		subsStatusText.setOnTouchListener( menuTouchListener );
		restoreText.setOnTouchListener( menuTouchListener );
		policyText.setOnTouchListener( menuTouchListener );
		emailText.setOnTouchListener( menuTouchListener );

		final View.OnTouchListener buttonTouchListener = ( v , m ) -> {
			switch( m.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				( ( ImageView ) v ).setColorFilter( pressedColor );
				break;
			case MotionEvent.ACTION_UP:
				( ( ImageView ) v ).setColorFilter( accentColor );
				break;
			default:
				break;
			}
			return false;
		};

		menuImage = ( ImageView ) findViewById( R.id.kioskMenuImage );
		menuImage.setOnTouchListener( buttonTouchListener );
		menuImage.setColorFilter( accentColor );
		searchImage = ( ImageView ) findViewById( R.id.kioskSearchImage );
		searchImage.setOnClickListener( this );
		searchImage.setOnTouchListener( buttonTouchListener );
		searchImage.setColorFilter( accentColor );

		findViewById( R.id.kioskView1 ).bringToFront();
		menuCorner = ( ImageView ) findViewById( R.id.menuCorner );
		menuCorner.bringToFront();
		menuCorner.setVisibility( View.INVISIBLE );
		titleBar.bringToFront();

		downloadProgressBar = ( ProgressBar ) findViewById( R.id.progressBarHorizontal );
		downloadProgressBar.setProgress( 0 );
		downloadProgressBar.setVisibility( View.INVISIBLE );

		infoViewPager = ( ViewPager ) findViewById( R.id.inforlImage );
		infoViewPager.setOffscreenPageLimit( 0 );

		infoDetailsWebView = ( WebView ) findViewById( R.id.infoWebView );
		// long clicks are consumed and haptic feedback is turned off on the description web view
		infoDetailsWebView.setOnLongClickListener( v -> true );
		infoDetailsWebView.setLongClickable( false );
		infoDetailsWebView.setHapticFeedbackEnabled( false );

		infoVendorText = ( TextView ) findViewById( R.id.infoVendor );
		infoIssueText = ( TextView ) findViewById( R.id.infoIssue );
		( ( TextView ) findViewById( R.id.subsTitle ) ).setText( getString( R.string.substitleWord ) );
		( ( TextView ) findViewById( R.id.subsTitleDesc ) ).setText( getString( R.string.substitledescWord ) );

		infoActionButton = ( Button ) findViewById( R.id.infoButton );
		infoActionButton.setTextColor( getResources().getColorStateList( R.color.text_selector ) );
		infoActionButton.setPadding( gridPadding * 5 / 4 , gridPadding * 4 / 5 , gridPadding * 5 / 4 , gridPadding * 4 / 5 );
		infoActionButton.setOnClickListener( this );
		infoCancelActionButton = ( Button ) findViewById( R.id.infoTutton );
		infoCancelActionButton.setPadding( gridPadding * 5 / 4 , gridPadding * 4 / 5 , gridPadding * 5 / 4 , gridPadding * 4 / 5 );
		( ( Button ) findViewById( R.id.infoButtoni ) ).setPadding( gridPadding * 5 / 4 , gridPadding * 4 / 5 , gridPadding * 5 / 4 , gridPadding * 4 / 5 );
		( ( Button ) findViewById( R.id.infoButtonj ) ).setPadding( gridPadding * 5 / 4 , gridPadding * 4 / 5 , gridPadding * 5 / 4 , gridPadding * 4 / 5 );
		ImageView closeInfo = ( ImageView ) findViewById( R.id.infoCloseImage );
		// tag 0 routes both close images to the close branch of onClick
		closeInfo.setTag( Integer.valueOf( 0 ) );
		closeInfo.setOnTouchListener( buttonTouchListener );
		closeInfo.setOnClickListener( this );
		ImageView closeSubs = ( ImageView ) findViewById( R.id.subsCloseImage );
		closeSubs.setTag( Integer.valueOf( 0 ) );
		closeSubs.setOnTouchListener( buttonTouchListener );
		closeSubs.setOnClickListener( this );

		infoDotsLayout = ( LinearLayout ) findViewById( R.id.dotsLayout );
		infoPagerContainer = ( RelativeLayout ) findViewById( R.id.inforlViewPager );
		infoWebContainer = ( LinearLayout ) findViewById( R.id.infollWebView );

		kioskScrollView = ( ScrollView ) findViewById( R.id.ksv );
		kioskScrollView.setVerticalScrollBarEnabled( false );
		shadeView = findViewById( R.id.shadeView );
		shadeView.setVisibility( View.INVISIBLE );
		// handles touches on the shade. In delete mode, a press near the badge opens the confirm
		// dialog and any other touch ends delete mode. With the menu fully shown, a press closes
		// it. Returning true keeps the grid below from getting the touch
		final View.OnTouchListener closeOnTouch = ( v , m ) -> {
			boolean r;
			if( deleteModeActive ) {
				if( selectedTileBadge != null && m.getAction() == MotionEvent.ACTION_DOWN ) {
					int[] badgeLoc = new int[ 2 ];
					selectedTileBadge.getLocationInWindow( badgeLoc );
					int x1 = badgeLoc[ 0 ];
					int x2 = selectedTileBadge.getWidth() + x1;
					// the badge's window position is moved up by the title bar height before
					// comparison. The hit box reaches one and a half margins left of and above the
					// badge and half a margin right of and below it
					int y1 = badgeLoc[ 1 ] - titleBar.getHeight();
					int y2 = selectedTileBadge.getHeight() + y1;
					// a touch near the delete badge asks for confirmation
					if( m.getY() > y1 - gridMargin - gridMargin / 2 && m.getY() < y2 + gridMargin / 2
							&& m.getX() > x1 - gridMargin - gridMargin / 2 && m.getX() < gridMargin / 2 + x2 ) {
						deleteTouched = true;
						showDeleteConfirm( selectedTileBadge );
						return true;
					}
				}
				if( !deleteTouched ) {
					if( selectedTileBadge != null ) {
						( ( ViewGroup ) selectedTileBadge.getParent() ).clearAnimation();
					}
					deleteModeActive = false;
					shadeView.setVisibility( View.INVISIBLE );
					shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
					if( selectedTileBadge != null ) {
						selectedTileBadge.setVisibility( View.INVISIBLE );
					}
				}
				r = true;
			} else if( menuVisible && menuPanel.getVisibility() == View.VISIBLE && m.getAction() == MotionEvent.ACTION_DOWN
					&& !menuAnimating && !cornerAnimating && !shadeAnimating ) {
				hideMenu();
				r = true;
			} else {
				r = false;
			}
			return r;
		};
		shadeView.setOnTouchListener( closeOnTouch );

		inappTabText = ( TextView ) findViewById( R.id.kioskTextView2 );
		subsTabText = ( TextView ) findViewById( R.id.kioskTextView3 );
		inappTabText.setOnClickListener( this );
		subsTabText.setOnClickListener( this );
		updateTabColors();

		// a press outside the info panel's inner container closes it the same way the close image
		// does; the panel consumes every touch while it is open
		final View.OnTouchListener closeInfoOnTouch = ( v , m ) -> {
			boolean r = true;
			if( app.openedIssue != 0 && infoPanel.getVisibility() == View.VISIBLE ) {
				if( m.getAction() == MotionEvent.ACTION_DOWN && ( m.getY() < infoPanelContainer.getTop() || m.getY() > infoPanelContainer.getBottom()
						|| m.getX() < infoPanelContainer.getLeft() || m.getX() > infoPanelContainer.getRight() ) ) {
					if( app.selectedVendor > 0 ) {
						loadIssues( app.selectedVendor - 1 , false );
					}
					gridContainer.removeView( issuesGrid );
					issuesGrid = null;
					if( vendors.size() == 1 ) app.selectedVendor = 1;
					buildIssueGrid();
					reloadInfoRequested = true;
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
						infoDetailsWebView.clearView();
					} else {
						infoDetailsWebView.loadUrl( "about:blank" );
					}
					infoViewPager.setAdapter( new EmptyPagerAdapter() );
					app.openedIssue = 0;
					infoAutoScrollStart = 0L;
				}
			} else {
				r = false;
			}
			return r;
		};
		infoPanel.setOnTouchListener( closeInfoOnTouch );

		// a press outside the subscriptions content closes the panel and reloads the grid; the
		// panel consumes every touch while it is open
		final View.OnTouchListener closeSubsOnTouch = ( v , m ) -> {
			boolean r = true;
			if( app.subsPanelOpen && subsPanel.getVisibility() == View.VISIBLE ) {
				if( m.getAction() == MotionEvent.ACTION_DOWN && ( m.getY() < subsPanelContent.getTop() || m.getY() > subsPanelContent.getBottom()
						|| m.getX() < subsPanelContent.getLeft() || m.getX() > subsPanelContent.getRight() ) ) {
					subsPanel.setVisibility( View.INVISIBLE );
					app.subsPanelOpen = false;
					if( app.selectedVendor > 0 ) {
						loadIssues( app.selectedVendor - 1 , false );
					}
					gridContainer.removeView( issuesGrid );
					issuesGrid = null;
					if( vendors.size() == 1 ) app.selectedVendor = 1;
					buildIssueGrid();
				}
			} else {
				r = false;
			}
			return r;
		};
		subsPanel.setOnTouchListener( closeSubsOnTouch );

		gridContainer = ( LinearLayout ) findViewById( R.id.ksvl );

		backImage = ( ImageView ) findViewById( R.id.kioskBackImage );
		backImage.setTag( Integer.valueOf( 0 ) );
		backImage.setOnTouchListener( buttonTouchListener );
		backImage.setColorFilter( accentColor );
		backImage.setOnClickListener( this );

		// the banner container is screen-wide with a 760:2048 height ratio and becomes the first
		// child of gridContainer
		webContainer = new RelativeLayout( this );
		webContainer.setLayoutParams( new LinearLayout.LayoutParams( screenWidth , screenWidth * 760 / 2048 ) );

		contentWebView = new IssueWebView( this );
		contentWebView.setWebViewClient( new LinkWebViewClient( this ) );
		contentWebView.setOnLongClickListener( v -> true );
		contentWebView.setLongClickable( false );
		contentWebView.setHapticFeedbackEnabled( false );
		// the banner swallows touches only while the menu is open; otherwise touches reach the web
		// view
		contentWebView.setOnTouchListener( ( v , m ) -> menuVisible && menuPanel.getVisibility() == View.VISIBLE );
		contentWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		contentWebView.getSettings().setSupportZoom( false );
		contentWebView.getSettings().setBuiltInZoomControls( false );
		contentWebView.getSettings().setDisplayZoomControls( false );
		contentWebView.getSettings().setJavaScriptEnabled( true );
		contentWebView.setVerticalScrollBarEnabled( false );
		contentWebView.setHorizontalScrollBarEnabled( false );
		contentWebView.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT ) );
		contentWebView.setPictureListener( this );
		webContainer.addView( contentWebView );

		// keep only the newest of the two banner slots
		File bannerZip1 = new File( issueStorage.getFilesDir() + "/1/" + issueStorage.getCommercialAndroidZipName() );
		File bannerZip2 = new File( issueStorage.getFilesDir() + "/2/" + issueStorage.getCommercialAndroidZipName() );
		File bannerZip;
		if( bannerZip1.exists() && bannerZip2.exists() ) {
			if( bannerZip2.lastModified() >= bannerZip1.lastModified() ) {
				bannerZip = bannerZip2;
			} else {
				bannerZip = bannerZip1;
			}
		} else if( bannerZip1.exists() ) {
			bannerZip = bannerZip1;
		} else if( bannerZip2.exists() ) {
			bannerZip = bannerZip2;
		} else {
			bannerZip = null;
		}
		// on a tie, slot 2 wins. With neither zip present, both folders are deleted and slot 0 is
		// recorded
		if( bannerZip == bannerZip1 ) {
			app.downloads.bannerSlot = 1;
			FileUtils.delete( new File( issueStorage.getFilesDir() + "/2" ) );
		} else if( bannerZip == bannerZip2 ) {
			app.downloads.bannerSlot = 2;
			FileUtils.delete( new File( issueStorage.getFilesDir() + "/1" ) );
		} else {
			app.downloads.bannerSlot = 0;
			FileUtils.delete( new File( issueStorage.getFilesDir() + "/2" ) );
			FileUtils.delete( new File( issueStorage.getFilesDir() + "/1" ) );
		}

		webPictureCount = 0;
		webPictureTime = 0L;
		// with no cached catalog, the bundled offline page is shown instead of the banner
		if( networkAvailable ) {
			contentWebView.loadUrl( "file://" + app.downloads.getBannerHtmlPath() );
		} else {
			contentWebView.loadUrl( "file:///android_asset/nointernet.html" );
		}

		// the cover image covers the web view until the page has drawn twice; the spinner shows
		// while the banner image file is missing
		coverImage = new ImageView( this );
		coverImage.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT ) );
		coverImage.setScaleType( ImageView.ScaleType.FIT_XY );
		coverImage.setBackgroundColor( Color.WHITE );
		webContainer.addView( coverImage );
		loadingSpinner = new ProgressBar( this );
		loadingSpinner.setIndeterminateDrawable( getResources().getDrawable( R.drawable.progress ) );
		loadingSpinner.setVisibility( new File( app.downloads.getBannerImagePath() ).exists() ? View.INVISIBLE : View.VISIBLE );
		RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT ,
				RelativeLayout.LayoutParams.WRAP_CONTENT );
		spinnerParams.addRule( RelativeLayout.CENTER_IN_PARENT );
		loadingSpinner.setLayoutParams( spinnerParams );
		webContainer.addView( loadingSpinner );
		if( !networkAvailable ) {
			coverImage.setVisibility( View.INVISIBLE );
			loadingSpinner.setVisibility( View.INVISIBLE );
		}
		gridContainer.addView( webContainer );

		buildIssueGrid();

		// an issue that was open before the activity was recreated reopens its info panel.
		// openedIssue is cleared first, because openIssueInfo does nothing while it is non-zero
		if( app.openedIssue > 0 ) {
			int issueIndex = app.openedIssue - 1;
			app.openedIssue = 0;
			infoAutoScrollStart = 0L;
			if( app.selectedVendor > 0 && issueIndex < issues.size() ) {
				openIssueInfo( issueIndex );
			}
		} else if( app.subsPanelOpen ) {
			// an open subscriptions panel is not restored; only its flag is reset
			app.subsPanelOpen = false;
		}

		// the callback reposts itself every frame until frameLoopRunning is cleared in onDestroy
		if( choreographer == null ) {
			frameLoopRunning = true;
			choreographer = Choreographer.getInstance();
			frameCallback = new Choreographer.FrameCallback() {
				@Override
				public void doFrame( long frameTimeNanos ) {
					if( frameLoopRunning ) {
						frameCounter++;
						// scroll requested by the banner web view is applied to the kiosk scroll
						// view each frame and added to the web view's running total
						if( contentWebView != null && contentWebView.pendingScroll != 0.0f ) {
							kioskScrollView.smoothScrollBy( 0 , ( int ) contentWebView.pendingScroll );
							contentWebView.scrolledTotal += contentWebView.pendingScroll;
							contentWebView.pendingScroll = 0.0f;
						}
						// the remaining work runs on request or every 30 frames
						if( reloadInfoRequested || frameCounter > 30 ) {
							boolean reloadReq = reloadInfoRequested;
							frameCounter = 0;
							reloadInfoRequested = false;
							if( infoAutoScrollStart != 0L ) {
								if( app.openedIssue > 0 ) {
									// while a preview is pending, the files are checked again once
									// 2 s have passed. When the preview is ready, the pager,
									// description and dots are filled as in openIssueInfo;
									// otherwise a new 2 s wait starts
									if( System.currentTimeMillis() - infoAutoScrollStart > 2000L ) {
										if( issueZipFile != null && previewFile != null ) {
											if( previewFile.exists() && !issueZipFile.exists() ) {
												infoAutoScrollStart = 0L;
												infoPreviewSpinner.setVisibility( View.INVISIBLE );
												infoDescriptionSpinner.setVisibility( View.INVISIBLE );
												Issue issueItem = issues.get( selectedIssueIndex );
												infoAdapter = new PreviewPagerAdapter( issueItem.getPreviewPath() );
												infoViewPager.setAdapter( infoAdapter );
												infoDetailsWebView.loadUrl( "file://" + issueItem.getDescriptionPath() );
												infoDotsLayout.removeAllViews();
												infoPageIndex = 0;
												infoPageCount = infoAdapter.pageCount();
												LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( gridPadding * 15 / 14 , gridPadding * 15 / 14 );
												for( int i = 0 ; i < infoPageCount ; i++ ) {
													ImageView imageView = new ImageView( infoContext );
													imageView.setLayoutParams( lp );
													if( i == 0 ) {
														imageView.setImageResource( R.drawable.button_fill );
													} else {
														imageView.setImageResource( R.drawable.button_gray );
													}
													infoDotsLayout.addView( imageView );
													if( i < infoPageCount - 1 ) {
														ImageView spacer = new ImageView( infoContext );
														spacer.setLayoutParams( lp );
														infoDotsLayout.addView( spacer );
													}
												}
												infoDotsLayout.requestLayout();
											} else {
												infoAutoScrollStart = System.currentTimeMillis();
											}
										} else {
											infoAutoScrollStart = 0L;
										}
									}
								} else {
									infoAutoScrollStart = 0L;
								}
							}
							// the cover hides 501 ms after the banner's second picture, or 1001 ms
							// on Android 4.1 and 4.2 (oldWebViewFlag 1)
							if( webPictureTime != 0L && System.currentTimeMillis() - webPictureTime > oldWebViewFlag * 500 + 501 ) {
								webPictureTime = 0L;
								coverImage.setVisibility( View.INVISIBLE );
								loadingSpinner.setVisibility( View.INVISIBLE );
							}

							boolean reloadMenu = false;
							// a newly downloaded catalog replaces the old one: the old xml is
							// deleted and the plist is renamed onto it
							if( app.downloads.archiveReady ) {
								app.downloads.archiveReady = false;
								File tmpFile = issueStorage.getArchivePlistFile();
								if( tmpFile.exists() ) {
									File archiveFile = issueStorage.getArchiveXmlFile();
									if( archiveFile.exists() ) {
										archiveFile.delete();
									}
									if( tmpFile.renameTo( archiveFile ) ) {
										// the first catalog after starting offline clears the
										// offline page and requests a banner starting from slot 0
										if( !networkAvailable ) {
											coverImage.setImageDrawable( null );
											coverImage.setVisibility( View.VISIBLE );
											loadingSpinner.setVisibility( View.VISIBLE );
											if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
												contentWebView.clearView();
											} else {
												contentWebView.loadUrl( "about:blank" );
											}
											if( !app.downloads.bannerRequested ) {
												app.downloads.nextBannerSlot = 0;
												app.downloads.bannerReady = false;
												app.downloads.bannerRequested = true;
											}
										}
										networkAvailable = true;
										app.downloads.archiveAvailable = true;
										loadVendorList( false );
										// a selected vendor past the end of the new list sends the
										// screen back to the vendor level
										if( app.selectedVendor > vendors.size() ) {
											app.selectedVendor = 0;
										}
										if( vendors.size() == 1 ) {
											app.selectedVendor = 1;
										}
										if( app.selectedVendor > 0 ) {
											loadIssues( app.selectedVendor - 1 , false );
										}
										queryPurchases( "inapp" , true );
										queryPurchases( "subs" , true );
										// the first silent check after start sets
										// app.billingChecked once the service was bound (result
										// not -87). Later catalogs recheck subscriptions when the
										// last check is more than 50 s old
										if( !app.billingChecked ) {
											app.silentRestore = true;
											if( checkPurchaseState( "inapp" , true ) != -87 ) {
												app.billingChecked = true;
											}
											app.silentRestore = true;
											checkPurchaseState( "subs" , true );
										} else if( System.currentTimeMillis() - app.lastSubsCheck > 50000L ) {
											app.silentRestore = true;
											checkPurchaseState( "subs" , true );
										}
										if( created && gridContainer != null ) {
											if( issuesGrid != null ) {
												gridContainer.removeView( issuesGrid );
											}
											issuesGrid = null;
											buildIssueGrid();
											reloadMenu = true;
										}
									} else if( !archiveFile.exists() ) {
										networkAvailable = false;
										app.downloads.archiveAvailable = false;
										app.downloads.archiveRequested = true;
									}
								}
							}

							// a new banner: the slot the download prepared becomes current, the
							// cover shows its image, and the page loads with the scroll counters
							// reset
							if( app.downloads.bannerReady ) {
								app.downloads.bannerRequested = false;
								app.downloads.bannerReady = false;
								app.downloads.bannerSlot = app.downloads.nextBannerSlot;
								app.downloads.nextBannerSlot = 0;
								webPictureCount = 0;
								String bannerImage = app.downloads.getBannerImagePath();
								coverImage.setImageURI( Uri.parse( "file://" + bannerImage ) );
								webPictureTime = 0L;
								coverImage.setVisibility( View.VISIBLE );
								if( !new File( bannerImage ).exists() ) {
									loadingSpinner.setVisibility( View.VISIBLE );
								}
								contentWebView.scrolledTotal = 0.0f;
								contentWebView.scrollOffset = 0.0f;
								contentWebView.pendingScroll = 0.0f;
								contentWebView.loadUrl( "file://" + app.downloads.getBannerHtmlPath() );
							}

							if( app.selectedVendor > 0 ) {
								// downloads that finished for the shown vendor
								for( int kj = 0 ; kj < app.downloads.finishedVendors.size() ; kj++ ) {
									// finishedVendors and finishedIssues are parallel 1-based
									// lists. Matching entries are removed and kj steps back so the
									// next entry is not skipped; entries of other vendors stay for
									// later
									int k = app.downloads.finishedIssues.get( kj ).intValue() - 1;
									if( k + 1 > 0 && app.downloads.finishedVendors.get( kj ).intValue() == app.selectedVendor ) {
										app.downloads.finishedIssues.remove( kj );
										app.downloads.finishedVendors.remove( kj );
										kj--;
										// for the issue open in the info panel only the panel's
										// button is refreshed; otherwise the whole grid is rebuilt
										if( app.openedIssue == k + 1 ) {
											downloadProgressBar.setProgress( 0 );
											downloadProgressBar.setVisibility( View.INVISIBLE );
											loadIssues( app.selectedVendor - 1 , false );
											int status = issues.get( k ).getStatus();
											String label = getStatusLabel( status , k );
											if( status == -2 && label.equals( getString( R.string.butLoadWord ) ) ) {
												issues.get( k ).setStatus( -1 );
											}
											infoActionButton.setText( label );
											infoActionButton.setTag( Integer.valueOf( -( k + 1 ) ) );
											infoCancelActionButton.setVisibility( View.GONE );
											infoActionButton.setVisibility( View.VISIBLE );
										} else {
											loadIssues( app.selectedVendor - 1 , false );
											if( created && gridContainer != null ) {
												if( issuesGrid != null ) {
													gridContainer.removeView( issuesGrid );
												}
												issuesGrid = null;
												buildIssueGrid();
												reloadMenu = true;
											}
										}
									}
								}
								infoCancelActionButton.setVisibility( View.GONE );
								infoActionButton.setVisibility( View.VISIBLE );

								// progress of the running downloads
								if( app.showInapp && app.downloads.tasks.size() > 0 ) {
									int k = 0;
									while( k < app.downloads.tasks.size() ) {
										try {
											DownloadTask task = app.downloads.tasks.get( k );
											int progress = task.progress - 1;
											if( progress > 100 ) progress = 100;
											if( progress < 0 ) progress = 0;
											// a task for the open issue updates the panel and ends
											// the scan. Other tasks of the shown vendor update the
											// tile whose tag matches, using the child indices set
											// up in buildIssueGrid
											if( app.openedIssue > 0 && task.vendorIndex == app.selectedVendor - 1 && task.issueIndex == app.openedIssue - 1 ) {
												if( task.state == -1 ) {
													downloadProgressBar.setProgress( 0 );
													downloadProgressBar.setVisibility( View.INVISIBLE );
													issues.get( app.openedIssue - 1 ).setStatus( -2 );
													infoActionButton.setText( getString( R.string.butLoadWord ) );
													break;
												}
												downloadProgressBar.setProgress( progress );
												downloadProgressBar.setVisibility( View.VISIBLE );
												issues.get( app.openedIssue - 1 ).setStatus( -3 );
												infoActionButton.setText( getString( R.string.butCancelWord ) );
												if( progress > 80 ) {
													infoActionButton.setVisibility( View.GONE );
													infoCancelActionButton.setVisibility( View.VISIBLE );
												}
												break;
											}
											if( task.vendorIndex == app.selectedVendor - 1 ) {
												for( int kt = 0 ; kt < issues.size() ; kt++ ) {
													ViewGroup tile = ( ViewGroup ) issuesGrid.getChildAt( kt );
													if( ( ( Integer ) tile.getTag() ).intValue() - 1 == task.issueIndex ) {
														ProgressBar progressBar = ( ProgressBar ) tile.getChildAt( 1 );
														ViewGroup buttons = ( ViewGroup ) ( ( ViewGroup ) tile.getChildAt( 2 ) ).getChildAt( 1 );
														Button actionButton = ( Button ) buttons.getChildAt( 0 );
														Button unpackButton = ( Button ) buttons.getChildAt( 1 );
														// a cancelled task resets its tile to the load label
														// with status -2
														if( task.state == -1 ) {
															progressBar.setProgress( 0 );
															progressBar.setVisibility( View.INVISIBLE );
															issues.get( kt ).setStatus( -2 );
															actionButton.setText( getString( R.string.butLoadWord ) );
															actionButton.setVisibility( View.VISIBLE );
															unpackButton.setVisibility( View.GONE );
														} else {
															progressBar.setProgress( progress );
															progressBar.setVisibility( View.VISIBLE );
															issues.get( kt ).setStatus( -3 );
															actionButton.setText( getString( R.string.butCancelWord ) );
															if( progress > 80 ) {
																unpackButton.setVisibility( View.VISIBLE );
																actionButton.setVisibility( View.GONE );
															} else {
																actionButton.setVisibility( View.VISIBLE );
																unpackButton.setVisibility( View.GONE );
															}
														}
													}
												}
											}
											k++;
										} catch( Exception x ) {
											break;
										}
									}
								}

								// a pending wait dialog closes after the grid is rebuilt, reusing
								// the rebuild done above if there was one
								if( app.waitDialogPending ) {
									if( !reloadMenu ) {
										loadIssues( app.selectedVendor - 1 , false );
										if( created && gridContainer != null ) {
											if( issuesGrid != null ) {
												gridContainer.removeView( issuesGrid );
											}
											issuesGrid = null;
											buildIssueGrid();
										}
									}
									if( waitDialog != null ) {
										waitDialog.dismiss();
										waitDialog = null;
									}
									app.waitDialogPending = false;
								}
							} else if( app.waitDialogPending ) {
								if( waitDialog != null ) {
									waitDialog.dismiss();
									waitDialog = null;
								}
								app.waitDialogPending = false;
							}
							// a close requested from outside onBackPressed hides the info panel
							// here
							if( reloadReq && app.openedIssue == 0 && infoPanel.getVisibility() == View.VISIBLE ) {
								infoPanel.setVisibility( View.INVISIBLE );
							}
							// both restore checks have finished: report errors only
							if( app.pendingInappResult != 0 && app.pendingSubsResult != 0 ) {
								if( app.pendingInappResult > 0 ) {
									app.pendingInappResult = 0;
								}
								if( app.pendingSubsResult > 0 ) {
									app.pendingSubsResult = 0;
								}
								// positive counts are cleared first, so only negative codes reach
								// the dialog, and none do during a silent check
								if( ( app.pendingInappResult < 0 || app.pendingSubsResult < 0 ) && !app.silentRestore ) {
									showErrorDialog( app.pendingInappResult , app.pendingSubsResult );
								}
								app.pendingInappResult = 0;
								app.pendingSubsResult = 0;
							}
						}
						// reposting at the end of each frame keeps the loop running
						choreographer.postFrameCallback( frameCallback );
					}
				}
			};
			choreographer.postFrameCallback( frameCallback );
		}
		created = true;
	}

	/**
	 * stops the frame loop at its next frame and unbinds billing only while the service is
	 * connected
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		frameLoopRunning = false;
		choreographer = null;
		frameCallback = null;
		if( billingService != null ) {
			unbindService( billingConnection );
		}
	}

	/**
	 * enters delete mode on a downloaded issue's cover. Only a positive tag with a hidden badge
	 * and progress above 0 qualifies. The badge shows, the cover layout runs the spin animation,
	 * and a transparent shade catches the next touch
	 */
	@Override
	public boolean onLongClick( View v ) {
		int viewTag = ( Integer ) v.getTag();
		boolean r;
		if( viewTag == 0 ) {
			r = false;
		} else {
			ViewGroup viewParent = ( ViewGroup ) v.getParent();
			if( viewTag > 0 && viewParent.getChildAt( 1 ).getVisibility() == View.INVISIBLE ) {
				viewTag--;
				if( getIssueProgress( viewTag ) <= 0 ) {
					r = false;
				} else {
					ImageView badge = ( ImageView ) viewParent.getChildAt( 1 );
					badge.setVisibility( View.VISIBLE );
					selectedTileBadge = badge;
					( ( ViewGroup ) badge.getParent() ).startAnimation( spinAnimation );
					deleteTouched = false;
					deleteModeActive = true;
					shadeView.setBackgroundColor( Color.parseColor( "#00000000" ) );
					shadeView.setVisibility( View.VISIBLE );
					r = true;
				}
			} else {
				r = false;
			}
		}
		return r;
	}

	@Override
	public void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		setIntent( intent );
	}

	/**
	 * counts the banner web view's pictures: the first triggers a reload, and the second starts
	 * the cover delay the frame loop checks. Later pictures change nothing until the count is
	 * reset when a banner loads
	 */
	@Override
	public void onNewPicture( WebView view , Picture picture ) {
		if( view == contentWebView ) {
			webPictureCount++;
			if( webPictureCount == 1 ) {
				view.reload();
			} else if( webPictureCount == 2 ) {
				webPictureTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * kioskVisible tells the download side whether the kiosk is on screen; it is cleared before
	 * the pause
	 */
	@Override
	protected void onPause() {
		app.downloads.kioskVisible = false;
		super.onPause();
		if( contentWebView != null ) {
			contentWebView.onPause();
		}
	}

	/**
	 * marks the kiosk visible, resumes the app lifecycle and the banner web view, then applies the
	 * reader's result if one is pending
	 */
	@Override
	public void onResume() {
		super.onResume();
		app.downloads.kioskVisible = true;
		appLifecycle.resume();
		if( contentWebView != null ) {
			contentWebView.onResume();
		}
		// the reader reports the state of the issue it was opened with
		if( app.currentPageNumber != 0 ) {
			int pageNumber = app.currentPageNumber;
			int vIndex = app.requestedVendor;
			int iIndex = app.requestedIssue;
			app.currentPageNumber = 0;
			app.requestedVendor = 0;
			app.requestedIssue = 0;
			if( app.openedIssue != 0 ) {
				app.openedIssue = 0;
				infoAutoScrollStart = 0L;
				if( infoPanel.getVisibility() == View.VISIBLE ) {
					infoPanel.setVisibility( View.INVISIBLE );
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
						infoDetailsWebView.clearView();
					} else {
						infoDetailsWebView.loadUrl( "about:blank" );
					}
					infoViewPager.setAdapter( new EmptyPagerAdapter() );
				}
			}
			// applies only while the same vendor is still shown. The opened tile (tag equal to
			// requestedIssue, button tag its negative) gets the reported page. Every other tile
			// with a page above 1 goes back to 1, which matches the pos.txt resets done before the
			// reader opened
			if( app.selectedVendor > 0 && app.selectedVendor == vIndex ) {
				for( int k = 0 ; k < issues.size() ; k++ ) {
					ViewGroup tile = ( ViewGroup ) issuesGrid.getChildAt( k );
					int tileTag = ( Integer ) tile.getTag();
					ViewGroup buttons = ( ViewGroup ) ( ( ViewGroup ) tile.getChildAt( 2 ) ).getChildAt( 1 );
					Button actionButton = ( Button ) buttons.getChildAt( 0 );
					TextView unpackButton = ( TextView ) buttons.getChildAt( 1 );
					ProgressBar progressBar = ( ProgressBar ) tile.getChildAt( 1 );
					int buttonTag = ( Integer ) actionButton.getTag();
					actionButton.setVisibility( View.VISIBLE );
					unpackButton.setVisibility( View.GONE );
					if( tileTag == iIndex ) {
						if( -buttonTag == iIndex ) {
							issues.get( k ).setStatus( pageNumber );
							if( pageNumber == 1 ) {
								actionButton.setText( getString( R.string.butReadWord ) );
							} else {
								actionButton.setText( getString( R.string.butContinueWord ) );
							}
							progressBar.setProgress( 0 );
							progressBar.setVisibility( View.INVISIBLE );
						}
					} else if( issues.get( k ).getStatus() > 1 ) {
						issues.get( k ).setStatus( 1 );
						actionButton.setText( getString( R.string.butReadWord ) );
						progressBar.setProgress( 0 );
						progressBar.setVisibility( View.INVISIBLE );
					}
				}
			}
		}
	}

	/**
	 * requests catalog and banner refreshes from the download side. Offline, the catalog is
	 * requested only if none is cached. Online, the catalog is refreshed at most every 60 s and
	 * the banner every 90 s, never while a request is already pending
	 */
	@Override
	public void onStart() {
		super.onStart();
		if( !networkMonitor.isConnected() ) {
			if( !networkAvailable && !app.downloads.archiveRequested ) {
				app.downloads.archiveReady = false;
				app.downloads.archiveRequested = true;
			}
		} else {
			long lastArchiveCheck = app.downloads.lastArchiveCheck;
			if( ( lastArchiveCheck == 0L || System.currentTimeMillis() - lastArchiveCheck > 60000L ) && !app.downloads.archiveRequested ) {
				app.downloads.archiveReady = false;
				app.downloads.archiveRequested = true;
			}
			long lastBannerCheck = app.downloads.lastBannerCheck;
			if( ( lastBannerCheck == 0L || System.currentTimeMillis() - lastBannerCheck > 90000L ) && !app.downloads.bannerRequested ) {
				app.downloads.nextBannerSlot = 0;
				app.downloads.bannerReady = false;
				app.downloads.bannerRequested = true;
			}
		}
	}

	/**
	 * shared touch handler for the title and bottom bars and the subscription lines. Line presses
	 * return false so onClick still runs. Otherwise delete mode and an open menu are closed first,
	 * the bottom bar swallows touches, and on the title bar a tap on or right of the menu icon
	 * toggles the menu
	 */
	@Override
	public boolean onTouch( View v , MotionEvent event ) {
		boolean r = false;
		if( app.subsPanelOpen && v.getTag() != null && ( ( Integer ) v.getTag() ).intValue() < 0 && v instanceof LinearLayout ) {
			switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor( Color.LTGRAY );
				return r;
			case MotionEvent.ACTION_UP:
				v.setBackgroundColor( Color.WHITE );
				return r;
			default:
				break;
			}
		}
		if( app.subsPanelOpen && v == subsPanelContent ) {
			switch( event.getAction() ) {
			case MotionEvent.ACTION_UP:
				if( subsItemsLayout != null ) {
					for( int kk = 0 ; kk < subsItemsLayout.getChildCount() ; kk++ ) {
						subsItemsLayout.getChildAt( kk ).setBackgroundColor( Color.WHITE );
					}
				}
				return r;
			default:
				break;
			}
		}
		if( deleteModeActive ) {
			if( selectedTileBadge != null ) {
				( ( ViewGroup ) selectedTileBadge.getParent() ).clearAnimation();
			}
			deleteModeActive = false;
			shadeView.setVisibility( View.INVISIBLE );
			shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
			if( selectedTileBadge != null ) {
				selectedTileBadge.setVisibility( View.INVISIBLE );
			}
			r = true;
		} else if( menuVisible && event.getAction() == MotionEvent.ACTION_DOWN && event.getX() < menuImage.getLeft() ) {
			hideMenu();
			r = true;
		} else if( v == bottomBar ) {
			r = true;
		} else {
			switch( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				updateSubscriptionUi();
				touchStartX = event.getX();
				r = true;
				break;
			case MotionEvent.ACTION_UP: {
				menuImage.setColorFilter( accentColor );
				// a release below the title bar is not a tap; the start position is cleared
				if( event.getY() > titleBar.getHeight() ) {
					touchStartX = 0.0f;
					break;
				}
				float x = event.getX();
				// a tap (not a swipe) on the menu icon toggles the menu
				if( Math.abs( touchStartX - x ) < 8.0f ) {
					if( x >= menuImage.getLeft() && !menuAnimating && !cornerAnimating && !shadeAnimating ) {
						// the corner is centered under the icon. Panel and corner start one pixel
						// above their own height and slide to -1 while the shade fades in
						menuCorner.setTranslationX( menuImage.getLeft() + menuImage.getWidth() / 2 - menuCorner.getWidth() / 2 );
						if( menuPanel.getVisibility() == View.INVISIBLE && !menuVisible ) {
							menuPanel.setVisibility( View.VISIBLE );
							menuPanel.setTranslationY( -menuPanel.getHeight() - 1 );
							menuAnimating = true;
							menuPanel.animate().translationY( -1.0f ).setListener( new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd( Animator animation ) {
									super.onAnimationEnd( animation );
									menuVisible = true;
									menuAnimating = false;
								}
							} );
							menuCorner.setVisibility( View.VISIBLE );
							menuCorner.setTranslationY( -menuCorner.getHeight() - 1 );
							cornerAnimating = true;
							menuCorner.animate().translationY( -1.0f ).setListener( new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd( Animator animation ) {
									super.onAnimationEnd( animation );
									cornerAnimating = false;
								}
							} );
							shadeAnimating = true;
							shadeView.setBackgroundColor( Color.parseColor( "#60000000" ) );
							shadeView.setVisibility( View.VISIBLE );
							shadeView.setAlpha( 0.0f );
							shadeView.animate().alpha( 1.0f ).setListener( new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd( Animator animation ) {
									super.onAnimationEnd( animation );
									shadeAnimating = false;
								}
							} );
						} else {
							hideMenu();
						}
						// reports the tap as a click, as the touch is consumed here
						v.performClick();
						r = true;
					}
					break;
				}
				touchStartX = 0.0f;
				break;
			}
			default:
				break;
			}
		}
		return r;
	}

	/**
	 * downloads an issue's small cover in the background; the params are the issue's local folder
	 * and its base URL. A smallCover.zip is fetched and unpacked first when it can be. Then
	 * smallCover.jpg is downloaded to _smallCover.jpg and renamed over the old cover only after a
	 * complete download; the result tells whether the jpg arrived
	 */
	private class DownloadCoverTask extends AsyncTask< String , Void , Boolean > {

		@Override
		protected Boolean doInBackground( String... params ) {
			String outDir = params[ 0 ];
			String baseUrl = params[ 1 ];

			// a failure in the zip step only removes the partial file; the jpg step runs anyway
			File tmpFile = new File( outDir + "/smallCover.zip" );
			try {
				FileUtils.download( new URL( baseUrl + "/smallCover.zip" ) , tmpFile );
				if( tmpFile.exists() ) {
					FileUtils.unzip( tmpFile , outDir , 0 , null );
					FileUtils.delete( tmpFile );
				}
			} catch( Exception e ) {
				FileUtils.delete( tmpFile );
			}

			// any old temporary file is removed first, so the exists check below sees only this
			// download
			File newCoverFile = new File( outDir + "/_smallCover.jpg" );
			FileUtils.delete( newCoverFile );

			boolean r;
			try {
				FileUtils.download( new URL( baseUrl + "/smallCover.jpg" ) , newCoverFile );
				if( newCoverFile.exists() ) {
					File coverFile = new File( outDir + "/smallCover.jpg" );
					FileUtils.delete( coverFile );
					newCoverFile.renameTo( coverFile );
					r = true;
				} else {
					r = false;
				}
			} catch( Exception e ) {
				FileUtils.delete( newCoverFile );
				r = false;
			}
			return r;
		}

		@Override
		protected void onPostExecute( Boolean result ) {
			// runs on the UI thread like prepareIssueFiles, which raises the same counter; a
			// negative value is logged and set back to 0
			pendingDownloadTasks--;
			Log.i( "DownloadCoverTask" , "pendingDownloadTasks = " + pendingDownloadTasks );
			if( pendingDownloadTasks < 0 ) {
				Log.w( "DownloadCoverTask" , "pendingDownloadTasks < 0" );
				pendingDownloadTasks = 0;
			}
			// rebuild the grid once every cover has arrived
			if( pendingDownloadTasks == 0 && created && gridContainer != null ) {
				if( issuesGrid != null ) {
					gridContainer.removeView( issuesGrid );
				}
				issuesGrid = null;
				buildIssueGrid();
			}
		}
	}
}
