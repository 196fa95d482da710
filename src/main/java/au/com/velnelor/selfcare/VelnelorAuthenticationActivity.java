/*
 * Entry activity that walks the user through the license screen, the login screen and a background
 * login, then opens the prepaid or postpaid details screen. Each step is a sub-activity, and
 * onActivityResult picks the next step by request code. It shares ImagesWidgetProvider.myAccount
 * with the widget and writes the login_on_app_open flag that the widget reads. After a successful
 * login it sends the widget an update broadcast.
 */
package au.com.velnelor.selfcare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;

import java.util.Date;

public class VelnelorAuthenticationActivity extends Activity {

    public static final String PREFS_NAME = "VelnelorSelfCarePreferences";	
    
    public static String username;
	public static String password;
	public static String msisdn;
	public static int MENU_BALANCE = Menu.FIRST;
	public static int MENU_USAGE_HISTORY = Menu.FIRST + 1;
	public static int MENU_RECHARGE = Menu.FIRST;
	public static Date login_date;
	public ProgressDialog myProgressDialog;
	/**
	 * Request codes that onActivityResult uses to tell which sub-activity returned.
	 */
	static final int LOGIN_DETAILS_REQUEST = 0;	
	static final int PREPAID_BALANCE_REQUEST = 1;  // identify result
	static final int POSTPAID_USAGE_REQUEST = 2;	
	static final int LOGIN_FAILED_ID = Menu.FIRST;
	static final int LICENSE_AGREEMENT_REQUEST = 3;

	
	static final int CACHE_CHECK_TIME = 300;
    private static final String LOG_TAG = "VelnelorAuthenticationActivity";	

	public static final int SWIPE_MIN_DISTANCE = 120;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Replaces the account shared with the widget, so both work from the same loaded data.
		ImagesWidgetProvider.myAccount = new Account(this);
		ImagesWidgetProvider.myAccount.loadData();
		// Defaults to false here, so a missing key sends the user to the license screen; the
		// widget reads the same key with default true.
		boolean has_accepted_license = settings.getBoolean("has_accepted_license", false);
		Log.i(LOG_TAG, "Accepted license Value is " + has_accepted_license);
		if (!has_accepted_license) {
			// Call the License Agreement entry panel
			Intent intent = new Intent();
			intent.setClass(VelnelorAuthenticationActivity.this,VelnelorLicense.class);				
			startActivityForResult(intent, LICENSE_AGREEMENT_REQUEST);
		} else {
			onEulaAgreedTo();
		}
	}

	public void onEulaAgreedTo() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean loginOnAppOpen = settings.getBoolean("login_on_app_open", true);
		String usernameSaved = settings.getString("username", null);
		// As on the launcher, a login that was not remembered is asked for again.
		if (loginOnAppOpen || usernameSaved == null || usernameSaved.equals("") || !settings.getBoolean("remember_me", false)) {
			// A fresh, unloaded Account is installed before the login screen, so stale details do
			// not carry into the new login.
			ImagesWidgetProvider.myAccount = new Account(this);
			Intent intent = new Intent();
			intent.setClass(VelnelorAuthenticationActivity.this, VelnelorLogin.class);
			startActivityForResult(intent, LOGIN_DETAILS_REQUEST);
		} else {
			ImagesWidgetProvider.myAccount.setUsername(settings.getString("username", null)); 
			ImagesWidgetProvider.myAccount.setPassword(settings.getString("password", null)); 
			ImagesWidgetProvider.myAccount.setMsisdn(settings.getString("msisdn", null));
			// A non-empty result goes straight to the details screen; otherwise do_login runs
			// getLoginDetails(true) on a worker thread.
			String loginDetails = ImagesWidgetProvider.myAccount.getLoginDetails(false);
			if (loginDetails != null && !loginDetails.equals("")) {
				showDetails();
			} else {
				do_login();
			}
		}
	}

	/**
	 * Only LOGIN_FAILED_ID builds a dialog; any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		String message;
		switch (id) {
		case LOGIN_FAILED_ID:
			builder = new AlertDialog.Builder(this);
			message = ImagesWidgetProvider.myAccount.getError();
			
			// Not cancelable, so the OK button, which finishes the activity, is the only way out.
			builder.setMessage(message)
			.setCancelable(false)
			.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					VelnelorAuthenticationActivity.this.finish();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	public void showDetails() {

	    // Any account type other than prepaid opens the postpaid usage screen.
	    if(ImagesWidgetProvider.myAccount.getAccountType().equals("prepaid"))
		{
	        Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(VelnelorAuthenticationActivity.this,VelnelorPrepaidBalance.class);
			startActivityForResult(intent, PREPAID_BALANCE_REQUEST);
			
		}
		else
		{
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(VelnelorAuthenticationActivity.this,VelnelorPostpaidUsage.class);
			startActivityForResult(intent, POSTPAID_USAGE_REQUEST);
		}

	} 


	/**
	 * Shows a progress dialog, runs getLoginDetails(true) on a new thread, then posts the result
	 * handling back to the UI thread.
	 */
	public void do_login() {

		// Created on the UI thread, so posted runnables run there and may touch dialogs and start
		// activities.
		final Handler loginCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			public void run() {
				
				if (myProgressDialog != null)
					myProgressDialog.dismiss();
				
				// Save the login state in the shared preferences
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				if (ImagesWidgetProvider.myAccount.getError() != null) {
					VelnelorAuthenticationActivity.this.showDialog(LOGIN_FAILED_ID);
					
					// On a hard login failure the cached details are dropped and login_on_app_open
					// goes back to true, so the widget shows its login panel again.
					if(ImagesWidgetProvider.myAccount.hasLoginFailed())
					{
						editor.putBoolean("login_on_app_open", true);
						editor.remove("login_details");
						editor.remove("bill_summary");
						editor.remove("prepaid_usage");
						editor.commit();		
					}
					
				} else {
					// Set next login to occur on widget
					editor.putBoolean("login_on_app_open", false);
					// Committed before the broadcast so the widget's refresh reads false and shows
					// usage instead of the login panel.
					editor.commit();
					// The widget is updated once the flag is written, as the launcher's showDetails does.
					sendBroadcast(new Intent(VelnelorAuthenticationActivity.this, ImagesWidgetProvider.class).setAction(ImagesWidgetProvider.updateWidgetAction));
					showDetails();
				}

			}
		};
		// Shown before the thread starts, so the runnable always finds a dialog to dismiss.
		myProgressDialog = ProgressDialog.show(this, "Please wait...","Accessing Usage Details", true);

		new Thread() {
			public void run() {
				ImagesWidgetProvider.myAccount.getLoginDetails(true);
				loginCallback.post(runInUIThread);
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled login screen ends the activity; RESULT_OK starts the background login.
		if (requestCode == LOGIN_DETAILS_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				do_login();
			}
			else
			{
				// Login details failed
				// leave app
				finish();	
			}

		}
		else if (requestCode == LICENSE_AGREEMENT_REQUEST)
		{
			// Acceptance is read from preferences rather than from the result code, so it relies
			// on the license screen having stored the flag.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			boolean has_accepted_license = settings.getBoolean("has_accepted_license", false);
			
			if (has_accepted_license) {
				onEulaAgreedTo();
			} else {
				finish();
			}

		}
		else if (requestCode == PREPAID_BALANCE_REQUEST)
		{
			// Both details screens end the flow when they return, so this activity never shows
			// again on its own.
			finish();
		}
		else if (requestCode == POSTPAID_USAGE_REQUEST)
		{
			finish();
		}
	}	
}
