/*
 * Shows the terms and conditions text from VelnelorLicense.readEula, with a go-back image, an exit
 * image and an OK button. The three fling views share the inherited gestureListener. flingView3
 * becomes mainView, the view the OK button rotates before the activity finishes.
 */
package au.com.velnelor.selfcare;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VelnelorTerms extends ServiceExpressActivity {

	private ImageView okButton;
	private ImageView goBackImage;
	private TextView termsConditionsText;
	
	private LinearLayout flingView1;
	private LinearLayout flingView2;
	private LinearLayout flingView3;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, like the content view, so both are in place when the
        // superclass's onCreate runs.
        currentMenuItem = TERMS_ITEM;
		
		setContentView(R.layout.terms_and_conditions);
        super.onCreate(savedInstanceState);
        
        // Connect go back image to go back functionality
        goBackImage =  (ImageView) findViewById(R.id.terms_conditions_go_back_image);
        goBackImage.setOnClickListener(goBackListener);
        
        // Connect OK button
        okButton =  (ImageView) findViewById(R.id.terms_conditions_ok);
        okButton.setOnTouchListener(okButtonListener);
        
        // Connect text
        termsConditionsText = (TextView) findViewById(R.id.terms_conditions_text);
        termsConditionsText.setText(VelnelorLicense.readEula(this));
        
        // Connect exit menu image to exit functionality
        exitButton = (ImageView) findViewById(R.id.terms_exit_image);
        exitButton.setOnTouchListener(exitButtonListener);
        
        
        // Connect flingViews
        flingView1 = (LinearLayout) findViewById(R.id.terms_fling_view_1);
        flingView2 = (LinearLayout) findViewById(R.id.terms_fling_view_2);
        flingView3 = (LinearLayout) findViewById(R.id.terms_fling_view_3);
        
        flingView1.setOnTouchListener(gestureListener);
        flingView2.setOnTouchListener(gestureListener);
        flingView3.setOnTouchListener(gestureListener);
        
        mainView = flingView3;
        
	}
	
	// Create an anonymous implementation of OnTouchListener
    protected View.OnTouchListener okButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
        	int action = event.getAction();
        	if ( action == MotionEvent.ACTION_DOWN) {
        		okButton.setImageResource(R.drawable.btn_ok_on);
        	} else if ( action == MotionEvent.ACTION_CANCEL) {
        		okButton.setImageResource(R.drawable.btn_ok);
        		return false;
        	} else if ( action == MotionEvent.ACTION_OUTSIDE) {
        		okButton.setImageResource(R.drawable.btn_ok);
        		return false;
        	} else if ( action == MotionEvent.ACTION_UP) {
        		//----pause for 100 ms--
    	        try {
    	            Thread.sleep(100);
    	        } catch (Exception e) {}
    			
    			okButton.setImageResource(R.drawable.btn_ok);
    			
	        	// Rotate animation on principal screen
	        	Animation rotateAnim = Animations.rotateHalfwayLeftAnimation(mainView);
	    		mainView.startAnimation(rotateAnim);
        				
    			finish();
        		
        	}
        		
        	
            // Every other action, such as ACTION_MOVE, is consumed without a change.
            return true;
        }
    };
}
