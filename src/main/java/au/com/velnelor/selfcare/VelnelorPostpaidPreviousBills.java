/*
 * Shows the account's previous postpaid invoices as table rows and opens a details screen when one
 * is tapped. On creation it first renders whatever bill summary the account already holds. If that
 * summary is missing or stale, it refreshes it on a background thread and posts updateInvoices
 * back through the handler, so the table is rebuilt on the UI thread. Each row's view id is BASEID
 * plus the invoice's position, which the click listener subtracts to look the invoice up again in
 * the shared static invoiceData.
 */
package au.com.velnelor.selfcare;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class VelnelorPostpaidPreviousBills extends ServiceExpressActivity {
	/**
	 * Public and static, so it is not tied to one instance; the click listener reads it, and each
	 * render replaces it with a fresh parse.
	 */
	public  static PostpaidInvoiceData invoiceData = null;
	/**
	 * Offset added to each invoice's position to form its row id; onClick subtracts it again, so
	 * row 0 gets BASEID, row 1 gets BASEID+1 and so on.
	 */
	private static final int BASEID=64738;
	private ProgressDialog myProgressDialog = null;
	private TableLayout invoiceTable;
	private LinearLayout flingView1, flingView2, flingView3;
	private ProgressBar loadingProgress = null;
	/**
	 * Set only when a refresh starts with the inline spinner; it lets updateResultsInUi show a
	 * network error once, after which it is cleared.
	 */
	private boolean usedThread = false;
	/**
	 * Starts true, so a refresh shows a blocking dialog unless the render at the top of onCreate
	 * already found cached invoices and cleared it, in which case the inline spinner is used
	 * instead.
	 */
	private boolean longishWaitRequired = true;

	final Handler handler = new Handler();
	/**
	 * Runs on the UI thread via handler.post once the background fetch ends, hiding the spinner
	 * before redrawing.
	 */
	final Runnable updateInvoices = new Runnable() {
		public void run() {
			loadingProgress.setVisibility(View.INVISIBLE);
			updateResultsInUi();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		currentMenuItem = POSTPAID_MYBILLS_MENU_ITEM;
		setContentView(R.layout.postpaid_previous_bills);
		super.onCreate(savedInstanceState);
		
		loadingProgress = (ProgressBar) findViewById(R.id.postpaid_previous_loading_progress);
		invoiceTable = (TableLayout) findViewById(R.id.postpaid_invoice_table);
		exitButton = (ImageView) findViewById(R.id.postpaid_previous_exit_image);
		exitButton.setOnTouchListener(exitButtonListener);
		
		// Draws cached data first, so the screen is filled and longishWaitRequired is settled
		// before onCreate decides how to show the refresh.
		updateResultsInUi();
		// Initialise fling views as needed for gesture detection
		flingView1 = (LinearLayout)findViewById(R.id.postpaid_previous_fling_view_1);
		flingView2 = (LinearLayout)findViewById(R.id.postpaid_previous_fling_view_2);
		flingView3 = (LinearLayout)findViewById(R.id.postpaid_previous_fling_view_3);
		flingView1.setOnTouchListener(gestureListener);
		flingView2.setOnTouchListener(gestureListener);
		flingView3.setOnTouchListener(gestureListener);
		mainView = flingView3;

		/*
		 * Get up-to-date bill summary
		 */
		ServiceExpressApplication mainApp = (ServiceExpressApplication) getApplicationContext();
		Account myAccount = mainApp.getAccount();
		// See if existing result still valid
		String billSummary = myAccount.getBillSummary(false);
		// A refresh happens only when nothing is cached or the account reports the summary as
		// stale; otherwise the cached render stands and no thread starts.
		if (billSummary == null || myAccount.billSummaryNeedsUpdating()) {
			if (longishWaitRequired) {
				myProgressDialog = ProgressDialog.show(VelnelorPostpaidPreviousBills.this, "Please wait...", "Accessing account details...", true);
			}
			else {	
				loadingProgress.setVisibility(View.VISIBLE);
				usedThread = true;
			}
            // The fetch blocks, so it runs off the UI thread; views are touched only in
            // updateInvoices, which the handler runs back on the main thread.
            Thread t = new Thread() {
                    public void run() {
                            doInvoiceUpdate();
                            handler.post(updateInvoices);
                    }
            };
            t.start();
		}
	}

	protected void doInvoiceUpdate() {
		ServiceExpressApplication mainApp = (ServiceExpressApplication) getApplicationContext();
		// With no user name the fetch is skipped, but updateInvoices is still posted, so the table
		// is redrawn from cached data.
		if (mainApp.getUsername() != null) {
			Account myAccount = mainApp.getAccount();
			myAccount.getBillSummary(true);
		}
	}

	private void updateResultsInUi() {
		// Dismiss progress dialog if showing
		try {
			if (myProgressDialog != null) {
				myProgressDialog.dismiss();
			}
			myProgressDialog = null;
		} catch (Exception e) {}
		ServiceExpressApplication mainApp = (ServiceExpressApplication) getApplicationContext();
		String error = mainApp.getAccount().getError();
		// The error appears only after a refresh that used the inline spinner, and only once
		// because usedThread is cleared; while it is shown the table keeps its previous rows.
		if (error != null && !error.equals("") && usedThread) {
			usedThread = false;
			if (error.startsWith("Sorry,")) {
				error += " Data from last successful connection being used.";
			}
			showNetworkError(error);
		}
		else {
	        String invoices = mainApp.getAccount().getBillSummary(false);
	        // When parse returns null the table is left as it was.
	        invoiceData = PostpaidInvoiceData.parse(invoices);
			if (invoiceData != null) {
				// Rewinds the enumeration so the hasMoreElements loop below walks every invoice
				// from the start.
				invoiceData.reset();
	
				// Fill out invoice details
				int rowIndex = 2;
				// Skip header rows and keep the last row
				while (invoiceTable.getChildCount() - 1 > rowIndex)
					invoiceTable.removeViewAt(rowIndex);
				// Counts from zero so each row id matches the index getInvoice expects.
				int invoiceNum = 0;
				Hashtable<String, String> invoice = null;
				while (invoiceData.hasMoreElements()) {
					invoice = invoiceData.getNextInvoice();
					TableRow tr = new TableRow(this);
					tr.setId(BASEID+(invoiceNum++));
					tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					LinearLayout invoiceView = (LinearLayout) View.inflate(this, R.layout.postpaid_invoice_list, null);
					TextView numberView = (TextView) invoiceView.getChildAt(0);
					TextView dateView = (TextView) invoiceView.getChildAt(1);
					TextView amountView = (TextView) invoiceView.getChildAt(2);

					numberView.setText(invoice.get("number"));
					dateView.setText(invoice.get("date"));
					amountView.setText(invoice.get("amount"));

					tr.addView(invoiceView);

					// Each invoice adds two children, its row and a separator, so rowIndex rises
					// by two and the kept last row stays at the bottom.
					invoiceTable.addView(tr, rowIndex++);
					invoiceTable.addView(getRowSeparator(), rowIndex++);
					// Assign click action
					tr.setOnClickListener(invoiceListener);
				}
				// Once invoices are known, later refreshes use the inline spinner instead of the
				// blocking dialog.
				if (invoiceData.getNumInvoices() > 0)
					longishWaitRequired = false;
			}
		}
	}
	
	// Set invoice click action
	private View.OnClickListener invoiceListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// Recovers the invoice position from the row id; a row with id BASEID+3 asks for
			// invoice 3.
			Hashtable<String,String> invoice = invoiceData.getInvoice(v.getId() - BASEID);
			if ( invoice != null ) {
				String invoiceNum = invoice.get("number");
				if ( invoiceNum != null ) {
					// Highlight just before starting next activity
					v.setBackgroundColor(getResources().getColor(R.color.highlight_colour));
					invoiceTable.refreshDrawableState();
					// The highlight is drawn and taken off 100 ms later
					v.postDelayed(new Runnable() {
						public void run() {
							v.setBackgroundColor(getResources().getColor(R.color.table_header_colour));
						}
					}, 100L);
					// Start up details screen
					Bundle bundle = new Bundle();
					bundle.putString("invoice_number", invoiceNum);
					Intent intent = new Intent();
					// The half rotation plays on mainView as the details activity starts; that
					// activity receives the invoice number under the key "invoice_number".
					Animation rot = Animations.rotateHalfwayRightAnimation(mainView);
					mainView.startAnimation(rot);
					intent.setClass(VelnelorPostpaidPreviousBills.this, VelnelorPostpaidBillDetails.class);
					intent.putExtras(bundle);

					startActivity(intent);
				}
			}
		}
	};
}
