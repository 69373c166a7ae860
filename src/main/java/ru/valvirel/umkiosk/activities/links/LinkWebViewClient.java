package ru.valvirel.umkiosk.activities.links;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import ru.valvirel.umkiosk.UMApplication;

/**
 * Intercepts http, https and tel links in the WebView and asks the user before handing them to
 * another app. Links with any other scheme get the default WebView handling.
 */
public class LinkWebViewClient extends WebViewClient {
	private final Context context;

	public LinkWebViewClient(Context aContext) {
		context = aContext;
	}

	/**
	 * Builds and shows the confirmation dialog for the link. The message shows only the scheme and
	 * authority, so the path and query of the link are never displayed; an opaque link such as a
	 * phone link shows its number.
	 */
	private void showLinkDialog(final Uri uri) {
		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCancelable(true);
		dlg.setContentView(kz.almurzieva.letsmeet.R.layout.extlinkdialog);
		Window window = dlg.getWindow();
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		if(window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final Button btnok = (Button) dlg.findViewById(kz.almurzieva.letsmeet.R.id.PositiveButton);
        btnok.setText(context.getString(kz.almurzieva.letsmeet.R.string.linkdialogFollowWord));

        final Button btnno = (Button) dlg.findViewById(kz.almurzieva.letsmeet.R.id.NegativeButton);
        btnno.setText(context.getString(kz.almurzieva.letsmeet.R.string.linkdialogCancelWord));
        final View vertical = dlg.findViewById(kz.almurzieva.letsmeet.R.id.View2);

        TextView title = (TextView) dlg.findViewById(kz.almurzieva.letsmeet.R.id.textView1);
        title.setText(context.getString(kz.almurzieva.letsmeet.R.string.linkdialogTitleWord));
        TextView message = (TextView) dlg.findViewById(kz.almurzieva.letsmeet.R.id.textView2);
        message.setText(context.getString(kz.almurzieva.letsmeet.R.string.linkdialogTextWord,uri.getScheme()+":"+(uri.isOpaque() ? uri.getSchemeSpecificPart() : "//"+uri.getAuthority())));
        btnok.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
        		// The dialog closes whether or not the launch below succeeds.
        		dlg.dismiss();
        		try{
	        		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	        		// The link is logged only after startActivity returns without throwing, so a
	        		// launch that fails is not counted.
	        		UMApplication.getInstance().getAnalyticsTracker().trackFollowLink(uri);
        		}catch(Exception e){
        			
        		}
        	}
        });

        btnno.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		dlg.dismiss();
        	}
        });
        dlg.show();
        // the divider between the buttons gets the buttons' height once laid out
        btnok.post(new Runnable() {
            
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = vertical.getLayoutParams();
                // The divider takes the button's height here because getHeight() is still 0 before
                // the first layout pass.
                lp.height = btnok.getHeight();
                vertical.requestLayout();
            }
        });
	}

	// web and phone links are confirmed by the user and opened outside the WebView
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// The scheme is compared case-insensitively, so "HTTPS" matches too. Returning true keeps
		// the WebView from loading the URL itself.
		if(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https") || uri.getScheme().equalsIgnoreCase("tel")){
			showLinkDialog(uri);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
}
