/*
 * Runs the kiosk activity under Robolectric with a BillingServiceStandIn bound as the billing
 * service, or with none bound, and checks buying, restoring and price queries through the visible
 * UI and the application's purchase lists. Every test goes through start, which writes a
 * one-publisher archive with paid issues pub.paid1.. and two subscriptions, launches the activity
 * and lets queued work run. After that, clicks drive the kiosk and idle(ms) moves the clock so
 * that service answers and frames arrive. Dialog texts are read from the latest dialog, and issue
 * buttons are found by their negative tags.
 */
package ru.valvirel.umkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valvirel.umkiosk.KioskViews.idle;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kz.almurzieva.letsmeet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.services.storage.ContentLocations;
import ru.valvirel.umkiosk.stubs.BillingServiceStandIn;

// Buying issues and subscriptions and restoring purchases on the billing stand-in.
@RunWith( RobolectricTestRunner.class )
public class BillingTest {
	private static final long BOUGHT = 1704110400000L; // 2024-01-01 12:00 UTC

	/**
	 * The application under test; its purchasedInapp, subscriptionIds and subscriptionExpiry lists
	 * are what several tests inspect after a restore.
	 */
	private final UMApplication app = ( UMApplication ) RuntimeEnvironment.getApplication();

	@Before
	public void framesFollowTheClock() {
		// the kiosk's frame loop posts its next frame from each frame, which idle() would follow for ever:
		// frames come only as the clock advances
		ShadowChoreographer.setPaused( true );
	}

	/**
	 * With no service bound, a Buy click is expected to show the code-87 message while the button
	 * keeps its Buy label.
	 */
	@Test
	public void buyWithoutBillingServiceShowsCode87() throws IOException {
		Activity kiosk = start( null , 1 );
		issueButton( kiosk , 0 ).performClick();
		assertEquals( kiosk.getString( R.string.e87Word ) , dialogText( R.id.textView2 ) );
		assertEquals( kiosk.getString( R.string.butBuyWord ) , issueButton( kiosk , 0 ).getText().toString() );
	}

	/**
	 * The service refuses the buy request. The dialog shows the refusal code, and after the clock
	 * moves the button still reads Buy and no in-app purchase is recorded.
	 */
	@Test
	public void refusedBuyShowsItsCodeAndTheIssueStaysUnpaid() throws IOException {
		Activity kiosk = start( new BillingServiceStandIn() , 1 );
		issueButton( kiosk , 0 ).performClick();
		assertEquals( kiosk.getString( R.string.codeWord ) + BillingServiceStandIn.BUY_REFUSED , dialogText( R.id.textView2 ) );
		idle( 1000 );
		assertEquals( kiosk.getString( R.string.butBuyWord ) , issueButton( kiosk , 0 ).getText().toString() );
		assertTrue( app.purchasedInapp.isEmpty() );
	}

	/**
	 * Restore opens a wait dialog at once. After the service answers, that same dialog is the
	 * latest one and is hidden, so an empty answer adds no further dialog and leaves both lists
	 * empty.
	 */
	@Test
	public void restoreShowsTheWaitDialogUntilTheServiceAnswered() throws IOException {
		Activity kiosk = start( new BillingServiceStandIn() , 1 );
		kiosk.findViewById( R.id.menu1TextView ).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue( wait.isShowing() );
		assertEquals( kiosk.getString( R.string.waitWord ) , dialogText( R.id.textView1 ) );
		idle( 1000 );
		assertFalse( wait.isShowing() );
		assertSame( wait , ShadowDialog.getLatestDialog() );
		assertTrue( app.purchasedInapp.isEmpty() );
		assertTrue( app.subscriptionIds.isEmpty() );
	}

	/**
	 * Restore without a bound service reports the same code 87 as a buy does.
	 */
	@Test
	public void restoreWithoutBillingServiceShowsCode87() throws IOException {
		Activity kiosk = start( null , 1 );
		kiosk.findViewById( R.id.menu1TextView ).performClick();
		assertEquals( kiosk.getString( R.string.e87Word ) , dialogText( R.id.textView2 ) );
	}

	@Test
	public void subscriptionPanelShowsPricesAndAsksTheServiceToBuy() throws IOException {
		final List< String > asked = new ArrayList<>();
		BillingServiceStandIn standIn = new BillingServiceStandIn() {
			@Override
			public Bundle getBuyIntent( int apiVersion , String packageName , String sku , String type , String payload ) throws RemoteException {
				asked.add( type + "/" + sku );
				return super.getBuyIntent( apiVersion , packageName , sku , type , payload );
			}
		};
		// Only the month subscription gets a price; the club subscription in the archive has none.
		standIn.setPrice( "subs" , "pub.sub.1month" , "$1.99" );
		// connected at once, so the kiosk's own query at start gets the price
		shadowOf( app ).setBindServiceCallsOnServiceConnectedDirectly( true );
		Activity kiosk = start( standIn , 1 );
		TextView line = kiosk.findViewById( R.id.menu0TextView );
		assertEquals( kiosk.getString( R.string.subscribeWord ) , line.getText().toString() );
		line.performClick();
		assertEquals( View.VISIBLE , kiosk.findViewById( R.id.subsRelativeLayout ).getVisibility() );
		// The first entry in the subscription list holds a row with the title and the price,
		// followed by the description.
		ViewGroup item = ( ViewGroup ) ( ( ViewGroup ) kiosk.findViewById( R.id.subsll ) ).getChildAt( 0 );
		ViewGroup titleAndPrice = ( ViewGroup ) item.getChildAt( 0 );
		assertEquals( "Month" , text( titleAndPrice.getChildAt( 0 ) ) );
		assertEquals( "$1.99" , text( titleAndPrice.getChildAt( 1 ) ) );
		assertEquals( "Every issue for a month" , text( item.getChildAt( 1 ) ) );
		// A click asks the service for a buy intent of type subs for that product and hides the
		// panel. The menu line keeps its Subscribe text because nothing was bought.
		item.performClick();
		assertEquals( Collections.singletonList( "subs/pub.sub.1month" ) , asked );
		assertEquals( View.INVISIBLE , kiosk.findViewById( R.id.subsRelativeLayout ).getVisibility() );
		assertEquals( kiosk.getString( R.string.subscribeWord ) , line.getText().toString() );
	}

	/**
	 * A restored in-app purchase of pub.paid1 turns its Buy button into Load and leaves the
	 * subscription line unchanged.
	 */
	@Test
	public void restoredIssuePurchaseOpensTheIssue() throws IOException {
		BillingServiceStandIn standIn = new BillingServiceStandIn();
		standIn.addPurchase( "inapp" , "pub.paid1" , BOUGHT );
		Activity kiosk = start( standIn , 1 );
		kiosk.findViewById( R.id.menu1TextView ).performClick();
		idle( 1000 );
		assertEquals( kiosk.getString( R.string.butLoadWord ) , issueButton( kiosk , 0 ).getText().toString() );
		assertEquals( kiosk.getString( R.string.subscribeWord ) , text( kiosk.findViewById( R.id.menu0TextView ) ) );
	}

	@Test
	public void restoredSubscriptionShowsItsEndDate() throws IOException {
		BillingServiceStandIn standIn = new BillingServiceStandIn();
		standIn.addPurchase( "subs" , "pub.sub.1month" , BOUGHT );
		Activity kiosk = start( standIn , 1 );
		kiosk.findViewById( R.id.menu1TextView ).performClick();
		idle( 1000 );
		// the kiosk shows the end date as it is in UTC
		DateFormat format = DateFormat.getDateInstance( DateFormat.SHORT );
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		// A month is expected to last 31 days: BOUGHT + 31 × 86,400,000 ms, formatted as a short
		// date.
		String end = format.format( new Date( BOUGHT + 31 * 86400000L ) );
		assertEquals( kiosk.getString( R.string.subscriptiontillWord , end ) , text( kiosk.findViewById( R.id.menu0TextView ) ) );
		assertEquals( kiosk.getString( R.string.butLoadWord ) , issueButton( kiosk , 0 ).getText().toString() );
	}

	@Test
	public void failedQueriesReportTheirCodes() throws IOException {
		start( new BillingServiceStandIn() {
			@Override
			public Bundle getPurchases( int apiVersion , String packageName , String type , String token ) throws RemoteException {
				// The subs query throws as a failed call would, while the inapp query answers with
				// RESPONSE_CODE 6 and no purchases.
				if( type.equals( "subs" ) ) throw new RemoteException();
				Bundle response = new Bundle();
				response.putInt( "RESPONSE_CODE" , 6 );
				return response;
			}
		} , 1 ).findViewById( R.id.menu1TextView ).performClick();
		idle( 1000 );
		// inapp: response code 6 gives -6; subs: no answer gives -86
		assertEquals( app.getString( R.string.codeWord ) + "6, 86" , dialogText( R.id.textView2 ) );
	}

	@Test
	public void skuDetailsAreAskedInBatchesOfTwenty() throws IOException {
		final List< Integer > batches = new ArrayList<>();
		BillingServiceStandIn standIn = new BillingServiceStandIn() {
			@Override
			public Bundle getSkuDetails( int apiVersion , String packageName , String type , Bundle skus ) throws RemoteException {
				// Records the size of each in-app product list the kiosk sends in one request.
				if( type.equals( "inapp" ) ) batches.add( skus.getStringArrayList( "ITEM_ID_LIST" ).size() );
				return super.getSkuDetails( apiVersion , packageName , type , skus );
			}
		};
		standIn.setPrice( "inapp" , "pub.paid21" , "$2.49" );
		Activity kiosk = start( standIn , 21 );
		// a fresh archive as the download worker leaves it: the kiosk asks for the prices through the UI handler
		writeArchive( ContentLocations.create( app ).getArchivePlistFile() , 21 );
		app.downloads.archiveReady = true;
		idle( 1500 );
		Collections.sort( batches );
		// The 21 product ids go out as one list of 20 and one list of 1. The sizes are sorted so
		// the order of the two calls does not matter.
		assertEquals( Arrays.asList( 1 , 20 ) , batches );
		// Only pub.paid21, the issue at index 20, has a price, and that price replaces its Buy
		// label; the issue at index 19 has none and keeps Buy.
		assertEquals( "$2.49" , issueButton( kiosk , 20 ).getText().toString() );
		assertEquals( kiosk.getString( R.string.butBuyWord ) , issueButton( kiosk , 19 ).getText().toString() );
	}

	@Test
	public void subscriptionExpiryComesFromTheProductId() throws IOException {
		BillingServiceStandIn standIn = new BillingServiceStandIn();
		standIn.addPurchase( "subs" , "pub.sub.1week" , BOUGHT );
		standIn.addPurchase( "subs" , "pub.sub.club" , BOUGHT );
		Activity kiosk = start( standIn , 1 );
		kiosk.findViewById( R.id.menu1TextView ).performClick();
		idle( 1000 );
		assertEquals( Arrays.asList( "pub.sub.1week" , "pub.sub.club" ) , app.subscriptionIds );
		// pub.sub.1week is expected to end at BOUGHT + 7 × 86,400,000 ms. pub.sub.club gets 0 as
		// its expiry.
		assertEquals( Arrays.asList( BOUGHT + 7 * 86400000L , 0L ) , app.subscriptionExpiry );
		// the club subscription has no period: active without an end date
		assertEquals( kiosk.getString( R.string.subscriptionactiveWord ) , text( kiosk.findViewById( R.id.menu0TextView ) ) );
	}

	// the kiosk on an archive of one publisher with paid issues pub.paid1.. and subscriptions
	private Activity start( BillingServiceStandIn standIn , int paidIssues ) throws IOException {
		// Writes the xml file the kiosk reads at start. The batching test later writes the plist
		// file on its own.
		writeArchive( ContentLocations.create( app ).getArchiveXmlFile() , paidIssues );
		// archive and banner were just checked: no content server is asked for them
		app.downloads.lastArchiveCheck = System.currentTimeMillis();
		app.downloads.lastBannerCheck = System.currentTimeMillis();
		if( standIn != null ) {
			// Binding to this component name then yields the given object. With null nothing is
			// registered, which the tests for code 87 rely on.
			shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( "com.android.vending" , "InAppBillingService" ) , standIn );
		}
		// setup() takes the activity through create, start and resume; idle(500) then lets the
		// posted work run.
		Activity kiosk = Robolectric.buildActivity( UMKioskActivity.class ).setup().get();
		idle( 500 );
		return kiosk;
	}

	/**
	 * Builds the plist by hand. Issue k gets name "Paid k", path "paidk", version 1 and pid
	 * pub.paidk; the two subscriptions carry pid-android ids pub.sub.1month and pub.sub.club.
	 */
	private static void writeArchive( File file , int paidIssues ) throws IOException {
		StringBuilder issues = new StringBuilder();
		for( int k = 1 ; k <= paidIssues ; k++ ) {
			issues.append( "<dict><key>name</key><string>Paid " ).append( k ).append( "</string><key>path</key><string>paid" ).append( k )
					.append( "</string><key>version</key><string>1</string><key>pid</key><string>pub.paid" ).append( k ).append( "</string></dict>" );
		}
		try( FileWriter w = new FileWriter( file ) ) {
			w.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>vendors</key><array><dict>"
					+ "<key>name</key><string>Publisher</string><key>path</key><string>pub</string><key>issues</key><array>" + issues
					+ "</array><key>subscriptions</key><array>"
					+ "<dict><key>pid-android</key><string>pub.sub.1month</string><key>title</key><string>Month</string>"
					+ "<key>description</key><string>Every issue for a month</string></dict>"
					+ "<dict><key>pid-android</key><string>pub.sub.club</string><key>title</key><string>Club</string>"
					+ "<key>description</key><string>Every issue while a member</string></dict>"
					+ "</array></dict></array></dict></plist>" );
		}
	}

	// the shown Buy/Load button of the issue at that index in the grid
	private static Button issueButton( Activity kiosk , int index ) {
		// The button of issue index i carries tag -(i+1): index 0 is found by -1 and index 20 by
		// -21.
		return findButton( kiosk.getWindow().getDecorView() , -( index + 1 ) );
	}

	private static Button findButton( View view , int tag ) {
		// Searches depth-first and returns the first match. Only shown buttons count, so a hidden
		// button with the same tag is passed over.
		if( view instanceof Button && Integer.valueOf( tag ).equals( view.getTag() ) && view.isShown() ) return ( Button ) view;
		if( view instanceof ViewGroup ) {
			for( int i = 0 ; i < ( ( ViewGroup ) view ).getChildCount() ; i++ ) {
				Button b = findButton( ( ( ViewGroup ) view ).getChildAt( i ) , tag );
				if( b != null ) return b;
			}
		}
		return null;
	}

	private static String dialogText( int id ) {
		// Reads the view from the latest dialog Robolectric recorded, whether or not that dialog
		// is still showing.
		return text( ShadowDialog.getLatestDialog().findViewById( id ) );
	}

	private static String text( View view ) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// view is missing.
		return ( ( TextView ) view ).getText().toString();
	}
}
