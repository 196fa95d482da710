/*
 * Login screen that pre-fills username, password and MSISDN from saved preferences, shows the
 * package version, and on the login button's release saves the entered details and finishes with
 * RESULT_OK. storeUserDetails decides what stays on disk. It clears cached account data whenever
 * the username changes or was never saved, and stores or removes the credentials depending on the
 * remember-me box. It then resets the application's Account and loads the typed values into it, so
 * the caller resumes with an account that matches the form.
 */
package au.com.velnelor.selfcare;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class VelnelorLogin extends ServiceExpressActivity {

	private EditText eUsername;
	private EditText ePassword;
	private EditText eMsisdn;
	private CheckBox remember_me;
	private ImageView loginButton;
	private TextView version;
		
	/**
	 * Shared with VelnelorLicense and used for both credentials and cached account data, so key
	 * names must not collide across these classes.
	 */
	public static final String PREFS_NAME = "VelnelorSelfCarePreferences";
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentMenuItem = LOGIN_ITEM;
		super.onCreate(savedInstanceState);		
	    setContentView(R.layout.login);
	    
	    this.remember_me = (CheckBox)findViewById(R.id.remember_me);
	    this.eUsername = (EditText)findViewById(R.id.username);
	    this.ePassword = (EditText)findViewById(R.id.password);
	    this.eMsisdn = (EditText)findViewById(R.id.msisdn);

	    // Restore preferences (setup fields from previous saved (if any) settings)
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    eUsername.setText(settings.getString("username", ""));
	    ePassword.setText(settings.getString("password", ""));
	    eMsisdn.setText(settings.getString("msisdn", ""));
	    // On first run nothing is saved, so the fields start empty and remember-me starts checked.
	    remember_me.setChecked(settings.getBoolean("remember_me", true));
	    	    
	    version = (TextView)findViewById(R.id.login_version_text);
	    // These defaults survive if the package lookup fails, and the label then reads "Version
	    // null (-1)".
	    int versionCode = -1;
	    String versionName = null;
		try {
			ComponentName comp = new ComponentName(this, VelnelorLogin.class);
			PackageInfo info = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("NameNotFoundException", e.toString());
		}	    
	    version.setText("Version " + versionName + " (" + versionCode + ")");
	    
	    loginButton = (ImageView)findViewById(R.id.button_login);
	    loginButton.setOnTouchListener(loginButtonListener);
	}
		
    /**
     * ACTION_DOWN returns true so this listener also gets the ACTION_UP that triggers login;
     * cancel and outside only restore the normal image and return false.
     */
    protected View.OnTouchListener loginButtonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent m) {
			final int action = m.getAction();
	        if (action == MotionEvent.ACTION_DOWN) {
	        	loginButton.setImageResource(R.drawable.btn_login_on);	      
	        } else if (action == MotionEvent.ACTION_CANCEL) {
	        	loginButton.setImageResource(R.drawable.btn_login);
	        	return false;
	        } else if (action == MotionEvent.ACTION_OUTSIDE) {
	        	loginButton.setImageResource(R.drawable.btn_login);
	        	return false;
	        } else if (action == MotionEvent.ACTION_UP) {
	        	try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				loginButton.setImageResource(R.drawable.btn_login);
	        	// Details are saved and the Account updated before finish(), so the calling
	        	// activity sees the new credentials once it resumes.
	        	storeUserDetails();
	        	
	        	// The fade-out is started only when a main view has been assigned; finish()
	        	// follows immediately either way.
	        	if (mainView != null) {
	        		// fade out this view...
	        		Animation myFadeOutAnimation = Animations.fadeOutAnimation();	
	        		mainView.startAnimation(myFadeOutAnimation);
	        	}
	        	
	        	setResult(RESULT_OK);
	        	finish();
	        }
	        return true;
		}        
	};	
	    
	/**
	 * Must run on the UI thread because it reads the EditTexts and CheckBox directly; the
	 * preference writes, the Account reset and the field updates all happen in this one call.
	 */
	private void storeUserDetails() {
    	// User has pressed the login button - update the account...
    	
    	String username = eUsername.getText().toString();
    	String password = ePassword.getText().toString();
    	String msisdn = eMsisdn.getText().toString();
    	boolean bRememberMe = remember_me.isChecked();
    	    
    	// Save user settings
 		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
 		SharedPreferences.Editor editor = settings.edit();              
 		
    	// first check to see if the new username matches the old username. if it
    	// doesn't, then we remove all the saved bill details, etc.
        String oldUsername = settings.getString("username", "");
        if (oldUsername.equals("") || (!oldUsername.equals(username))) {
        	editor.remove("login_details");
        	editor.remove("bill_summary");
        	editor.remove("prepaid_usage");
        }
         		
    	editor.putBoolean("remember_me", bRememberMe);
 		// With remember-me off the credential keys are removed, but remember_me=false is still
 		// saved, so the next launch starts unchecked with empty fields.
 		if (bRememberMe) {
 			editor.putString("username", username);
 		  	editor.putString("password", password);
 		  	editor.putString("msisdn", msisdn);
 		} else {
 			editor.remove("username");
 			editor.remove("password");
 			editor.remove("msisdn");
 		}			            
 		// commit() is synchronous, so the removals above are on disk before resetAccount reloads.
 		editor.commit();

     	ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
     	// Reloaded from the settings just written, so no data removed above stays in memory.
     	mainApp.resetAccount();
     	// The typed values go into the in-memory Account even when remember-me is off, so this
     	// session can use them although nothing was saved.
     	Account myAccount = mainApp.getAccount();
     	myAccount.setUsername(username);
     	myAccount.setPassword(password);
     	myAccount.setMsisdn(msisdn);    	
	}
	
}
