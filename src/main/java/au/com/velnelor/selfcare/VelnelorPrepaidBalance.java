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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * This class updates and manages the prepaid balance page of the application.
 * 
 * 
 */
public class VelnelorPrepaidBalance extends ServiceExpressActivity
{
	public static final String OPTUSZOO_URL = "http://www.portal.example/";

	private TableLayout summaryTable;
	private TextView summaryName;
	private TextView logoutLink;
	private ImageView adImage;
	private TextView version;
	private TextView termsConditionsLink;
	private LinearLayout flingView1, flingView2, flingView3;
	private TableLayout balanceTable;
	private ProgressBar loadingProgress;
	private Thread refreshThread;

	String error = null; // Network error
	private boolean usedThread = false;

	/**
	 * Called when the activity is first created. This is where you should do
	 * all your normal static set up—create views, bind data to lists, and so
	 * on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured, otherwise it is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The menu index and layout are both set before super.onCreate runs; keep that order if
		// these lines move.
		currentMenuItem = PREPAID_USAGE_MENU_ITEM;
		setContentView(R.layout.prepaid_balance);

		super.onCreate(savedInstanceState);
		
		// Decoration for Dialog  
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		// Dims whatever lies behind this window to 75% so the page reads as a dialog over it.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.75f;
		lpWindow.windowAnimations = android.R.style.Animation_Activity;
		getWindow().setAttributes(lpWindow);

		summaryName = (TextView) findViewById(R.id.prepaid_balance_summary_name);
		adImage = (ImageView) findViewById(R.id.prepaid_balance_ad_image);
		adImage.setOnClickListener(bannerListener);

		// set version
		version = (TextView) findViewById(R.id.prepaid_balance_version_text);
		
		ComponentName comp = new ComponentName(this, VelnelorLogin.class);
        PackageInfo pinfo = null;
		// If the package lookup fails, these defaults stay, and the label reads "Version null
		// (-1)".
		int versionCode = -1;
		String versionName = null;
        try {
			pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionCode = pinfo.versionCode;
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("NameNotFoundException", e.toString());
        }

        version.setText("Version " + versionName + " (" + versionCode + ")");
		
		termsConditionsLink = (TextView) findViewById(R.id.prepaid_terms_conditions_link);
		termsConditionsLink.setOnClickListener(termsConditionsListener);

		summaryTable = (TableLayout) findViewById(R.id.prepaid_summary_table);
		balanceTable = (TableLayout) findViewById(R.id.prepaid_balance_table);

		loadingProgress = (ProgressBar) findViewById(R.id.prepaid_balance_loading_progress);
		// This first draw happens before usedThread is set, so it always renders the stored
		// details, even if an error is stored.
		updateResultsInUi();

		exitButton = (ImageView) findViewById(R.id.prepaid_balance_exit_image);
		exitButton.setOnTouchListener(exitButtonListener);

		logoutLink = (TextView) findViewById(R.id.prepaid_balance_logout_link);
		logoutLink.setOnClickListener(logoutListener);

		flingView1 = (LinearLayout) findViewById(R.id.prepaid_balance_fling_view_1);
		flingView2 = (LinearLayout) findViewById(R.id.prepaid_balance_fling_view_2);
		flingView3 = (LinearLayout) findViewById(R.id.prepaid_balance_fling_view_3);

		flingView1.setOnTouchListener(gestureListener);
		flingView2.setOnTouchListener(gestureListener);
		flingView3.setOnTouchListener(gestureListener);

		mainView = flingView3;
		registerForContextMenu(mainView);
		
		loadingProgress.setVisibility(View.VISIBLE);
		// While true, the next updateResultsInUi may show a stored error; showing it clears the
		// flag, so one refresh reports at most one error.
		usedThread = true;  // Indicates if this route is used.
		
		// The network refresh runs off the UI thread. The handler was created on the main thread,
		// so the posted runnable redraws the views there.
		refreshThread = new Thread() {
			public void run() {
				doPrepaidBalanceUpdate();
				handler.post(updatePrepaidBalance);
			}
		};
		refreshThread.start();

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Redraws from the stored details each time the page comes back to the foreground. The
		// progress bar stays while the refresh that onCreate started is still running.
		if (!refreshThread.isAlive())
			loadingProgress.setVisibility(View.INVISIBLE);
		updateResultsInUi();
	}

	final Handler handler = new Handler();

	// Create runnable for posting
	final Runnable updatePrepaidBalance = new Runnable()
	{
		public void run()
		{
			loadingProgress.setVisibility(View.INVISIBLE);
			updateResultsInUi();
		}
	};

	protected void doPrepaidBalanceUpdate()
	{
		ServiceExpressApplication mainApp = (ServiceExpressApplication) getApplicationContext();

		// Only the worker thread passes true; the UI paths read with false.
		mainApp.getAccount().getLoginDetails(true);
	}

	/*
	 * Update the results UI from the saved results, or display the network
	 * error if the update thread reported one.
	 */
	private void updateResultsInUi()
	{
		ServiceExpressApplication mainApp = (ServiceExpressApplication) getApplicationContext();
		String loginDetails = mainApp.getAccount().getLoginDetails(false);

		String error = mainApp.getAccount().getError();
		// On an error the tables are left as they were; otherwise they are rebuilt from the
		// stored details.
		if ((error != null) && !error.equals("") && usedThread ) // Thread is being used
		{
			usedThread = false;
			// Only messages starting with "Sorry," get the note about cached data.
			if (error.startsWith("Sorry,"))
				error = error + " Data from last successful connection being used.";
			showNetworkError(error);
		} 
		else
		{
			PrepaidData data = PrepaidData.parse(loginDetails);

			// replace expiry with one day before actual date
			DateFormat formatter = new SimpleDateFormat("d MMM yyyy");
			String sExpiryDate = data.getExpiry();

			Date expiryDate;
			try
			{
				// SimpleDateFormat built this way uses the device's default locale for "MMM"
				// month names; if parsing fails, the expiry text is shown unchanged.
				expiryDate = formatter.parse(sExpiryDate);
				Calendar expiryCalendar = Calendar.getInstance();
				expiryCalendar.setTime(expiryDate);
				expiryCalendar.add(Calendar.DAY_OF_MONTH, -1);
				sExpiryDate = formatter.format(expiryCalendar.getTime());
			}
			catch (ParseException e)
			{
				// should not reach here unless service returns format that
				// is not
				// in "d MMM yyyy" format
				// if it does happen, the string keeps its original value
			}

			// Row 0 (header) and the last row are kept. With 6 children, 4 are removed, then
			// Balance, separator, Expiry and separator go in at 1 to 4.
			int index = 1;

			// remove the rows between the header and the last row
			while (this.summaryTable.getChildCount() - 1 > index)
			{
				this.summaryTable.removeViewAt(index);
			}

			TableRow tr = new TableRow(this);
			tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout summaryView = (LinearLayout) View.inflate(this, R.layout.prepaid_balance_summary_list, null);
			// The summary row layout must keep the label as child 0 and the value as child 1.
			TextView nameView = (TextView) summaryView.getChildAt(0);
			TextView valueView = (TextView) summaryView.getChildAt(1);

			nameView.setText("Balance");
			valueView.setText(data.getBalance());
			tr.addView(summaryView);
			this.summaryTable.addView(tr, index++);
			this.summaryTable.addView(getRowSeparator(), index++);

			tr = new TableRow(this);
			tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			summaryView = (LinearLayout) View.inflate(this, R.layout.prepaid_balance_summary_list, null);
			nameView = (TextView) summaryView.getChildAt(0);
			valueView = (TextView) summaryView.getChildAt(1);

			nameView.setText("Expiry");
			valueView.setText(sExpiryDate);
			tr.addView(summaryView);
			this.summaryTable.addView(tr, index++);
			this.summaryTable.addView(getRowSeparator(), index++);

			summaryName.setText("My Account");

			data.reset();
			// The first three rows (0 to 2) and the last row of the balance table are kept;
			// each usage row and its separator go in from index 3.
			index = 3;

			// remove the rows between the header and the last row
			while (this.balanceTable.getChildCount() - 1 > index)
			{
				this.balanceTable.removeViewAt(index);
			}

			while (data.hasMoreElements())
			{
				Hashtable<String, String> nextUsage = data.getNextUsage();

				// A null usage adds no row and no separator.
				if (nextUsage != null)
				{
					tr = new TableRow(this);
					tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

					LinearLayout balanceView = (LinearLayout) View.inflate(this, R.layout.prepaid_balance_list, null);

					TextView nameBalanceView = (TextView) balanceView.getChildAt(0);
					TextView expiryBalanceView = (TextView) balanceView.getChildAt(1);
					// The layout order is name, expiry, value, which is not the order the
					// texts are set in below.
					TextView valueBalanceView = (TextView) balanceView.getChildAt(2);

					nameBalanceView.setText(nextUsage.get("name"));
					valueBalanceView.setText(nextUsage.get("value"));
					expiryBalanceView.setText(nextUsage.get("expiry"));

					tr.addView(balanceView);
					this.balanceTable.addView(tr, index++);
					this.balanceTable.addView(getRowSeparator(), index++);
				}
			}
		}
	}

	private View.OnClickListener bannerListener = new View.OnClickListener()
	{

		public void onClick(View v)
		{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(OPTUSZOO_URL));
			startActivity(intent);
		}

	};

	private View.OnClickListener termsConditionsListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent();
			intent.setClass(VelnelorPrepaidBalance.this, VelnelorTerms.class);
			startActivity(intent);
		}

	};

}
