package ru.valvirel.umkiosk;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;

// For tests that show real images (the sample covers): ImageView.setImageURI("file://...") decodes
// through a file descriptor, which Robolectric's legacy ImageDecoder cannot read on SDK 35 (and
// closing it needs java.io opened to reflection). Refusing the descriptor for file URIs makes
// ImageDecoder fall back to the plain stream, which it decodes. Use: @Config(shadows = FileStreamResolverShadow.class)
@Implements(ContentResolver.class)
public class FileStreamResolverShadow extends ShadowContentResolver {
	@RealObject
	private ContentResolver real;

	@Implementation
	protected AssetFileDescriptor openAssetFileDescriptor( Uri uri , String mode ) throws FileNotFoundException {
		if( "file".equals( uri.getScheme() ) ) throw new FileNotFoundException( "streamed in tests: " + uri );
		return real.openAssetFileDescriptor( uri , mode , null );
	}
}
