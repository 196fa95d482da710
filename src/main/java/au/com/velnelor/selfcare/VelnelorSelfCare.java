/*
 * Entry activity that decides which screen opens at launch. onCreate resets the account and clears
 * license acceptance when the installed version code is newer than the stored one. It checks for
 * an application update at most once an hour, then either starts the license screen or goes on to
 * onEulaAgreedTo. That method chooses between the login screen and saved credentials. do_login
 * fetches login details on a worker thread and comes back to the UI thread through a Handler, and
 * showDetails opens the prepaid or postpaid screen. Each child screen is started for a result, and
 * onActivityResult ends this activity when the flow is done or abandoned.
 */
package au.com.velnelor.selfcare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.Hashtable;

public class VelnelorSelfCare extends Activity {
	
	static final int LOGIN_FAILED_ID = 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. LOGIN_FAILED_ID is a
	 * dialog id and uses a separate number space.
	 */
	static final int LOGIN_DETAILS_REQUEST = 0;
	static final int PREPAID_BALANCE_REQUEST = 1;
	static final int POSTPAID_USAGE_REQUEST = 2;
	static final int LICENSE_AGREEMENT_REQUEST = 3;
	public static final int SWIPE_MIN_DISTANCE = 120;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Seconds between update checks, which is one hour.
	 */
	private static final int UPDATE_INTERVAL = 3600;
	protected static final int UPDATE_NOTIFICATION_ID = 1;
	public static int MENU_BALANCE = 1;
	public static int MENU_USAGE_HISTORY = 2;
	public static int MENU_RECHARGE = 1;
	
	public ProgressDialog myProgressDialog;
	/**
	 * Last account error, read by onCreateDialog when it builds the login-failed message.
	 */
	private String error;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        ServiceExpressApplication mainApp = ((ServiceExpressApplication)getApplicationContext());
        mainApp.resetAccount();
        
        SharedPreferences settings = getSharedPreferences("VelnelorSelfCarePreferences", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
        
	    /*
	     * If the version code that's stored in the settings (the code of previous execution)
	     * is smaller than the code on this current execution, then show the license agreement screen.
	     */
	    int lastVersionCode = settings.getInt("last_version_code", -1);
	    int versionCode = 0; 
	    
	    try {
	        ComponentName comp = new ComponentName(this, VelnelorSelfCare.class);
	        PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	        versionCode = pinfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.i("NameNotFoundException", e.toString());
	    }
		if (versionCode > lastVersionCode) {
			editor.putInt("last_version_code", versionCode);
			editor.putBoolean("has_accepted_license", false);
			editor.commit();
		}
	  
		boolean hasAcceptedLicense = settings.getBoolean("has_accepted_license", false);
		
		/* 
		 * See if we need to update
		 */
		
		long lastUpdateTime = settings.getLong("last_update_time", 0);
		// Elapsed time in whole seconds. With no stored time the default 0 makes the gap huge, so
		// the first launch always checks; a launch 1800 seconds after the last check skips it.
		int secondsSinceLastUpdate = Math.round((System.currentTimeMillis() - lastUpdateTime)/1000);
		if (secondsSinceLastUpdate > UPDATE_INTERVAL) {
			// The time is saved before the details are fetched, so a failed or empty result still
			// waits a full interval before the next try.
			editor.putLong("last_update_time", System.currentTimeMillis());
			editor.commit();
			
			// Getting the application update information
			Hashtable<String, String> applicationDetails = mainApp.getAccount().getLatestApplicationDetails();
			
			if (applicationDetails != null) {
				String url = applicationDetails.get("url");
				String tickerText = "MyAccount Update Available";
				String notificationTitle = "MyAccount Notice";
				String notificationDesc = "New update available!";
				
				if (url != null) {
					mainApp.getAccount().showNotification(UPDATE_NOTIFICATION_ID, 
							R.drawable.icn_status_myaccount,
							tickerText,
							notificationTitle, 
							notificationDesc,
							url);
				} else {
					Log.i("Application Update URL is blank", applicationDetails.toString());
				}
			}
			
		}
		
		if (!hasAcceptedLicense) {
	    	// Launch the license agreement screen
			Intent i = new Intent();
	    	i.setClass(this, VelnelorLicense.class);
	    	startActivityForResult(i, LICENSE_AGREEMENT_REQUEST);
		} else {
			onEulaAgreedTo();
		}
       
    }
	
	public void onEulaAgreedTo() {
    	SharedPreferences settings = getSharedPreferences("VelnelorSelfCarePreferences", MODE_PRIVATE);
    	
    	boolean loginOnAppOpen = settings.getBoolean("login_on_app_open", true);
    	boolean rememberMe = settings.getBoolean("remember_me", false);
    	String usernameSaved = settings.getString("username", null);
    	String passwordSaved = settings.getString("password", null);
    	String msisdnSaved = settings.getString("msisdn", null);
    	String loginDetails = settings.getString("login_details", null);
    
    	// The login screen appears when login on open is set (the default), no username is saved,
    	// or remember me is off. Saved credentials are used only when all three checks pass.
    	if (loginOnAppOpen || usernameSaved == null || usernameSaved.equals("") || rememberMe == false) {
    		ServiceExpressApplication mainApp = ((ServiceExpressApplication)getApplicationContext());
    		mainApp.resetAccount();
	    	
    		Intent i = new Intent();
	    	i.setClass(this, VelnelorLogin.class);
	    	startActivityForResult(i, LOGIN_DETAILS_REQUEST);
    	} else {
    		ServiceExpressApplication mainApp = ((ServiceExpressApplication)getApplicationContext());
    		
    		mainApp.setUsername(usernameSaved);
    		mainApp.setPassword(passwordSaved);
    		mainApp.setMsisdn(msisdnSaved);
    		
    		// With saved credentials, login details the account already holds are shown directly;
    		// otherwise a fresh login runs.
    		loginDetails = mainApp.getAccount().getLoginDetails(false);
    		if (loginDetails == null || loginDetails.equals("")) {
    			do_login();
    		} else {
    			showDetails();
    		}
    	}
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case LOGIN_FAILED_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = error;
            builder.setTitle("Login failed");
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	Intent i = new Intent();
        	    	i.setClass(VelnelorSelfCare.this, VelnelorLogin.class);
        	    	VelnelorSelfCare.this.startActivityForResult(i, LOGIN_DETAILS_REQUEST);
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    private void showDetails() {
    	ServiceExpressApplication mainApp = ((ServiceExpressApplication)getApplicationContext());
    	
    	// Update widget
    	Intent intent = new Intent(this, ImagesWidgetProvider.class);
	    // Tells the widget provider to refresh once login details are available.
	    intent.setAction("au.com.velnelor.selfcare.ImagesWidgetProvider.ACTION_UPDATE_WIDGET");
	    intent.putExtra("msg", "Login Details");
	    this.getApplicationContext().sendBroadcast(intent);
	    
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("fade_in", true);
    	
    	// Any account type other than "prepaid" is treated as postpaid.
    	if (mainApp.getAccount().getAccountType().equals("prepaid")) {
    		Intent i = new Intent();
	    	i.setClass(this, VelnelorPrepaidBalance.class);
	    	i.putExtras(bundle);
	    	startActivityForResult(i, PREPAID_BALANCE_REQUEST);
    	} else {
    		Intent i = new Intent();
	    	i.setClass(this, VelnelorPostpaidUsage.class);
	    	i.putExtras(bundle);
	    	startActivityForResult(i, POSTPAID_USAGE_REQUEST);
    	}
	}

	/**
	 * Shows a progress dialog and fetches login details on a new thread. It then posts
	 * runInUIThread to a Handler created here on the UI thread, so dialogs, preferences and
	 * screens are handled there.
	 */
	private void do_login() {
		final Handler loginCallback = new Handler();
		Runnable runInUIThread = new Runnable() {
	        public void run() {
	        	
	        	ServiceExpressApplication mainApp = ((ServiceExpressApplication)getApplicationContext());
	        	
	        	try {
	    			if (myProgressDialog != null) {
	    				myProgressDialog.dismiss();
	    			}
	    		} catch (Exception ex) { }
	    		
	    		SharedPreferences settings = getSharedPreferences("VelnelorSelfCarePreferences", MODE_PRIVATE);
	    	    SharedPreferences.Editor editor = settings.edit();
	        		
	    		Account account = mainApp.getAccount();
	    		error = account.getError();
	    		        	
	    		// A non-null error always shows the dialog. Cached details are dropped and login
	    		// on open is turned back on only when the account reports that the login itself
	    		// failed, so other errors keep the cached data.
	    		if (error != null) {
	    			
	    			// Show login error, rebuilt so that it shows this error and not the first one
	    			VelnelorSelfCare.this.removeDialog(LOGIN_FAILED_ID);
	    			VelnelorSelfCare.this.showDialog(LOGIN_FAILED_ID);
	    			
	    			
	    			// Remove login details if the error is a login error
	        		if (account.hasLoginFailed()) {
	        			editor.putBoolean("login_on_app_open", true);
	        			editor.remove("login_details");
	        			editor.remove("bill_summary");
	        			editor.remove("prepaid_usage");
	        			editor.commit();
	        			
	        		}
	    			
	    		} else {
	    			// Display balance and usage and summary pages
	    			editor.putBoolean("login_on_app_open", false);
	    			editor.commit();
	    			
	    			showDetails();
	    			
	    		}
	        }
	    };
	    myProgressDialog = ProgressDialog.show(VelnelorSelfCare.this,    
               "Please wait", "Logging in ...", true);
        
	    new Thread() {
	        public void run() {
	        	ServiceExpressApplication mainApp = ((ServiceExpressApplication)getApplicationContext());
	        	mainApp.getAccount().getLoginDetails(true);
	        	loginCallback.post(runInUIThread);
	        }
	    }.start();

	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A login screen that returns OK starts the login fetch; any other result, such as backing
        // out, ends the app.
        if(requestCode == LOGIN_DETAILS_REQUEST) {
        	if (resultCode == Activity.RESULT_OK) {
        		// Show the login results
        		do_login();
        	} else {
        		// No further actions, exit the app
        		finish();
        	}
        } else if (requestCode == LICENSE_AGREEMENT_REQUEST) {
        	// Acceptance is judged from the stored has_accepted_license flag, not from resultCode.
        	SharedPreferences settings = getSharedPreferences("VelnelorSelfCarePreferences", MODE_PRIVATE);
    	    boolean hasAcceptedLicense = settings.getBoolean("has_accepted_license", false);
    	    
    	    if (hasAcceptedLicense) {
    	    	onEulaAgreedTo();
    	    } else {
    	    	// No further actions, exit the app
        		finish();
    	    }
        } else if (requestCode == PREPAID_BALANCE_REQUEST) {        
        	// No further actions, exit the app
    		finish();
        } else if (requestCode == POSTPAID_USAGE_REQUEST) {        
        	// No further actions, exit the app
    		finish();
        } 
    }
}
