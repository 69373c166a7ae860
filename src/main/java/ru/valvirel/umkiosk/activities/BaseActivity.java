package ru.valvirel.umkiosk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import ru.valvirel.umkiosk.UMApplication;
import ru.valvirel.umkiosk.util.Localizer;

// Common base of the app's activities: the application, the localizer and the UI colours.
public class BaseActivity extends Activity {
	protected UMApplication app;
	protected Localizer localizer;
	// set by a subclass once its onCreate has finished
	protected boolean created;
	protected int accentColor;
	protected int pressedColor;
	protected int inactiveColor;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		app = ( UMApplication ) getApplication();
		localizer = new Localizer();
		accentColor = Color.parseColor( "#0080FC" );
		pressedColor = Color.parseColor( "#A0A0A0" );
		inactiveColor = Color.parseColor( "#808080" );
	}
}
