/*
 * Shows the postpaid plan: its name, rows for the access fee, the included calls and the data, and
 * a list of bolt-ons, all read from the account's PostpaidData. onCreate draws the cached data at
 * once. If the login details are missing or need updating, it shows the spinner and starts a
 * thread that refreshes them through getLoginDetails(true). That thread then posts
 * updatePlanDetails, which hides the spinner and redraws on the main thread. The usedThread flag
 * links the refresh to updateResultsInUi, so an account error is only reported after a refresh.
 */
package au.com.velnelor.selfcare;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

public class VelnelorPostpaidPlanDetails  extends ServiceExpressActivity {

	private TextView postpaidPlanName;
	
	TableLayout itemTable;
	TableLayout boltonTable;
	
	private ProgressBar loadingProgress;

	private LinearLayout flingView1;
	private LinearLayout flingView2;
	private LinearLayout flingView3;
	
	/**
	 * Set when the refresh thread starts and cleared once an error is shown. While it is false,
	 * the first draw in onCreate never shows an account error.
	 */
	private boolean usedThread = false;
	

	final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		currentMenuItem = POSTPAID_MYPLAN_MENU_ITEM;	
		
	    setContentView(R.layout.postpaid_plan_details);
		super.onCreate(savedInstanceState); 
		
		postpaidPlanName = (TextView)findViewById(R.id.postpaid_plan_description);
		
		loadingProgress = (ProgressBar)findViewById(R.id.postpaid_plan_loading_progress);
		exitButton = (ImageView) findViewById(R.id.postpaid_plan_exit_image);
		exitButton.setOnTouchListener(exitButtonListener);
		
		itemTable = (TableLayout)findViewById(R.id.postpaid_plan_detail_item_table);
		boltonTable = (TableLayout)findViewById(R.id.postpaid_plan_detail_bolton_table);
		
		// Draws from the cached data before any refresh, so the tables are filled while the thread
		// runs.
		updateResultsInUi();
		
		flingView1 = (LinearLayout)findViewById(R.id.postpaid_plan_fling_view_1);
		flingView2 = (LinearLayout)findViewById(R.id.postpaid_plan_fling_view_2);
		flingView3 = (LinearLayout)findViewById(R.id.postpaid_plan_fling_view_3);			
	
		flingView1.setOnTouchListener(gestureListener);
		flingView2.setOnTouchListener(gestureListener);
		flingView3.setOnTouchListener(gestureListener);
		
		mainView = flingView3;
		
		ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();		
    	Account myAccount = mainApp.getAccount();
    	
    	String loginDetails = myAccount.getLoginDetails(false);
    	
    	if((loginDetails == null) || myAccount.loginDetailsNeedsUpdating()) {   		
    	
    		usedThread = true;    	
			loadingProgress.setVisibility(ProgressBar.VISIBLE);			
			
		    Thread t = new Thread()
		    {
		        public void run() {
		        	doPostpaidPlanUpdate();
		        	handler.post(updatePlanDetails);
		        }
		    };
		    t.start();			
		}
	}	

	protected void doPostpaidPlanUpdate() {
		ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
		// The return value is ignored, because updateResultsInUi reads the data from the account
		// again afterwards.
		mainApp.getAccount().getLoginDetails(true);
	}
	
	private void updateResultsInUi() {

		ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
    	PostpaidData postpaidData = mainApp.getAccount().getPostpaidData();
    	
    	ArrayList<String> boltons = postpaidData.getBoltons();
    	
    	String error = mainApp.getAccount().getError();	    	   	
    	
    	// After a failed refresh, the error is shown and the method returns without redrawing, so
    	// the rows from the first draw stay. An error starting with "Sorry," gets a note that
    	// older data is in use.
    	if(error != null && !error.equals("") && usedThread) {    		
    		usedThread = false;
    		if(error.startsWith("Sorry,")) {
    			error = error + " Data from last successful connection being used.";
    		}
    		showNetworkError(error);
    		return;
    	}		
		
		postpaidPlanName.setText(postpaidData.getPlanName());
    	    			
		// Remove rows added by an earlier update, keeping the first two
    	for (int i = itemTable.getChildCount() - 1; i >= 2; i--) {
    		itemTable.removeViewAt(i);    		
		}	
    		
    	//
		// Access Fee
    	//
		
		String monthlyAccessFee = postpaidData.getPlanPayment();
		
		// Each item is added only when its value is neither null nor empty. Each one adds a row
		// and a separator, two children in all.
		if (monthlyAccessFee != null && !monthlyAccessFee.equals("")) {	
		
			TableRow tr = new TableRow(this);
			tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			LinearLayout itemView = (LinearLayout)View.inflate(this, R.layout.postpaid_item_list, null);	
		
			TextView nameView  = (TextView)itemView.getChildAt(0);
			TextView quantityView = (TextView)itemView.getChildAt(1);		
			nameView.setText("Monthly Access Fee");
			quantityView.setText(postpaidData.getPlanPayment());
	
			tr.addView(itemView);
			itemTable.addView(tr);
			itemTable.addView(getRowSeparator());				
		}
		
		// 
		// Total Included Talk and Text
		//
		
		String totalCalls = postpaidData.getPlanTotalCalls();
		
    	if (totalCalls != null && !totalCalls.equals("")) { 
	
    		TableRow tr = new TableRow(this);
	    	tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
	    	LinearLayout itemView = (LinearLayout)View.inflate(this, R.layout.postpaid_item_list, null);	
    	
	    	TextView nameView = (TextView)itemView.getChildAt(0);	    	
	    	TextView quantityView = (TextView)itemView.getChildAt(1);
	    	nameView.setText("Included Calls and Text");	    	
	    	quantityView.setText(totalCalls);
    	
	    	tr.addView(itemView);
	    	itemTable.addView(tr);
	    	itemTable.addView(getRowSeparator());
    	}
    	
    	//
    	// Total Mobile Internet Data
    	//
    	
    	String dataAmount = postpaidData.getPlanDataAmount();
    	if (dataAmount != null && !dataAmount.equals("")) {   		
    		
	    	TableRow tr = new TableRow(this);
			tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));			
			LinearLayout itemView = (LinearLayout)View.inflate(this, R.layout.postpaid_item_list, null);	
  
			TextView nameView = (TextView)itemView.getChildAt(0);		
			TextView quantityView = (TextView)itemView.getChildAt(1);		
			nameView.setText("Mobile Internet Data");			
			quantityView.setText(dataAmount);

			tr.addView(itemView);
			itemTable.addView(tr);
			itemTable.addView(getRowSeparator());
    	}		
    	
		// Remove rows added by an earlier update, keeping the first two
    	for (int i = boltonTable.getChildCount() - 1; i >= 2; i--) {
    		boltonTable.removeViewAt(i);    		
		}	
    	
    	// When there are no bolt-ons, the table is set to GONE so it takes no space. Otherwise
    	// each bolt-on adds a row and a separator.
    	if(postpaidData.hasBoltons()) {
			for (int i = 0; i < boltons.size(); i++) {
				TableRow tr = new TableRow(this);
				tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));    	
				LinearLayout itemView = (LinearLayout)View.inflate(this, R.layout.postpaid_bolton_list, null);	
		    	
				TextView nameView = (TextView)itemView.getChildAt(0);		
				nameView.setText(boltons.get(i));				
				tr.addView(itemView);
				boltonTable.addView(tr);
				boltonTable.addView(getRowSeparator());					
			}
			
			boltonTable.setVisibility(View.VISIBLE);
		}
		else {
			boltonTable.setVisibility(View.GONE);
		}        	
	}
	
	/**
	 * Runs on the main thread once the refresh thread has finished.
	 */
	final Runnable updatePlanDetails = new Runnable(){
	    public void run(){
	    	loadingProgress.setVisibility(ProgressBar.INVISIBLE);	
	    	updateResultsInUi();
	    }
	};	
}
