/*
 * Runs the whole app once and prints what the kiosk shows. It starts the ContentServer on the
 * sample content and binds BillingServiceStandIn as the billing service. Then it builds the
 * launcher activity with Choreographer frames paused and waits until every publisher tile's
 * spinner is hidden. It prints the tiles, taps the first publisher's button, waits again, and
 * prints the issues and the two tab labels. On x86-64 it also lays out and draws the decor view
 * into target/kiosk.png. The server is stopped in a finally block, even when a wait times out.
 */
package ru.valvirel.umkiosk;

import static org.robolectric.Shadows.shadowOf;
import static ru.valvirel.umkiosk.KioskViews.find;
import static ru.valvirel.umkiosk.KioskViews.tile;
import static ru.valvirel.umkiosk.TestServer.waitUntil;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import kz.almurzieva.letsmeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import ru.valvirel.umkiosk.activities.UMKioskActivity;
import ru.valvirel.umkiosk.stubs.BillingServiceStandIn;
import ru.valvirel.umkiosk.stubs.ContentServer;

// The README's start (mvn -B test -Dtest=KioskStart), not a test: the content-server stand-in on the
// sample content, the launcher activity under Robolectric, what the kiosk shows, and a PNG of it.
@RunWith(KioskStart.Host.class)
@Config(shadows = FileStreamResolverShadow.class)
public class KioskStart {

	// Robolectric draws for real only where its native runtime exists (x86-64 here), so only there a PNG.
	public static class Host extends RobolectricTestRunner {
		/**
		 * True only on amd64 or x86_64. Both the graphics mode and the drawing step below depend
		 * on this flag.
		 */
		static final boolean CAN_DRAW = System.getProperty( "os.arch" ).matches( "amd64|x86_64" );

		static {
			// The static initialiser runs before the constructor passes the test class to
			// RobolectricTestRunner, so the property is in place when Robolectric starts.
			if( CAN_DRAW ) System.setProperty( "robolectric.graphicsMode" , "NATIVE" );
		}

		public Host( Class< ? > testClass ) throws InitializationError {
			super( testClass );
		}
	}

	/**
	 * Tile path 0, 2 is the spinner of the tile's cover. Any visible spinner means that cover is
	 * not ready yet. A missing or empty grid also counts as not shown, so waiting starts safely
	 * before the archive arrives.
	 */
	private static boolean coversShown( UMKioskActivity kiosk ) {
		GridLayout grid = find( kiosk.findViewById( R.id.ksvl ) , GridLayout.class );
		if( grid == null || grid.getChildCount() == 0 ) return false;
		for( int k = 0 ; k < grid.getChildCount() ; k++ ) {
			if( tile( kiosk , k , 0 , 2 ).getVisibility() == View.VISIBLE ) return false;
		}
		return true;
	}

	private static void print( String title , UMKioskActivity kiosk ) {
		System.out.println( title );
		// Finds the grid again on every pass. Each line prints the tile's name (path 2, 0) and its
		// status button label (path 2, 1, 0).
		for( int k = 0 ; k < find( kiosk.findViewById( R.id.ksvl ) , GridLayout.class ).getChildCount() ; k++ ) {
			System.out.println( "  " + ( ( TextView ) tile( kiosk , k , 2 , 0 ) ).getText() + "  [" + ( ( Button ) tile( kiosk , k , 2 , 1 , 0 ) ).getText() + "]" );
		}
	}

	@Test
	public void start() throws Exception {
		ContentServer server = TestServer.start();
		try {
			UMApplication app = ( UMApplication ) RuntimeEnvironment.getApplication();
			// Binds the billing service component to BillingServiceStandIn, so the activity's bind
			// to it connects to that object.
			shadowOf( app ).setComponentNameAndServiceForBindService( new ComponentName( "com.android.vending" , "InAppBillingService" ) ,
					new BillingServiceStandIn() );
			// With frames paused, the kiosk's frame loop moves only as waitUntil idles the main
			// looper, in 100 ms steps.
			ShadowChoreographer.setPaused( true );
			UMKioskActivity kiosk = Robolectric.buildActivity( UMKioskActivity.class ).setup().get();
			waitUntil( "the archive and the covers" , () -> coversShown( kiosk ) );
			print( "Publishers:" , kiosk );
			// Taps the first publisher's status button, which switches the grid to that
			// publisher's issues.
			tile( kiosk , 0 , 2 , 1 , 0 ).performClick();
			waitUntil( "the issue covers" , () -> coversShown( kiosk ) );
			print( "Issues of the first publisher:" , kiosk );
			System.out.println( "Tabs: " + ( ( TextView ) kiosk.findViewById( R.id.kioskTextView2 ) ).getText() + " | "
					+ ( ( TextView ) kiosk.findViewById( R.id.kioskTextView3 ) ).getText() );
			if( Host.CAN_DRAW ) {
				View screen = kiosk.getWindow().getDecorView();
				// Frames are paused, so the tree is measured and laid out by hand at its current
				// size, and given its pre-draw pass, before it is drawn.
				screen.measure( View.MeasureSpec.makeMeasureSpec( screen.getWidth() , View.MeasureSpec.EXACTLY ) ,
						View.MeasureSpec.makeMeasureSpec( screen.getHeight() , View.MeasureSpec.EXACTLY ) );
				screen.layout( 0 , 0 , screen.getWidth() , screen.getHeight() );
				screen.getViewTreeObserver().dispatchOnPreDraw();
				Bitmap bitmap = Bitmap.createBitmap( screen.getWidth() , screen.getHeight() , Bitmap.Config.ARGB_8888 );
				screen.draw( new Canvas( bitmap ) );
				new File( "target" ).mkdirs();
				try( FileOutputStream out = new FileOutputStream( "target/kiosk.png" ) ) {
					// PNG is lossless, so the quality value of 100 has no effect.
					bitmap.compress( Bitmap.CompressFormat.PNG , 100 , out );
				}
				System.out.println( "Screen: target/kiosk.png" );
			} else {
				System.out.println( "No PNG: Robolectric draws only on x86-64 machines." );
			}
		} finally {
			server.stop();
		}
	}
}
