/*
 * Shows the postpaid usage summary: a data-usage bar, a per-type usage table, the total cost and
 * the app version, plus links for logout, terms and a banner. onCreate builds a map from
 * five-percent steps to bar images and renders whatever the account already holds. If the login
 * details are missing or stale, it refetches them on a background thread and posts updateUsages,
 * so the screen is redrawn on the UI thread. The redraw reads the account's postpaid data and
 * draws nothing while that is null.
 */
package au.com.velnelor.selfcare;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Hashtable;

public class VelnelorPostpaidUsage extends ServiceExpressActivity {
	private TableLayout summaryTable;
	private LinearLayout flingView1, flingView2, flingView3;
	private TextView costUsageTotal, dataUsageCurrent, dataUsageTotal, dataUsagePercent, logoutLink, version, termsConditionsLink;
	private ImageView usageProgress, adImage;
	private ProgressBar loadingProgress;
	/**
	 * Maps a step from 0 to 20 to the bar image for that step times five percent, so step 7 picks
	 * the 35% image.
	 */
	private Hashtable<Integer,Integer> progressDrawables;
	/**
	 * Set when a background refetch starts; it lets the next redraw show a network error once,
	 * after which it is cleared.
	 */
	private boolean usedThread = false;
	private View dataUsageTable;
    public static final String OPTUSZOO_URL = "http://www.optuszoo.com.au/";
    
	final Handler handler = new Handler();
	final Runnable updateUsages = new Runnable() {
		public void run() {
			loadingProgress.setVisibility(View.INVISIBLE);
			updateResultsInUi();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		currentMenuItem = POSTPAID_USAGE_MENU_ITEM;
		setContentView(R.layout.postpaid_usage);
		super.onCreate(savedInstanceState);

		// Filled before the first updateResultsInUi call, which looks images up in it; keys 0 to
		// 20 cover every step the bar code asks for.
		progressDrawables = new Hashtable<Integer,Integer>();
		progressDrawables.put(0,R.drawable.img_data_usage_000);
		progressDrawables.put(1,R.drawable.img_data_usage_005);
		progressDrawables.put(2,R.drawable.img_data_usage_010);
		progressDrawables.put(3,R.drawable.img_data_usage_015);
		progressDrawables.put(4,R.drawable.img_data_usage_020);
		progressDrawables.put(5,R.drawable.img_data_usage_025);
		progressDrawables.put(6,R.drawable.img_data_usage_030);
		progressDrawables.put(7,R.drawable.img_data_usage_035);
		progressDrawables.put(8,R.drawable.img_data_usage_040);
		progressDrawables.put(9,R.drawable.img_data_usage_045);
		progressDrawables.put(10,R.drawable.img_data_usage_050);
		progressDrawables.put(11,R.drawable.img_data_usage_055);
		progressDrawables.put(12,R.drawable.img_data_usage_060);
		progressDrawables.put(13,R.drawable.img_data_usage_065);
		progressDrawables.put(14,R.drawable.img_data_usage_070);
		progressDrawables.put(15,R.drawable.img_data_usage_075);
		progressDrawables.put(16,R.drawable.img_data_usage_080);
		progressDrawables.put(17,R.drawable.img_data_usage_085);
		progressDrawables.put(18,R.drawable.img_data_usage_090);
		progressDrawables.put(19,R.drawable.img_data_usage_095);
		progressDrawables.put(20,R.drawable.img_data_usage_100);
		
		usageProgress = (ImageView) findViewById(R.id.postpaid_usage_progress_image);
		dataUsageCurrent = (TextView) findViewById(R.id.postpaid_usage_current);
		dataUsageTotal = (TextView) findViewById(R.id.postpaid_usage_total);
		dataUsagePercent = (TextView) findViewById(R.id.postpaid_usage_percent);
		costUsageTotal = (TextView) findViewById(R.id.postpaid_usage_cost_total);
		dataUsageTable = findViewById(R.id.postpaid_datausage_table);
		loadingProgress = (ProgressBar) findViewById(R.id.postpaid_usage_loading_progress);
		summaryTable = (TableLayout) findViewById(R.id.postpaid_usage_summary_table);
		adImage = (ImageView) findViewById(R.id.postpaid_usage_ad);
		adImage.setOnClickListener(bannerListener);

		/*
		 * Exit link controls exiting
		 */

		exitButton = (ImageView) findViewById(R.id.postpaid_usage_exit_image);
		exitButton.setOnTouchListener(exitButtonListener);
		
		logoutLink = (TextView) findViewById(R.id.postpaid_usage_logout_link);
		logoutLink.setOnClickListener(logoutListener);
		
		// Renders cached data at once; the spinner and refetch further down run only when that
		// data is missing or stale.
		updateResultsInUi();
		// Initialise fling views as needed for gesture detection
		flingView1 = (LinearLayout)findViewById(R.id.postpaid_usage_fling_view_1);
		flingView2 = (LinearLayout)findViewById(R.id.postpaid_usage_fling_view_2);
		flingView3 = (LinearLayout)findViewById(R.id.postpaid_usage_fling_view_3);
		flingView1.setOnTouchListener(gestureListener);
		flingView2.setOnTouchListener(gestureListener);
		flingView3.setOnTouchListener(gestureListener);
		mainView = flingView3;

		termsConditionsLink = (TextView) findViewById(R.id.postpaid_usage_terms_conditions_link);
		termsConditionsLink.setOnClickListener(termsConditionsListener);

		// Attach context menu to layout
		registerForContextMenu(mainView);

		/*
		 * Update information from ServiceExpress server
		 */
		ServiceExpressApplication mainApp = (ServiceExpressApplication) getApplicationContext();
		// See if existing result still valid
		Account myAccount = mainApp.getAccount();
		String loginDetails = myAccount.getLoginDetails(false);
		version = (TextView) findViewById(R.id.postpaid_usage_version_text);
    	// These stay at -1 and null when the package lookup fails, so the label then reads
    	// "Version null (-1)".
    	int versionCode = -1;
    	String versionName = null;
        try {
        	// The component only supplies a package name, taken from this activity's context, so
        	// the version shown is that of the installed app itself.
        	ComponentName comp = new ComponentName(VelnelorPostpaidUsage.this, VelnelorLogin.class);
        	PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
        	versionCode = pinfo.versionCode;
        	versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	Log.i("NameNotFoundException", e.toString());
        }
        version.setText("Version "+versionName+" ("+versionCode+")");
        // A refetch runs when no login details are cached or the account reports them stale;
        // otherwise the cached render stands and no thread starts.
        if (loginDetails == null || myAccount.loginDetailsNeedsUpdating()) {
			loadingProgress.setVisibility(View.VISIBLE);
			usedThread = true;
            // Network work stays off the UI thread; views are touched only in updateUsages, which
            // the handler posts back to the main thread.
            Thread t = new Thread() {
                    public void run() {
                            doUsageUpdate();
                            handler.post(updateUsages);
                    }
            };
            t.start();
		}
	}

	/**
	 * Forces a fresh fetch of login details and discards the returned string; the redraw that
	 * follows reads the account's postpaid data instead.
	 */
	protected void doUsageUpdate() {
		ServiceExpressApplication mainApp = (ServiceExpressApplication) getApplicationContext();
		Account myAccount = mainApp.getAccount();
		myAccount.getLoginDetails(true);
	}

	private void updateResultsInUi() {
		ServiceExpressApplication mainApp = (ServiceExpressApplication) getApplicationContext();
		PostpaidData postpaidData = mainApp.getAccount().getPostpaidData();
		if (postpaidData != null) {
			String error = mainApp.getAccount().getError();
			// The error appears only after a background refetch, and only once because usedThread
			// is cleared; while it is shown, the bar, table and total keep their previous
			// contents.
			if (error != null && !error.equals("") && usedThread) {
				usedThread = false;
				if (error.startsWith("Sorry,")) {
					error += " Data from last successful connection being used.";
				}
				showNetworkError(error);
			}
			else {
				/*
				 * Fill in amounts bar
				 */
				String currentUsageAmount = postpaidData.getMobileInternetQuantity();
				// Missing usage counts as "0 MB", so the parse below still finds a number followed
				// by two unit characters.
				if (currentUsageAmount == null || currentUsageAmount.equals("")) {
					currentUsageAmount = "0 MB";
				}
				String planDataAmount = postpaidData.getPlanDataAmount();
				// Without a plan allowance no percentage can be formed, so the whole bar table is
				// hidden.
				if (planDataAmount == null || planDataAmount.equals("")) {
					dataUsageTable.setVisibility(View.GONE);
				}
				else {
					dataUsageCurrent.setText(currentUsageAmount);
					dataUsageTotal.setText(planDataAmount);
					// The code takes both strings to end in a two-character unit: dropping the
					// last two characters of "350 MB" leaves "350 ", which Float parses as 350. A
					// remainder that is not a number throws NumberFormatException.
					Float fCurrentUsage = new Float(currentUsageAmount.substring(0,currentUsageAmount.length()-2));
					Float fTotalUsage = new Float(planDataAmount.substring(0,planDataAmount.length()-2));
					// For example, 350 of 1000 gives 35%. A zero plan amount makes the ratio
					// infinite, Math.round turns that into Integer.MAX_VALUE, and the bar below then
					// shows full.
					int percent = Math.round((fCurrentUsage / fTotalUsage) * 100);
					dataUsagePercent.setText("("+percent+"%)");

					// percent / 5 is integer division, so it truncates before rounding. 34% gives
					// step 6, which is the 30% image. Above 104% the step passes 20 and the full
					// image is shown, as on the widget.
					int incrementOfFive = Math.round(percent / 5);
					// A negative step, which only a negative usage value can produce, matches
					// neither branch and leaves the previous image in place.
					if (incrementOfFive >= 0 && incrementOfFive <= 20)
						usageProgress.setImageDrawable(getResources().getDrawable(progressDrawables.get(incrementOfFive)));
					else if (incrementOfFive > 20)
						usageProgress.setImageDrawable(getResources().getDrawable(progressDrawables.get(20)));
				}

				/*
				 * Fill in details
				 */
				int rowIndex = 3;
				// Skip header rows and keep the last row
				while (summaryTable.getChildCount() - 1 > rowIndex)
					summaryTable.removeViewAt(rowIndex);
				Hashtable<String, String> usage;
				// Each usage adds a row and a separator, so rowIndex grows by two per entry and
				// new rows stay above the kept last row.
				while (postpaidData.hasMoreElements()) {
					usage = postpaidData.getNextUsage();
					TableRow tr = new TableRow(this);
					tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					LinearLayout usageView = (LinearLayout) View.inflate(this, R.layout.postpaid_usage_list, null);
					TextView typeView = (TextView) usageView.getChildAt(0);
					TextView quantityView = (TextView) usageView.getChildAt(1);
					TextView amountView = (TextView) usageView.getChildAt(2);

					typeView.setText(usage.get("type"));
					quantityView.setText(usage.get("quantity"));
					amountView.setText(usage.get("amount"));

					tr.addView(usageView);

					summaryTable.addView(tr, rowIndex++);
					summaryTable.addView(getRowSeparator(), rowIndex++);
				}

				costUsageTotal.setText(postpaidData.getTotalAmount());
			}
		}
	}

	private View.OnClickListener termsConditionsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Plays the half-left rotation on mainView while the terms activity starts.
			Animation rot = Animations.rotateHalfwayLeftAnimation(mainView);
			mainView.startAnimation(rot);
			Intent intent = new Intent();
			intent.setClass(VelnelorPostpaidUsage.this, VelnelorTerms.class);
			startActivity(intent);
		}
	};

    // Set link click action
    private View.OnClickListener bannerListener = new View.OnClickListener() {
            public void onClick(View v) {
                    // ACTION_VIEW hands the banner's fixed address to whichever installed app
                    // handles web links.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(VelnelorPostpaidUsage.OPTUSZOO_URL));
                    startActivity(intent);
            }
    };
}
