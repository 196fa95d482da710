/*
 * Shows one postpaid bill's fields for the invoice number passed in the launching intent. It draws
 * first from the Account's cached details. If none are cached or the Account reports them stale,
 * it starts a background thread that asks the Account to fetch them again. The thread posts
 * updateBillDetails to a Handler created on the UI thread, so the refresh and redraw happen back
 * on the UI thread. updateResultsInUi parses the cached JSON into label/value pairs and copies
 * known labels into the TextViews, or shows a network error once after a background update. While
 * a fetch runs, a blocking dialog (nothing cached) or an inline spinner with the back arrow hidden
 * (stale cache) shows progress.
 */
package au.com.velnelor.selfcare;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelnelorPostpaidBillDetails extends ServiceExpressActivity {

	/**
	 * Key for every getBillDetails and billDetailsNeedsUpdating call on the Account; read from the
	 * "invoice_number" intent extra.
	 */
	private String invoiceNumber;
    private ProgressDialog myProgressDialog = null;
	private TextView billNumber;
	private TextView billPeriod;
	private TextView billPrevious;
	private TextView billGST;
	private TextView billBalance;
	private TextView billPayments;
	private TextView billCharges;
	private TextView billAmount;
	private TextView billDate;
	private ImageView leftArrowButton;
	/**
	 * Set only when a background fetch is started and cleared after one error is shown, so an
	 * error left on the Account from elsewhere is not reported on a plain cached draw.
	 */
	private boolean usedThread = false;
	private ProgressBar loadingProgress;
	
	private LinearLayout flingView1;
	private LinearLayout flingView2;
	private LinearLayout flingView3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		currentMenuItem = POSTPAID_BILLDETAILS_ITEM;

	    setContentView(R.layout.postpaid_bill_details);
	    	    
	    super.onCreate(savedInstanceState);	

        Bundle extras = getIntent().getExtras();
    	invoiceNumber = extras.getString("invoice_number");
    	
    	billNumber = (TextView)findViewById(R.id.postpaid_bill_details_number);
	    billPeriod = (TextView)findViewById(R.id.postpaid_bill_details_period);
	    billPrevious = (TextView)findViewById(R.id.postpaid_bill_details_previous);
		billGST = (TextView)findViewById(R.id.postpaid_bill_details_gst);
		billBalance = (TextView)findViewById(R.id.postpaid_bill_details_balance);
		billPayments = (TextView)findViewById(R.id.postpaid_bill_details_payments);
		billCharges = (TextView)findViewById(R.id.postpaid_bill_details_charges);
		billAmount = (TextView)findViewById(R.id.postpaid_bill_details_amount);
		billDate = (TextView)findViewById(R.id.postpaid_bill_details_date);
	    leftArrowButton = (ImageView)findViewById(R.id.postpaid_billdetails_go_back_image);
	    leftArrowButton.setOnClickListener(goBackListener);	    
	    exitButton = (ImageView)findViewById(R.id.postpaid_billdetails_exit_image);
	    exitButton.setOnTouchListener(exitButtonListener);
	    loadingProgress = (ProgressBar)findViewById(R.id.postpaid_billdetails_loading_progress);
	    
	    // First draw uses whatever is cached; at this point myProgressDialog is still null and
	    // usedThread false, so no dialog is dismissed and no error is shown.
	    updateResultsInUi();

	    // setup the fling view...
	    flingView1 = (LinearLayout)findViewById(R.id.postpaid_billdetails_fling_view_1);
        flingView2 = (LinearLayout)findViewById(R.id.postpaid_billdetails_fling_view_2);
        flingView3 = (LinearLayout)findViewById(R.id.postpaid_billdetails_fling_view_3);
        flingView1.setOnTouchListener(gestureListener);
	    flingView2.setOnTouchListener(gestureListener);
	    flingView3.setOnTouchListener(gestureListener);
	    
	    mainView = flingView3;	    
	    
	    ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
     	Account myAccount = mainApp.getAccount();
     	String billDetails = myAccount.getBillDetails(invoiceNumber, false);
	    // Three cases: nothing cached shows a blocking progress dialog; cached but stale shows the
	    // inline spinner and hides the back arrow; cached and fresh starts no thread.
	    if (billDetails == null || myAccount.billDetailsNeedsUpdating(invoiceNumber)) {
	    	if (billDetails == null) {
	    		myProgressDialog = ProgressDialog.show(VelnelorPostpaidBillDetails.this, "Please wait...", "Accessing account details...", true);
	    	} else {
	    		myProgressDialog = null;
	    		loadingProgress.setVisibility (View.VISIBLE);
	    		leftArrowButton.setVisibility(View.GONE);
	    	}
	    	usedThread = true;
	    	// kick off an update thread...
	    	Thread t = new Thread() {
	    		public void run() {	    			    			
	    			doBillDetailsUpdate();
	    			handler.post(updateBillDetails);
	    		}
	    	};
	    	t.start();
	    }		
	}	
	
	/**
	 * Created during construction on the UI thread, so runnables posted from the worker thread run
	 * on the UI thread, where views may be touched.
	 */
	final Handler handler = new Handler();  
	final Runnable updateBillDetails = new Runnable() {  
		// Undoes the stale-cache progress state before redrawing; in the blocking-dialog case
		// these views were never changed, so this does nothing visible.
		public void run() {  
			loadingProgress.setVisibility (View.GONE);
			leftArrowButton.setVisibility(View.VISIBLE);
			updateResultsInUi();  
		}  
	};	
	
	protected void doBillDetailsUpdate() {
		// called from a separate thread...
		ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
     	Account myAccount = mainApp.getAccount();
     	myAccount.getBillDetails(invoiceNumber, true);
	}
	
	private void updateResultsInUi() {
		// Dismissal failures are ignored, and the dialog reference is always cleared so a later
		// redraw does not try again.
		try {
			if (myProgressDialog != null) {
				myProgressDialog.dismiss();
			}
			myProgressDialog = null;
		} catch (Exception e) {}
  
		ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
     	Account myAccount = mainApp.getAccount();
     	String billDetails = myAccount.getBillDetails(invoiceNumber, false);     	
     	
     	// only report an error once, after a background update
     	String error = mainApp.getAccount().getError();
		// Returning here leaves the fields as drawn from the cache.
		if (error != null && !error.equals("") && usedThread) {
			usedThread = false;
			showNetworkError(error); 
			return;
		}    	
    	
    	Hashtable<String, String> details = new Hashtable<String, String>();
    	if (billDetails != null) {     		
    		try {
    			JSONObject json = new JSONObject(billDetails);
    			JSONArray jsonDetails = json.optJSONArray("bill_details");
    			// A document without a "bill_details" array leaves every field untouched; a
    			// JSONException likewise leaves the map empty.
    			if (jsonDetails == null) {
    				return;
    			}
        		// Each entry is a [label, value] pair; for example [["Invoice Number","123"],["Due
        		// Date","1 Jan"]] maps "Invoice Number" to "123". Entries with an empty label are
        		// skipped, and a repeated label keeps the later value.
        		for (int i = 0; i < jsonDetails.length(); i++) {
        			JSONArray jsonDetail = jsonDetails.optJSONArray(i);
        			String key = jsonDetail.optString(0);
        			if (!key.equals("")) {
        				String value = jsonDetail.optString(1);
        				details.put(key, value);
        			}
        		}    			
    		} catch (JSONException e) {
    		}     		
    	}
    	
    	// Lookups need the exact label text from the server; a label that is absent gives null
    	// here.
    	String number = details.get("Invoice Number");    	
    	String period = details.get("Account Period");
    	String previous = details.get("Previous Account");
    	String gst = details.get("GST Adjustments");
    	String balance = details.get("Balance Forward");
    	String payments = details.get("Payments & Adjustments");
    	String charges = details.get("New Charges");
    	String amount = details.get("Total Amount Due (including GST)");
    	String date = details.get("Due Date");    	

    	// Only the invoice number keeps its previous text when absent; the other fields are set to
    	// whatever the lookup returned, including null.
    	if (number != null) {
    		billNumber.setText(number);
    	}	    	    	    	
    	billPeriod.setText(period);
    	billPrevious.setText(previous);
    	billGST.setText(gst);
    	billBalance.setText(balance);
    	billPayments.setText(payments);
    	billCharges.setText(charges);
    	billAmount.setText(amount);
    	billDate.setText(date);
	}
	
}
