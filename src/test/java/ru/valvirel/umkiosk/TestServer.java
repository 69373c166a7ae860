package ru.valvirel.umkiosk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.valvirel.umkiosk.stubs.ContentServer;

// For tests: the content-server stand-in on the sample content at the app's url, and waiting on the
// main looper (and real time, for the worker thread) until a condition holds.
public final class TestServer {
	private TestServer() {
	}

	public static ContentServer start() throws IOException {
		return ContentServer.start( new File( "stubs/content" ) , 8642 );
	}

	public static void waitUntil( String what , BooleanSupplier condition ) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000L;
		while( !condition.getAsBoolean() ) {
			if( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting for " + what );
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
			Thread.sleep( 20 );
		}
	}
}
