package ru.valvirel.umkiosk.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kz.almurzieva.letsmeet.R;
import plist.PlistParseException;
import plist.PlistParser;
import ru.valvirel.umkiosk.activities.search.SearchActivity;
import ru.valvirel.umkiosk.model.Issue;
import ru.valvirel.umkiosk.util.FileUtils;
import ru.valvirel.umkiosk.views.HScrollView;
import ru.valvirel.umkiosk.views.ReaderWebView;

/**
 * Shows an issue's pages in WebViews inside a ViewPager. Tap-toggled top and bottom bars hold a
 * thumbnail navigator and category strip.
 */
public class UMReaderActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private String basePath;
	private String issueName;

	private LayoutInflater inflater;
	private WebViewClient webClient = null;
	
	private ImageLoader imageLoader;
	private ImageView[] thumbViews;
	/**
	 * Indexed by 0-based pager position. A slot is null when that page is not instantiated.
	 */
	private ReaderWebView[] pageViews;
	/**
	 * Counts created page thumbnails and caps them at pages.size().
	 */
	private int loadedThumbs = 0;

	private ViewPager viewPager;
	private HScrollView navigatorScroll;
	private LinearLayout topMenu;
	private LinearLayout bottomMenu;
	private TextView backButton;
	private View shadeView;
	private ImageView searchImage;

	/**
	 * Pixel sizes. onCreate resets them and halves them when smallScreen is set.
	 */
	private int thumbWidth = 240;
	private int thumbHeight = 320;
	private int thumbMargin = 8;
	private int thumbPadding = 12;
	/**
	 * Either 0 or 1. It is set in onCreate from the platform release.
	 */
	private int legacyWebMode = 0;

	// Bars are visible
	private boolean barsVisible;

	// Selected thumbnail
	private ViewGroup selectedThumb = null;

	// Screen dimensions
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int statusBarHeight = 0;
	private boolean smallScreen;
	/**
	 * True while show or hide animations run. Touches are consumed and ignored during that time.
	 */
	private boolean barsAnimating = false;
	private boolean firstPageFlag = true;

	// Current page number
	private int pageNumber = 0;
	// Flag to suppress first page number
	private boolean firstSelection = true;

	// Page descriptor
	private class PageInfo {
		String archiveName;
		int categoryIndex;
		String sourceFile;
		boolean scalePageToFit;
		boolean javascriptEnabled;
		boolean zoomEnabled;
		String backgroundColor;
	}

	// Issue properties
	private final List<PageInfo> pages = new ArrayList<>();
	private final List<String> categoryNames = new ArrayList<>();
	private final List<String> categoryTextColors = new ArrayList<>();
	private final List<String> categoryBackgrounds = new ArrayList<>();
	private final List<String> selectedTextColors = new ArrayList<>();
	private final List<String> selectedBackgrounds = new ArrayList<>();
	private String pageSelectorBackgroundColor = "#808080";
	private String categoriesBackgroundColor = "#808080";

	// Previous page index
	private int previousPage = 0;

	// Current page index
	private int currentPage = 0;
	private String issueDir;

	// Get status bar height
	private int getStatusBarHeight() {
		// Returns 0 when the platform defines no status_bar_height dimension.
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	// Create intent without target page
	public static Intent createIntent(Context context, String localPath, Issue issue) {
        // The page number is not passed, so onCreate falls back to pos.txt.
        Intent intent = new Intent(context, UMReaderActivity.class);

        // Pass base path and issue name
        intent.putExtra("ru.valvirel.umkiosk.MESSAGE", localPath + "/" + "&@$#" + issue.getName());

        // Pass issue ID
        intent.putExtra("ru.valvirel.umkiosk.ISSUE", issue.getPath());

        // Pass publisher ID
        intent.putExtra("ru.valvirel.umkiosk.VENDOR", issue.getVendor().getPath());

        // Return intent
        return intent;
	}

	// Create intent with specified target page
	public static Intent createPageIntent(Context context, String localPath, Issue issue, int pageNumber) {
		// pageNumber is 1-based, and -1 or a missing extra means none.
		Intent intent = new Intent(context, UMReaderActivity.class);
		intent.putExtra("ru.valvirel.umkiosk.MESSAGE", localPath + "/" + "&@$#" + issue.getName());
		intent.putExtra("ru.valvirel.umkiosk.PAGE", pageNumber);
		intent.putExtra("ru.valvirel.umkiosk.ISSUE", issue.getPath());
		intent.putExtra("ru.valvirel.umkiosk.VENDOR", issue.getVendor().getPath());
		return intent;
	}

    // PageAdapter class for viewPager with overridden onTouch()
	class PageAdapter extends PagerAdapter implements View.OnLongClickListener, View.OnTouchListener, WebView.PictureListener {
        // Touch-related variables
		final float tapSlop = 8;
		/**
		 * Positions in the WebView's coordinates, reset to 0 after every up event.
		 */
		float touchStartY = 0;
		float touchEndY = 0;
		float touchStartX = 0;
		float touchEndX = 0;

        @Override
		public float getPageWidth(int position) { return 1.0f; }
		
		@Override
		public int getCount() { return pages.size(); }
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Create view from resources (page.xml)
			View v = inflater.inflate(R.layout.page, container, false);
			String path = pages.get(position).archiveName;
			
			// Fill webView from actual page
			ReaderWebView webView = (ReaderWebView)v.findViewById(R.id.web_main);
			assert webView != null;
	        // Returning true from onLongClick suppresses the WebView's default long-press action.
	        webView.setOnLongClickListener(this);
	        webView.setLongClickable(false);
	        webView.setHapticFeedbackEnabled(false);
	        webView.setWebViewClient(webClient);
	        
	        // Set web view options
	        if (pages.get(position).javascriptEnabled) {
	        	webView.getSettings().setJavaScriptEnabled(true);
	        } else {
	        	webView.getSettings().setJavaScriptEnabled(false);
	        }
	        
	        // Do not cache local files
	        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

	        // Zoom page if needed
	        if (pages.get(position).zoomEnabled) {
				webView.getSettings().setSupportZoom(true);
		        webView.getSettings().setBuiltInZoomControls(true);
				if (legacyWebMode != 0) {
			        webView.getSettings().setUseWideViewPort(true);
				    webView.getSettings().setLoadWithOverviewMode(true);
				}
			} 

			// Do not show zoom controls
		    webView.getSettings().setDisplayZoomControls(false);

			// Hide scrollbars
	        webView.setVerticalScrollBarEnabled(false);
	        webView.setHorizontalScrollBarEnabled(false);
		
	        // Allow media playback without user gesture
	        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

	        // Reset WebView portrait mode flag
	        webView.portrait = false;

	        // Scale page if vertical
            boolean needScale = pages.get(position).scalePageToFit;
	        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	webView.portrait = true;
	        	if (needScale) {
					// In effect, the wide viewport and zoom are turned off only in legacy mode,
					// for portrait pages with scalePageToFit set and zoom disabled. Otherwise only
					// the portrait flag changes.
					if (!pages.get(position).zoomEnabled || legacyWebMode == 0) {
						if (legacyWebMode != 0) {
							webView.getSettings().setUseWideViewPort(false);
							webView.getSettings().setLoadWithOverviewMode(false);
						}
						if (legacyWebMode != 0) {
							webView.getSettings().setSupportZoom(false);
							webView.getSettings().setBuiltInZoomControls(false);
						}
					}
	        	}
	        }

	        // Reset picture mark
	        webView.setTag(0);
	        
	        // Set onTouch listener
	        webView.setOnTouchListener(this);
	        
	        // Set picture listener
	        webView.setPictureListener(this);
	        
	        // Set background color from style
	        webView.setBackgroundColor(Color.parseColor(pages.get(position).backgroundColor));
	        
	        // Load web page
	        String srcPath = issueDir + path + "/" + pages.get(position).sourceFile;
			webView.loadUrl("file://" + localizer.localizePath(srcPath));
	        
	        // Pause non-current views
	        if (position != currentPage) {
	        	// Off-screen pages start paused so their scripts and media don't run.
	        	// onPageSelected resumes the page that becomes current.
	        	webView.onPause();
	        }

	        // Save WebView reference
	        pageViews[position] = webView;
	        
	        // Add view to viewPager
	        container.addView(v, 0);

			// Invalidate view inside
			v.invalidate();

        	// Return root page view
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
			ReaderWebView webView = pageViews[position];
			if (webView != null) {
				ViewGroup parent = (ViewGroup)webView.getParent();
				// The WebView is detached and destroyed here, and its slot is nulled. The pause,
				// resume and destroy loops then skip it.
				parent.removeView(webView);
				webView.destroy();
				pageViews[position] = null;
			}
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) { return view == object; }

        @Override
		public boolean onLongClick(View view) {
			// Disable default long click action
			return true;
		}
		
		/**
		 * Tag 1 marks that the WebView has produced a picture. instantiateItem resets it to 0.
		 */
		@Override
		public void onNewPicture(WebView view, Picture picture) {
			// Mark web view
			view.setTag(1);
		}
	
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	// Do nothing on animation
	    	if (!barsAnimating) {
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                touchStartX = event.getX();
		                touchStartY = event.getY();

		            	// Mark button
		            	if (barsVisible && touchStartX < (backButton.getLeft() + backButton.getWidth()) && touchStartY < topMenu.getHeight()) {
		            		// Greys the back button while the press starts inside its area. Any
		            		// other down event restores the normal blue.
		            		backButton.setTextColor(Color.parseColor("#A0A0A0"));
		            		backButton.getCompoundDrawables()[0].setColorFilter(Color.parseColor("#A0A0A0"), PorterDuff.Mode.SRC_ATOP);
		            	} else {
		            		backButton.setTextColor(Color.parseColor("#0080FC"));
		            		backButton.getCompoundDrawables()[0].setColorFilter(Color.parseColor("#0080FC"), PorterDuff.Mode.SRC_ATOP);
		            	}
		            	break;
		            case MotionEvent.ACTION_UP:
		            	touchEndX = event.getX();
		                touchEndY = event.getY();
		            	
		            	// Unmark button
		            	if (barsVisible) {
		            		backButton.setTextColor(Color.parseColor("#0080FC"));
		            		backButton.getCompoundDrawables()[0].setColorFilter(Color.parseColor("#0080FC"), PorterDuff.Mode.SRC_ATOP);
		            	}
		            	
		            	// A tap means the finger moved less than tapSlop (8 px) vertically between
		            	// down and up. A tap in the back-button corner while bars are visible also
		            	// needs under 8 px horizontal movement.
		            	if (Math.abs(touchStartY - touchEndY) < tapSlop) { 
		                	// Close reader for back button
		                	if (barsVisible && Math.abs(touchStartX - touchEndX) < tapSlop && touchStartX < (backButton.getLeft() + backButton.getWidth()) && touchStartY < topMenu.getHeight()) {
		                		app.pendingPage = 0;
		                		finish();
		                	}
		                	// Taps in the top or bottom band show the bars, and taps in the middle
		                	// hide them. The bands use the menus' heights, which hidden menus keep
		                	// because they are made INVISIBLE, never GONE.
		                	if (!(touchStartY < (screenHeight - bottomMenu.getHeight()) && touchStartY > topMenu.getHeight())) {
		            			if (!barsVisible) {
		            				showBars(currentPage, true);
		            			}
		                	} else {
		                		if (barsVisible) {
		                			hideBars();
		                		}
		                	}
		                }
		                touchStartY = 0;
		                touchEndY = 0;
		                touchStartX = 0;
		                touchEndX = 0;
		                break;
		            default:
		            	break;
		        }
		        
		        // Consume event if bars are visible
		        if (barsVisible) {
		        	// Returning true while bars are visible stops the WebView from scrolling or
		        	// following links under the menus. While they are hidden, the page gets the
		        	// touch.
		        	return true;
		        } else {
		        	return false;
		        }
	    	} else {
	    		// Consume event on animation
	    		return true;
	    	}
	    }
	}

	/**
	 * tag is the 1-based category number, and the colours and name come from entry tag - 1.
	 */
	private View createCategoryView(int tag, View.OnClickListener listener) {
		LinearLayout thumbView = new LinearLayout(this);
		thumbView.setGravity(Gravity.CENTER);
		thumbView.setOrientation(LinearLayout.VERTICAL);
		thumbView.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
		thumbView.setOnClickListener(listener);
		thumbView.setBackgroundColor(Color.parseColor(categoryBackgrounds.get(tag - 1)));
		
		// Add text view
		TextView textView = new TextView(this);
		textView.setText(categoryNames.get(tag - 1));
		textView.setTextColor(Color.parseColor(categoryTextColors.get(tag - 1)));
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		textView.setLayoutParams(textViewParams);
		
		// Set thumbnail tag
		thumbView.setTag(tag);
		
		// Add widgets
		thumbView.addView(textView);

		return thumbView;
	}

	/**
	 * Builds a thumbnail with image at child 0 and page number at child 1, tagged with the 1-based
	 * page number. It returns null once pages.size() thumbnails exist.
	 */
	private View createPageThumb(String thumbPath, int tag, View.OnClickListener listener) {
		// Thumbnail is null when all thumbnails are already created
		LinearLayout thumbView = null;
		
		// Create thumbnail
		if (loadedThumbs < pages.size()) {
			// Create thumb view
			thumbView = new LinearLayout(this);
			thumbView.setGravity(Gravity.CENTER);
			thumbView.setOrientation(LinearLayout.VERTICAL);
			thumbView.setPadding(thumbMargin, thumbMargin, thumbMargin, thumbMargin);
			thumbView.setOnClickListener(listener);
			thumbView.setBackgroundColor(Color.parseColor(categoryBackgrounds.get(pages.get(tag - 1).categoryIndex)));
			
			// Add image view
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(thumbWidth, thumbHeight));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Save image view
			thumbViews[tag - 1] = imageView;
			
			// Add text view
			TextView textView = new TextView(this);
			textView.setText(String.valueOf(tag));
			textView.setTextColor(Color.parseColor(categoryTextColors.get(pages.get(tag - 1).categoryIndex)));
			RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			textView.setLayoutParams(textViewParams);
			
			// Set thumbnail tag
			thumbView.setTag(tag);
			
			// Add widgets
			thumbView.addView(imageView);
			thumbView.addView(textView);

			// Load image
			imageLoader.displayImage("file://" + thumbPath, imageView);
			
			// Increment loaded thumbs count
			loadedThumbs++;
		}

		return thumbView;
	}

	// Show menu bar
	private void showBars(int selectedThumbNumber, boolean smoothScroll) {
		// Show bars only if animation finished
		if (!barsAnimating) {
			// Set pending page
			app.pendingPage = selectedThumbNumber + 1;

			// Set visibility & alpha before animation
			bottomMenu.setVisibility(View.VISIBLE);
			// Views become visible at alpha 0 first so the fade starts from transparent.
			bottomMenu.setAlpha(0);
			topMenu.setVisibility(View.VISIBLE);
			topMenu.setAlpha(0);
			shadeView.setVisibility(View.VISIBLE);
			shadeView.setAlpha(0.0f);
			
			// Set animation flag
			barsAnimating = true;

			// Show status bar
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// Start animation
			bottomMenu.animate().translationY(0).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// barsVisible turns true only when the fade-in ends. Until then barsAnimating
					// blocks taps and any further show or hide.
					super.onAnimationEnd(animation);
					
					// Reset animation flag
					barsAnimating = false;
					
					// Set visible flag
					barsVisible = true;
				}
			});

			// Animate top menu
			topMenu.animate().translationY(0).alpha(1.0f);

			// Animate shade view
			shadeView.animate().alpha(1.0f);

			// Validate selected thumb number
			if (selectedThumbNumber >= pages.size()) {
				selectedThumbNumber = 0;
			}

			// Scroll toolbar to the selected thumbnail
			if (smoothScroll) {
				// Centres the selected thumbnail. Each slot is thumbWidth + 2 * thumbMargin wide.
				// Example: width 240, margin 8, screen 1080, index 3 gives 256 * 3 - (1080 - 256)
				// / 2 = 356. Early pages give a negative offset.
				navigatorScroll.smoothScrollTo((thumbMargin * 2 + thumbWidth) * selectedThumbNumber - (screenWidth - (thumbWidth + thumbMargin * 2)) / 2, 0);
			}
		}
	}

	// Handles page link
	private void handlePageLink(Uri uri) {
		if (uri.getHost().equalsIgnoreCase("page")) {
			List<String> pathSegments = uri.getPathSegments();
			if (pathSegments.size() > 0) {
				int targetPageNumber;
				try {
					targetPageNumber = Integer.parseInt(pathSegments.get(0));
				} catch (NumberFormatException e) {
					return;
				}
				if (targetPageNumber > 0 && targetPageNumber <= pages.size()) {
					viewPager.setCurrentItem(targetPageNumber - 1);
				}
			}
		}
	}
	
	// Loads page properties
	private void loadPages(Map<String, ?> dict) {
		ArrayList<?> pageDictionaries = (ArrayList<?>)dict.get("pages");

		for (Object pageDictionary : pageDictionaries) {
			Map<?, ?> pageDict = (Map<?, ?>)pageDictionary;
			// "categorie" is a 0-based index into the category lists and must parse as an integer.
			int categoryIndex = Integer.parseInt((String)pageDict.get("categorie"));
			String path = (String)pageDict.get("archive");
			boolean success = loadPage(path, categoryIndex, issueDir + path + "/" + "page.plist");
			// Loading stops at the first page whose page.plist cannot be read or parsed.
			if (!success) {
				// Close on broken page
				finish();
				Log.w("umkiosk", "Failed to load page " + path);
				break;
			}
		}
	}
	
	// Loads page properties
	private boolean loadPage(String path, int categoryIndex, String pagePlistFile) {
		boolean success = false;

		// Create new page
		PageInfo page = new PageInfo();
		
		// Set page properties (default)
		page.archiveName = path;
		page.categoryIndex = categoryIndex;
		page.sourceFile = "index.html";
		page.scalePageToFit = true;
		page.javascriptEnabled = false;
		page.zoomEnabled = true;
		page.backgroundColor = "#FFFFFF";
		
		// Add page
    	pages.add(page);
		
		// Parse page property list
		try {
			// The page is already in the list, so a read or parse failure leaves it there with the
			// defaults above. loadPages then finishes the activity.
			Map<String, ?> pageDict = PlistParser.parse(new File(pagePlistFile));
			ArrayList<?> propertyDictionaries = (ArrayList<?>)pageDict.get("content");
			// Only the first dictionary of "content" is used. For each key absent there, the
			// default is kept.
			Map<?, ?> propertyDictionary = (Map<?, ?>)propertyDictionaries.get(0);

			// Load source file path
			Object obj = localizer.getLocalized(propertyDictionary, "source");
			if (obj != null) {
				page.sourceFile = (String)obj;
			} else {
				page.sourceFile = "index.html";
			}
			
			// Load page size adaptation property
			obj = propertyDictionary.get("scalesPageToFit");
			if (obj != null) {
				page.scalePageToFit = (Boolean)obj;
			} else {
				page.scalePageToFit = true;
			}
			
			// Load javascript enabled property
			obj = propertyDictionary.get("javascript");
			if (obj != null) {
				page.javascriptEnabled = (Boolean)obj;
			} else {
				page.javascriptEnabled = false;
			}
			
			// Load zoom enabled property
			obj = propertyDictionary.get("zoom");
			if (obj != null) {
				page.zoomEnabled = (Boolean)obj;
			} else {
				page.zoomEnabled = true;
			}
			
			// Load page background color
			obj = propertyDictionary.get("backgroundColor");
			if (obj != null) {
				page.backgroundColor = (String)obj;
			} else {
				page.backgroundColor = "#FFFFFF";
			}
			
			success = true;
		} catch (PlistParseException e) {
			success = false;
		} catch (IOException e) {
			success = false;
		} 

		return success;
	}

	// Hide bars
	private void hideBars() {
		// Hide bars only if they are visible
		if (barsVisible && !barsAnimating) {
			// Reset pending page
			app.pendingPage = 0;

			// Set full screen
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Hide system UI
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

			// Set animation flag
			barsAnimating = true;

			// Start animation
			bottomMenu.animate().translationY(bottomMenu.getHeight()).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The bottom bar ends INVISIBLE, keeping its height for the touch bands in
					// onTouch. The top bar stays shifted up by its own height at alpha 0.
					super.onAnimationEnd(animation);
					// Hide shade
					shadeView.setVisibility(View.INVISIBLE);
					// Hide menu bar after translation
					bottomMenu.setVisibility(View.INVISIBLE);
					
					// Reset animation flag
					barsAnimating = false;
					
					// Reset visible flag
					barsVisible = false;
				}
			});

			// Animate top menu
			topMenu.animate().translationY(-topMenu.getHeight()).alpha(0.0f);
	
			// Animate shade view
			shadeView.animate().alpha(0.0f);
		}
	}

	// Show dialog on URL click
	private void showLinkDialog(final Uri uri) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.extlinkdialog);
		Window window = dialog.getWindow();

		// Transparent dialog background
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		// Get dialog widgets
		final Button followButton = (Button) dialog.findViewById(R.id.PositiveButton);
	    followButton.setText(getString(R.string.linkdialogFollowWord));
		final Button cancelButton = (Button) dialog.findViewById(R.id.NegativeButton);
		cancelButton.setText(getString(R.string.linkdialogCancelWord));
		final View divider = dialog.findViewById(R.id.View2);
		TextView titleView = (TextView) dialog.findViewById(R.id.textView1);
		titleView.setText(getString(R.string.linkdialogTitleWord));
		TextView messageView = (TextView) dialog.findViewById(R.id.textView2);
		messageView.setText(getString(R.string.linkdialogTextWord, uri.getScheme() + ":" + (uri.isOpaque() ? uri.getSchemeSpecificPart() : "//" + uri.getAuthority())));
        
		// Create listener for positive button
		followButton.setOnClickListener(v -> {
			// Close dialog
			dialog.dismiss();
			
			// Follow link
			try {
				// Start intent
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				
				// Report URL click
				app.getAnalyticsTracker().trackFollowLink(uri);
			} catch (Exception e) {
				// Log error
				Log.w("", "failed to start activity for " + uri.toString());
			}
		});
	    
		// Create listener for negative button
		cancelButton.setOnClickListener(v -> {
			// Close dialog
			dialog.dismiss();
		});	    

		dialog.show();
		
		// Change vertical divider size
		followButton.post(() -> {
			// Posted after show() because the button has no height until it is laid out. The
			// divider is then matched to it.
			divider.getLayoutParams().height = followButton.getHeight();
			divider.requestLayout();
		});
	}

	// Loads category properties
	private void loadCategories(Map<String, ?> dict) {
		ArrayList<?> categoriesDictionaries = (ArrayList<?>)dict.get("categories");

		// The five lists stay parallel because every category adds one entry to each, null for an
		// absent key. Index i is category i.
		for (Object categoryDictionary : categoriesDictionaries) {
			Map<?, ?> categoryDict = (Map<?, ?>)categoryDictionary;
			String name = (String)localizer.getLocalized(categoryDict, "name");
			String textColor = (String)categoryDict.get("textColor");
			String backgroundColor = (String)categoryDict.get("backgroundColor");
			String selectedTextColor = (String)categoryDict.get("selectedTextColor");
			String selectedBackground = (String)categoryDict.get("selectedBackgroundColor");
			
			// Fill category lists
			categoryNames.add(name);
			categoryTextColors.add(textColor);
			categoryBackgrounds.add(backgroundColor);
			selectedTextColors.add(selectedTextColor);
			selectedBackgrounds.add(selectedBackground);
		}
	}

	// Update page orientation
	private void updatePageOrientation(int pageNumber) {
		// Update only current page view
		if (pageNumber > 0 && pageNumber - 1 < pages.size() && pageViews[pageNumber - 1] != null) {
			// pageNumber is 1-based here. Only legacy mode reapplies zoom settings when
			// orientation flips, and otherwise just the portrait flag is tracked.
			if (legacyWebMode != 0) {
				if (!pageViews[pageNumber - 1].portrait && 
					getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// Mark view as vertical
					pageViews[pageNumber - 1].portrait = true;
					
					// Update zoom
					if (!pages.get(pageNumber - 1).zoomEnabled) {
						disableZoom(pageNumber);
					} else {
						enableZoom(pageNumber);
					}
				} else if (pageViews[pageNumber - 1].portrait && 
						getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Mark view as horizontal
					pageViews[pageNumber - 1].portrait = false;
					
					// Update zoom
					if (!pages.get(pageNumber - 1).zoomEnabled) {
						disableZoom(pageNumber);
					} else {
						enableZoom(pageNumber);
					}
				}
			} else {
				if (!pageViews[pageNumber - 1].portrait && 
					getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// Mark view as vertical
					pageViews[pageNumber - 1].portrait = true;
				} else if (pageViews[pageNumber - 1].portrait && 
						getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Mark view as horizontal
					pageViews[pageNumber - 1].portrait = false;
				}
			}
		}
	}

	// Load settings from plist
	private void loadSettings(Map<String, ?> dict) {
		Map<?, ?> settingsDict = (Map<?, ?>)dict.get("settings");
		if (settingsDict == null) return;
		if (settingsDict.get("pageSelectorBackgroundColor") != null) pageSelectorBackgroundColor = (String)settingsDict.get("pageSelectorBackgroundColor");
		if (settingsDict.get("categoriesBackgroundColor") != null) categoriesBackgroundColor = (String)settingsDict.get("categoriesBackgroundColor");
	}

	// Enable page zoom
	private void enableZoom(int pageNumber) {
		if (!pageViews[pageNumber - 1].getSettings().getBuiltInZoomControls()) {
			pageViews[pageNumber - 1].getSettings().setSupportZoom(true);
	        pageViews[pageNumber - 1].getSettings().setBuiltInZoomControls(true);
		}
		if (!pageViews[pageNumber - 1].getSettings().getUseWideViewPort()) {
	        pageViews[pageNumber - 1].getSettings().setUseWideViewPort(true);
		    pageViews[pageNumber - 1].getSettings().setLoadWithOverviewMode(true);
		}
	}

	// Disable page zoom
	private void disableZoom(int pageNumber) {
		if (pageViews[pageNumber - 1].getSettings().getBuiltInZoomControls()) {
			pageViews[pageNumber - 1].getSettings().setSupportZoom(false);
	        pageViews[pageNumber - 1].getSettings().setBuiltInZoomControls(false);
		}
		if (pageViews[pageNumber - 1].getSettings().getUseWideViewPort()) {
	        pageViews[pageNumber - 1].getSettings().setUseWideViewPort(false);
		    pageViews[pageNumber - 1].getSettings().setLoadWithOverviewMode(false);
		}
	}

	// Page changed listener
	@Override
	public void onPageSelected(final int position) {
		// Save previous and current pages
		previousPage = currentPage;
		currentPage = position;

		// Calculate page number
		pageNumber = currentPage + 1;

		// Report current page to application state
		app.currentPageNumber = position + 1;
		// Keeps the reported page number at least 1.
		if (app.currentPageNumber < 1) {
			app.currentPageNumber = 1;
		}
		
		// Clear first page flag
		if (firstPageFlag) {
			firstPageFlag = false;
		}
		
		// Pause previous view
		if (pageViews[previousPage] != null) {
			pageViews[previousPage].onPause();
		}
		
		// Activate current view
		if (pageViews[currentPage] != null)
			pageViews[currentPage].onResume();
		
		// Reset previous thumbnail
		if (selectedThumb != null) {
			int selectedIndex = (int)selectedThumb.getTag();
			int selectedCategory = pages.get(selectedIndex - 1).categoryIndex;
			selectedThumb.setBackgroundColor(Color.parseColor(categoryBackgrounds.get(selectedCategory)));
			((TextView)selectedThumb.getChildAt(1)).setTextColor(Color.parseColor(categoryTextColors.get(selectedCategory)));
		}
		
		// Mark selected thumbnail
		int pageCategory = pages.get(position).categoryIndex;
		ViewGroup container = (ViewGroup)navigatorScroll.getChildAt(0);
		// The navigator holds one thumbnail per page in page order, so child index equals pager
		// position. Child 1 of a page thumbnail is its number TextView.
		selectedThumb = (ViewGroup)container.getChildAt(position);
		selectedThumb.setBackgroundColor(Color.parseColor(selectedBackgrounds.get(pageCategory)));
		((TextView)selectedThumb.getChildAt(1)).setTextColor(Color.parseColor(selectedTextColors.get(pageCategory)));

		// Scroll navigator
		navigatorScroll.smoothScrollTo((thumbMargin * 2 + thumbWidth) * position - (screenWidth - (thumbWidth + thumbMargin * 2)) / 2, 0);

		// Report page number
		if (firstSelection && pageNumber > 1) {
			// Skip report for the first shown page
			firstSelection = false;
		} else {
			// The first selection is reported only if it lands on page 1. A first jump beyond page
			// 1, such as to the restored page in onCreate, is skipped, and every later selection
			// is reported.
			if (pageNumber > 0) {
				firstSelection = false;
	            // Format user-friendly string
	            String message = String.format(getString(R.string.pageNum), issueName, pageNumber);
	            // Report page
	            app.getAnalyticsTracker().trackScreen(this, message);
			}
		}
	}
	
	// Other methods do nothing
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}


    @Override
	public void onPageScrollStateChanged(int state) {
		// Scroll state of view pager is changed
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// Update current page
			pageNumber = currentPage + 1;
			
			// Clear first page flag
			firstPageFlag = false;

			// Scroll viewPager for JB web view if needed
			int delta = 0;
			// In legacy mode this nudges the pager 1 px toward the direction of travel once
			// scrolling settles. The first page always gets +1 and the last page always gets -1.
			// With legacyWebMode 0 the scrollBy is a no-op.
			if (currentPage == 0) {
				delta = legacyWebMode;
			} else if (currentPage == pages.size() - 1) {
				delta = -legacyWebMode;
			} else if (currentPage > previousPage) {
				delta = legacyWebMode;
			} else if (currentPage < previousPage) {
				delta = -legacyWebMode;
			}
			
			// Scroll view pager
			viewPager.scrollBy(delta, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 4356 is the request code used for search in onClick. The result carries a 1-based page
		// number, and values outside 1..pages.size() are ignored.
		if (requestCode == 4356 && resultCode == 2234) {
			// Get target page number from intent
			int targetPageNumber = intent.getIntExtra("ru.valvirel.umkiosk.Page", currentPage);

			// Validate and jump to the target page
			if (targetPageNumber > 0 && targetPageNumber <= pages.size()) {
				viewPager.setCurrentItem(targetPageNumber - 1);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Reset pending page
		app.pendingPage = 0;
		
		// Finish activity
		finish();
	}
	
	// View click listener
	@Override
	public void onClick(View view) {
		if (view == searchImage) {
			// Get intent fields
			Intent intent = getIntent();
			String vendor = intent.getStringExtra("ru.valvirel.umkiosk.VENDOR");
			String issue = intent.getStringExtra("ru.valvirel.umkiosk.ISSUE");
			// Start search
			Intent searchIntent = SearchActivity.createIntent(this, vendor, issue);
			startActivityForResult(searchIntent, 4356);
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
	        Display display = wm.getDefaultDisplay();
	        Point size = new Point();
	        display.getSize(size);
	        screenWidth = size.x;
	        screenHeight = size.y;
	 
	        // Re-get status bar height
	        statusBarHeight = getStatusBarHeight();
	        
	        // Update page bar scroll position
	        if (navigatorScroll != null) {
	        	if (pageNumber > 0) {
	        		// Recentres the current thumbnail for the new screen width, without animation.
	        		navigatorScroll.scrollTo((pageNumber - 1) * (thumbMargin * 2 + thumbWidth) - (screenWidth - (thumbWidth + thumbMargin * 2)) / 2, 0);
	        	}
	        }

	        // Update current page orientation
	        updatePageOrientation(pageNumber);
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Get intent to extract path
		Intent intent = getIntent();
    	String message = intent.getStringExtra("ru.valvirel.umkiosk.MESSAGE");

    	// Check correct issue path
    	int separatorPosition = message.indexOf("/" + "&@$#");
    	// MESSAGE holds the base path, a separator and the issue name, as built in createIntent.
    	// The separator is five characters, so the name starts at separatorPosition + 5. For
    	// "/data/x" and issue "Mag1" this yields basePath "/data/x" and issueName "Mag1". A
    	// message without the separator finishes the activity and skips all setup.
    	if (separatorPosition < 0) {
    		finish();
    	} else {
	    	// Parse issue name from intent
	    	issueName = message.substring(separatorPosition + 5, message.length());
	    	if (issueName.length() == 0) {
	    		finish();
	    		return;
	    	}
	    	
	    	// Parse base path from intent
	    	basePath = message.substring(0, separatorPosition);
	    	if (basePath.length() == 0) {
	    		finish();
	    		return;
	    	}

        	// Instantiate image loader
            imageLoader = ImageLoader.getInstance();
	        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
	
	        // Set full screen mode
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // requestWindowFeature above must run before setContentView, which comes later in this
	        // method.
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
	        // Hide system UI
	        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
	        
	        // Get screen size
	        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm == null ? null : wm.getDefaultDisplay();
	        Point size = new Point();
	        if (display != null) {
	        	display.getSize(size);
	        }
	        screenWidth = size.x;
	        screenHeight = size.y;
	        
	        // Get status bar height
	        statusBarHeight = getStatusBarHeight();
	        
	        // Check screen size
	        if (screenWidth >= screenHeight) {
	        	// smallScreen is set when the longer screen side is below 1300 px. In that case the
	        	// thumbnail sizes below are halved.
	        	smallScreen = screenWidth < 1300;
	        }
	        if (screenWidth < screenHeight) {
	        	smallScreen = screenHeight < 1300;
	        }
	        
	        // Check buggy android version
	        if (Build.VERSION.RELEASE.startsWith("4.2") || Build.VERSION.RELEASE.startsWith("4.1")) {
	        	// legacyWebMode is 1 only when the release string starts with 4.1 or 4.2. It
	        	// serves both as a flag and as the 1 px pager nudge.
	        	legacyWebMode = 1;
	        } else {
	        	legacyWebMode = 0;
	        }
	        	
	        // Set thumbnail sizes
	        thumbWidth = 240;
	        thumbHeight = 320;
	        thumbMargin = 8;
	        thumbPadding = 12;
	        
	        if (smallScreen) {
		        thumbWidth = 120;
		        thumbHeight = 160;
		        thumbMargin = 4;
		        thumbPadding = 6;
	        }
	
	        // Build issue directory path
	        issueDir = basePath + "/issue/";
	        
	        // Load issue data
	        Map<String, ?> dict;
	        int totalPages = 0;
	        try {
	        	// Load issue property list
	        	dict = PlistParser.parse(new File(issueDir + "issue.plist"));
	        	
	        	// Load page information
	        	loadPages(dict);
		        
	        	// Load app settings from issue property list
	        	loadSettings(dict);
		        
	        	// Load category information
	            loadCategories(dict);
	            
	            // Get total pages
	            totalPages = pages.size();
	        } catch (FileNotFoundException e) {
	        	e.printStackTrace();
	        	finish();
			} catch (PlistParseException e) {
				e.printStackTrace();
				finish();
			} catch (IOException e) {
	        	e.printStackTrace();
	        	finish();
			}
	
	        // Set view
	        setContentView(R.layout.activity_main);
	        
	        // Create page view array
	        pageViews = new ReaderWebView[totalPages];
	        
	        // Search listener
	        View.OnTouchListener imageTouchListener = (v, event) -> {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((ImageView)v).setColorFilter(Color.parseColor("#C0C0C0"));
						break;
					case MotionEvent.ACTION_UP:
						((ImageView)v).setColorFilter(accentColor);
						break;
					default:
						break;
				}
				// Returns false so the click listener still fires after the tint change.
				return false;
			};
	
	        // Setup search image
	        searchImage = (ImageView)findViewById(R.id.kioskSearchImage);
	        searchImage.setColorFilter(accentColor);
	        searchImage.setOnClickListener(this);
	        searchImage.setOnTouchListener(imageTouchListener);
	        
	        // Create web view client for page link handling
	        webClient = new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// file URLs load in the WebView. um links jump to a page, and http, https and
					// tel links ask for confirmation first.
					Uri targetUri = Uri.parse(url);
					// Do not intercept file scheme
					if (targetUri.getScheme().equalsIgnoreCase("file")) {
						return false;
					} else if (targetUri.getScheme().equalsIgnoreCase("um")) {
						// Handle internal page link
						handlePageLink(targetUri);
					} else if (targetUri.getScheme().equalsIgnoreCase("http") || targetUri.getScheme().equalsIgnoreCase("https") || targetUri.getScheme().equalsIgnoreCase("tel")) {
						// Handle http, https and tel links
						showLinkDialog(targetUri);
					}
					// Any other scheme is consumed and does nothing.
					return true;
				}
			};
	        
	        // Initialize web view array
	        for (int i = 0; i < totalPages; i++) {
	        	pageViews[i] = null;
			}
	
	        // Create view pager & scroll
	        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        viewPager = (ViewPager)findViewById(R.id.viewPager);
	        shadeView = findViewById(R.id.shadeView);
	        shadeView.setVisibility(View.INVISIBLE);
	        View statusBar = findViewById(R.id.statusBarView);
	        if (statusBarHeight > 0) {
	        	// Sizes the status bar spacer to the real status bar. When the height is 0, the
	        	// layout's own height is kept.
	        	statusBar.getLayoutParams().height = statusBarHeight;
	        }
	        viewPager.setAdapter(new PageAdapter());
	        // Keeps two pages on each side, so up to five page WebViews exist at once.
	        viewPager.setOffscreenPageLimit(2);
	        viewPager.setOnPageChangeListener(this);
	        
	        // Load thumbnail into navigator
	        LinearLayout navigatorLayout = (LinearLayout)findViewById(R.id.navigatorView);
	        LinearLayout categoriesLayout = (LinearLayout)findViewById(R.id.categoriesView);
	
	        // Add thumbViews to array
	        thumbViews = new ImageView[totalPages];
	        
	        // Get menu widgets
	        bottomMenu = (LinearLayout)findViewById(R.id.bottomMenu);
	        topMenu = (LinearLayout)findViewById(R.id.topMenu);
	        backButton = (TextView)findViewById(R.id.backButton);
	
	        // Set menu color from plist
	        navigatorScroll = (HScrollView)findViewById(R.id.navigatorScrollView);
	        navigatorScroll.setHorizontalScrollBarEnabled(false);
	        navigatorScroll.setBackgroundColor(Color.parseColor(pageSelectorBackgroundColor));
	        HorizontalScrollView categoriesScroll = (HorizontalScrollView)findViewById(R.id.categoriesScrollView);
	        categoriesScroll.setHorizontalScrollBarEnabled(false);
	        categoriesScroll.setBackgroundColor(Color.parseColor(categoriesBackgroundColor));
	        
			// Set pass-through touch listener for navigator
			// Returns false so the scroll view still handles its own touches.
			navigatorScroll.setOnTouchListener((v, event) -> false);
	
	        // Create category click listener
	        View.OnClickListener categoryClickListener = clicked -> {
				// Get thumb tag
				int tag = (int)clicked.getTag();
				
				// Search for the first page in selected category
				for (int i = 0; i < pages.size(); i++) {
					if (pages.get(i).categoryIndex == tag - 1) {
			        	// Scrolls so the category's first page is at the left edge. A category
			        	// with no pages does nothing.
			        	navigatorScroll.smoothScrollTo(i * (thumbWidth + thumbMargin * 2), 0);
			        	break;
					}
				}
			};
			
			// Create listener
	        View.OnClickListener thumbClickListener = clicked -> {
				// Get thumb tag
				int tag = (int)clicked.getTag();
				boolean alreadySelected = false;
				
				// Show page only if no page animation
				if (selectedThumb != null) {
					// Tapping the already selected thumbnail hides the bars and leaves the page
					// unchanged.
					if (selectedThumb == clicked) {
						if (!barsAnimating) {
							// Hide bars
							hideBars();
						}
						alreadySelected = true;
					} else {
						// Reset selected thumb
						int prevTag = (int)selectedThumb.getTag();
						selectedThumb.setBackgroundColor(Color.parseColor(categoryBackgrounds.get(pages.get(prevTag - 1).categoryIndex)));
						((TextView)selectedThumb.getChildAt(1)).setTextColor(Color.parseColor(categoryTextColors.get(pages.get(prevTag - 1).categoryIndex)));
					}
				}
				if (!alreadySelected) {
					// Mark selected thumb
					clicked.setBackgroundColor(Color.parseColor(selectedBackgrounds.get(pages.get(tag - 1).categoryIndex)));
					selectedThumb = (ViewGroup)clicked;
					((TextView)selectedThumb.getChildAt(1)).setTextColor(Color.parseColor(selectedTextColors.get(pages.get(tag - 1).categoryIndex)));
					// Thumbnail tags are 1-based page numbers, and pager items are 0-based.
					viewPager.setCurrentItem((int)selectedThumb.getTag() - 1, true);
				}
			};
	
	        // Create category thumbnails
			int totalCategoryThumbnails = 0;
	        for (int i = 0; i < categoryNames.size(); i++) {
	        	totalCategoryThumbnails++;
	        	View categoryThumb = createCategoryView(totalCategoryThumbnails, categoryClickListener);
	        	if (categoryThumb != null) {
	        		categoriesLayout.addView(categoryThumb);
	        	} else {
	        		totalCategoryThumbnails--;
	        	}
	        }

	        // Create page thumbnails
	        int totalPageThumbs = 0;
	        for (int i = 0; i < pages.size(); i++) {
	        	totalPageThumbs++;
	        	// Resolve thumbnail path
	        	String thumbPath = localizer.localizePath(issueDir + pages.get(i).archiveName + "/thumb.jpg");
	        	View thumb = createPageThumb(thumbPath, totalPageThumbs, thumbClickListener);
	        	if (thumb != null) {
	        		navigatorLayout.addView(thumb);
	        	} else {
	        		// Keeps the tag equal to the number of thumbnails actually added, so tags stay
	        		// contiguous.
	        		totalPageThumbs--;
	        	}
	        }

	        // Set menu visibility after initialization
	        bottomMenu.setVisibility(View.INVISIBLE);
	        topMenu.setVisibility(View.INVISIBLE);
	        shadeView.setVisibility(View.INVISIBLE);

	        // Check current page passed in intent
	        int targetPageNumber = -1;
	        // On re-creation by the system the PAGE extra is ignored, so the position saved in
	        // pos.txt by onStop takes over.
	        if (savedInstanceState == null) {
				// Get referenced page from intent
				targetPageNumber = intent.getIntExtra("ru.valvirel.umkiosk.PAGE", -1);
	        }

	        // Read saved page if none was passed
	        if (targetPageNumber == -1) {
	        	targetPageNumber = FileUtils.readInt(new File(basePath + "/pos.txt"));
	        }

	        // Activate page
	        if (targetPageNumber > 1 && targetPageNumber <= pages.size()) { 
	        	// Both sources give a 1-based page number. Page 1 is already item 0, so only
	        	// 2..pages.size() causes a jump. Values -1, 0 and out-of-range values are ignored.
	        	viewPager.setCurrentItem(targetPageNumber - 1);
	        }
	        
	        // Show bars if reader was re-created by system
	        if (app.pendingPage > 0) {
	        	// pendingPage is 1-based and 0 means bars hidden. showBars sets it and hideBars,
	        	// back and the back-button tap clear it, so a re-created reader reopens with bars
	        	// over the same thumbnail.
	        	showBars(app.pendingPage - 1, false);
	        }
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each WebView is detached from its parent before being destroyed.
		ReaderWebView webView;
		for (int i = 0; i < pages.size(); i++) {
			// Destroy page views if needed
			if (pageViews[i] != null) {
				webView = pageViews[i];
				ViewGroup parent = (ViewGroup)webView.getParent();
				parent.removeView(webView);
				webView.removeAllViews();
				webView.destroy();
				pageViews[i] = null;
			}
			// Destroy thumb views if needed
			if (thumbViews[i] != null) {
				thumbViews[i].setImageBitmap(null);
				thumbViews[i].destroyDrawingCache();
				thumbViews[i] = null;
			}
		}
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        for (int i = 0; i < pages.size(); i++) {
        	if (pageViews[i] != null) {
        		pageViews[i].onPause();
        	}
        }
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Resumes the current page view; off-screen ones stay paused as instantiateItem left them.
        for (int i = 0; i < pages.size(); i++) {
        	if (pageViews[i] != null && i == currentPage) {
        		pageViews[i].onResume();
        	}
        }
        // Force view pager to paint
        viewPager.invalidate();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Save current page
		int currentPageAdjusted = (currentPage + 1);
		if (currentPageAdjusted < 1) {
			currentPageAdjusted = 1;
		}
		// Stores the 1-based page number, never less than 1, for the next onCreate to read.
		FileUtils.writeText(basePath + "/pos.txt", "" + currentPageAdjusted);
	}
}
