/*
 * Shows the list of prepaid usage events, first from the usage JSON the account already holds and
 * then again after a background refresh. onCreate binds usageList to the list view through a
 * SimpleAdapter and fills it once. It then starts a thread that calls getPrepaidUsage(true) and
 * posts updateEvents to the handler, so updateResultsInUi runs again on the UI thread. usedThread
 * makes an account error show only once, after that fetch, and not on the first fill.
 */
package au.com.velnelor.selfcare;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class VelnelorPrepaidUsageHistory extends ServiceExpressActivity {
  
	/**
	 * Adapter rows keyed description, date and amount, matching the three text views of each item.
	 * The list is cleared and refilled in place so the adapter keeps the same list object.
	 */
	ArrayList<HashMap<String,String>> usageList;
	private SimpleAdapter usageAdapter;
	private ListView usageListView;
	private ProgressDialog myProgressDialog = null;
	private boolean usedThread = false;
	
	private TextView numberEvents;
	private ProgressBar loadingProgress;
	
	
	private LinearLayout flingView1;
	private LinearLayout flingView2;
	private LinearLayout flingView3;
	
	/**
	 * Created with the activity on the UI thread, so runnables posted from the worker thread run
	 * there.
	 */
	final Handler handler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, together with the content view, so both are in place when the
		// superclass's onCreate runs.
		currentMenuItem = PREPAID_HISTORY_MENU_ITEM;
        
        setContentView(R.layout.prepaid_usage_history);
        super.onCreate(savedInstanceState);
        
        usageList = new ArrayList<HashMap<String, String>>();
        
        // Connect usage_history list object
        usageListView = (ListView) findViewById(R.id.prepaid_usage_event_list);
        numberEvents  = (TextView) findViewById(R.id.prepaid_usage_title_items);
        loadingProgress = (ProgressBar) findViewById(R.id.prepaid_usage_loading_progress);
        
        // Load exit image
        exitButton = (ImageView) findViewById(R.id.prepaid_history_exit_image);
        exitButton.setOnTouchListener(exitButtonListener);
        
        numberEvents.setText("(" + usageList.size() + " items)");
        
        // Update values within usage list
        usageAdapter = new SimpleAdapter(this, usageList,
        		                    R.layout.prepaid_usage_event_list, new String[] {"description", "date", "amount"}, new int[] { R.id.prepaid_event_description, R.id.prepaid_event_date, R.id.prepaid_event_amount });
        usageListView.setAdapter(usageAdapter);
        
        // Connect flingViews
        flingView1 = (LinearLayout) findViewById(R.id.prepaid_history_fling_view_1);
        flingView2 = (LinearLayout) findViewById(R.id.prepaid_history_fling_view_2);
        flingView3 = (LinearLayout) findViewById(R.id.prepaid_history_fling_view_3);
        
        
        flingView1.setOnTouchListener(gestureListener);
        flingView2.setOnTouchListener(gestureListener);
        flingView3.setOnTouchListener(gestureListener);
        
        mainView = flingView3;
        
        // Show the usage data already held on the page
        updateResultsInUi();
        
        // Update from network in case a change has occurred
        ServiceExpressApplication mainApp = ((ServiceExpressApplication)getApplicationContext());
        Account myAccount = mainApp.getAccount();
        String prepaidUsage = myAccount.getPrepaidUsage(false);
    
        // With nothing cached a blocking dialog is shown. With cached data the list is already
        // filled, so only the small progress bar appears.
        if (prepaidUsage == null) {
        	myProgressDialog = ProgressDialog.show(VelnelorPrepaidUsageHistory.this,    
	               "Please wait...", "Accessing account details...", true);
        } else {
        	loadingProgress.setVisibility(ProgressBar.VISIBLE);
        }
        
        // Set only now, so the earlier updateResultsInUi call shows cached rows even if the
        // account holds an error.
        usedThread = true;
        Thread t = new Thread() {
            public void run() {
                doEventHistoryUpdate();
                handler.post(updateEvents);
            }
        };
        t.start();
    }
	
	protected void doEventHistoryUpdate() {
    	ServiceExpressApplication mainApp = ((ServiceExpressApplication)getApplicationContext());
    	Account myAccount = mainApp.getAccount();
    	myAccount.getPrepaidUsage(true);
    }
    
    final Runnable updateEvents = new Runnable() {
        public void run() {
        	loadingProgress.setVisibility(ProgressBar.INVISIBLE);
        	updateResultsInUi();
        }
    };
	
	/**
	 * Any progress dialog is dismissed first and failures are ignored, so the list update still
	 * runs. Then it either reports the account error or rebuilds usageList from the usage JSON;
	 * with no error and no data nothing changes.
	 */
	private void updateResultsInUi() {
    	
        // Remove the dialog if it exists
		try {
	          if (myProgressDialog != null) {
					myProgressDialog.dismiss();
	          } 
	          myProgressDialog = null;
		 } catch (Exception ex) { }

        // Update our UI elements based on the stored usage data
        ServiceExpressApplication mainApp = ((ServiceExpressApplication)getApplicationContext());
        String prepaidUsageJSON = mainApp.getAccount().getPrepaidUsage(false);
        String error = mainApp.getAccount().getError();
        // Example: an error "Sorry, no connection." with cached usage becomes "Sorry, no
        // connection. Data from last successful connection being used." and the list keeps its
        // previous rows.
        if ((error != null && !error.equals("")) && usedThread) {
        	usedThread = false;
        	
        	if (error.startsWith("Sorry,") && prepaidUsageJSON != null) {
        		error += " Data from last successful connection being used.";
        	}
        	
        	this.showNetworkError(error);
        	
        } else if (prepaidUsageJSON != null && !prepaidUsageJSON.equals("")) {
        	
        	PrepaidUsageData prepaidUsage = PrepaidUsageData.parse(prepaidUsageJSON);
			
        	usageList.clear();
        	int count = 0;
    		while (prepaidUsage.hasMoreElements()) {
    			Hashtable<String, String> usage = prepaidUsage.getNextEvent();
    			count++;
    			HashMap<String,String> map = new HashMap<String,String>();
    			map.put("description", usage.get("description"));
    			map.put("date", usage.get("date"));
    			map.put("amount", usage.get("amount"));
    			usageList.add(map);
    		}
    		
    		// count equals usageList.size(). More than five rows fixes the list height at 310
    		// pixels: seven events get 310, while three keep the layout's own height.
    		if (count > 5) {
    			ViewGroup.LayoutParams vglp=usageListView.getLayoutParams();
    			vglp.height = 310;
    			usageListView.setLayoutParams(vglp);
			}
    		
    		numberEvents.setText("(" + usageList.size() + " items)");
            usageAdapter.notifyDataSetChanged();
        }
    }


}
