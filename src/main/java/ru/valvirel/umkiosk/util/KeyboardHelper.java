/*
 * Hides the soft keyboard through the system's InputMethodManager, using the window token of the
 * given view.
 */
package ru.valvirel.umkiosk.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardHelper {
	private KeyboardHelper() {
	}

	// hides the soft keyboard shown for the view
	public static void hideKeyboard( Activity activity , View view ) {
		InputMethodManager imm = ( InputMethodManager ) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
		// Without the service, nothing happens.
		if( imm != null ) {
			imm.hideSoftInputFromWindow( view.getWindowToken() , 0 );
		}
	}
}
