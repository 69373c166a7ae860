package ru.valvirel.umkiosk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import ru.valvirel.umkiosk.activities.UMKioskActivity;

// The callback of UMApplication.uiHandler: runs the billing queries that the kiosk hands over.
// Messages 0/1 (inapp/subs): SKU details for every batch, the prices kept in the purchase preferences.
// Messages 4/5 (inapp/subs): the purchases of that type, kept as the kiosk's own check keeps them; the result goes to
// pendingInappResult / pendingSubsResult (positive once done, the negative error code on failure) and
// waitDialogPending tells the kiosk's frame loop to close its wait dialog and reload.
public class BillingHandler implements Handler.Callback {
	private final UMApplication app;

	public BillingHandler( UMApplication app ) {
		this.app = app;
	}

	@Override
	public boolean handleMessage( Message msg ) {
		BillingRequest request = ( BillingRequest ) msg.obj;
		switch( msg.what ) {
		case 0:
		case 1:
			String type = msg.what == 1 ? "subs" : "inapp";
			String prefix = msg.what == 1 ? "S" : "I";
			String purchasedPrefix = msg.what == 1 ? "s" : "i";
			for( Bundle bundle : request.bundles ) {
				Bundle response;
				try {
					response = request.service.getSkuDetails( 3 , app.getPackageName() , type , bundle );
				} catch( RemoteException e ) {
					return true;
				}
				UMKioskActivity.storeSkuDetails( app.inappPrefs , prefix , purchasedPrefix , response );
			}
			return true;
		case 4:
		case 5:
			int r = UMKioskActivity.checkPurchaseState( app , request.service , msg.what == 5 ? "subs" : "inapp" , false );
			if( r >= 0 ) {
				// the number of purchases found plus one: done even when none were found
				r++;
			}
			if( msg.what == 5 ) {
				app.pendingSubsResult = r;
			} else {
				app.pendingInappResult = r;
			}
			app.waitDialogPending = true;
			return true;
		default:
			return false;
		}
	}
}
