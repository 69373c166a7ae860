package ru.valvirel.umkiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import java.time.Duration;

import kz.almurzieva.letsmeet.R;

// For tests: the kiosk's views, and its frame loop advanced a frame at a time (with Robolectric's
// Choreographer paused; the loop posts its next frame from each frame and works every ~30 frames).
public final class KioskViews {
	private KioskViews() {
	}

	public static void idle( long ms ) {
		for( long t = 0 ; t < ms ; t += 16 ) {
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 16 ) );
		}
	}

	public static < T extends View > T find( View v , Class< T > type ) {
		if( type.isInstance( v ) ) return type.cast( v );
		for( int i = 0 ; v instanceof ViewGroup && i < ( ( ViewGroup ) v ).getChildCount() ; i++ ) {
			T found = find( ( ( ViewGroup ) v ).getChildAt( i ) , type );
			if( found != null ) return found;
		}
		return null;
	}

	// a view of grid tile k by child indexes: [cover, delete badge, spinner], progress bar, [name, [status button, unpack label]]
	public static View tile( Activity a , int k , int... path ) {
		View v = find( a.findViewById( R.id.ksvl ) , GridLayout.class ).getChildAt( k );
		for( int i : path ) v = ( ( ViewGroup ) v ).getChildAt( i );
		return v;
	}
}
