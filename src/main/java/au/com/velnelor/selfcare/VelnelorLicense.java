/*
 * Shows the licence text from the bundled EULA asset and waits for the user to accept or decline
 * it. Accepting stores a has_accepted_license flag in the shared preferences file and finishes
 * with RESULT_OK. Declining finishes without writing the flag, and the back arrow finishes without
 * setting any result. Both buttons are ImageViews whose touch listeners swap between pressed and
 * normal images by hand, and they act only on ACTION_UP.
 */
package au.com.velnelor.selfcare;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class VelnelorLicense extends Activity {

	private static final String ASSET_EULA = "EULA";
	/**
	 * Same preferences file name as VelnelorLogin.PREFS_NAME, so the licence flag sits beside the
	 * saved login settings and cached account data.
	 */
	private static final String PREFS_NAME = "VelnelorSelfCarePreferences";
	private TextView licenseText;
	private ImageView acceptButton;
	private ImageView declineButton;
	private ImageView goBackImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.license);
	    
	    licenseText = (TextView)findViewById(R.id.license_text);
	    acceptButton = (ImageView)findViewById(R.id.license_button_accept);
	    declineButton = (ImageView)findViewById(R.id.license_button_decline);
	    goBackImage = (ImageView)findViewById(R.id.license_go_back_image);
	    goBackImage.setOnClickListener(goBackListener);
	    
	    // The asset is read on the UI thread during creation; if it cannot be opened or read,
	    // readEula returns "" and the view shows no text.
	    licenseText.setText(readEula(this));
	    
	    acceptButton.setOnTouchListener(acceptButtonListener);
	    declineButton.setOnTouchListener(declineButtonListener);	    

	}

	/**
	 * No setResult call here, so the caller receives the Activity default result (RESULT_CANCELED)
	 * rather than RESULT_OK.
	 */
	protected View.OnClickListener goBackListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	VelnelorLicense.this.finish();
	    }
	};
	
	/**
	 * Returning true for ACTION_DOWN keeps later events of the same gesture coming to this
	 * listener, so ACTION_UP can arrive; cancel and outside only restore the normal image and
	 * return false.
	 */
	protected View.OnTouchListener acceptButtonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent m) {
			final int action = m.getAction();
	        if (action == MotionEvent.ACTION_DOWN) {
	        	acceptButton.setImageResource(R.drawable.btn_accept_on);	      
	        } else if (action == MotionEvent.ACTION_CANCEL) {
	        	acceptButton.setImageResource(R.drawable.btn_accept);
	        	return false;
	        } else if (action == MotionEvent.ACTION_OUTSIDE) {
	        	acceptButton.setImageResource(R.drawable.btn_accept);
	        	return false;
	        } else if (action == MotionEvent.ACTION_UP) {
	        	try {
					// Pauses for 100 ms before restoring the normal image; an interruption is
					// swallowed and the accept still goes ahead.
					Thread.sleep(100);
				} catch (Exception e) {
				}
	        	acceptButton.setImageResource(R.drawable.btn_accept);
	        	
	        	// accepted, store in preferences...
	    		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putBoolean("has_accepted_license", true);
	    		// commit() writes synchronously, so the flag is on disk before finish() returns
	    		// control to the caller.
	    		editor.commit();				        
	   			        	   			            	            	
	        	setResult(Activity.RESULT_OK);
	        	finish();
	        }
	        return true;
		}      
	};	

	/**
	 * Same press handling as the accept button, but ACTION_UP writes nothing to preferences, so
	 * has_accepted_license keeps whatever value it already had.
	 */
	protected View.OnTouchListener declineButtonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent m) {
			final int action = m.getAction();
	        if (action == MotionEvent.ACTION_DOWN) {
	        	declineButton.setImageResource(R.drawable.btn_decline_on);
	        } else if (action == MotionEvent.ACTION_CANCEL) {
	        	declineButton.setImageResource(R.drawable.btn_decline);
	        	return false;
	        } else if (action == MotionEvent.ACTION_OUTSIDE) {	        	
	        	declineButton.setImageResource(R.drawable.btn_decline);
	        	return false;
	        } else if (action == MotionEvent.ACTION_UP) {
	        	try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
	        	declineButton.setImageResource(R.drawable.btn_decline);
	        	setResult(Activity.RESULT_OK);
           	 	finish();
	        }	      
	        return true;
		}
	};
	
    /**
     * Joins every line of the EULA asset, each followed by '\n'; for example, lines "A" and "B"
     * give "A\nB\n". An IOException at any point yields "" instead of partial text.
     */
    protected static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) buffer.append(line).append('\n');
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            // Runs on both the normal and the IOException return; in is still null if open()
            // itself failed, which closeStream tolerates.
            closeStream(in);
        }
    }
    
    /**
     * Closes any Closeable, skipping null and ignoring a failure to close, so it can be called
     * from a finally block without throwing.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {                
            }
        }
    }					
	
}
