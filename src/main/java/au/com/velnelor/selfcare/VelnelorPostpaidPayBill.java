/*
 * Collects card details to pay a postpaid bill, checks them, asks the user to confirm and then
 * sends the payment on a worker thread. Releasing the pay button runs isDataValid, which copies
 * the form into the card fields and sets error, and then shows either the confirm dialog or the
 * error dialog. Confirm starts performCreditTransaction, whose thread runs doPayBillAction and
 * then posts updatePayBill back through handler. updateResultsInUi reads payBillResult, sets error
 * or message, and shows the matching dialog. The card fields, error, message and payBillResult are
 * shared between these steps, so isDataValid must fill them before doPayBillAction reads them.
 */
package au.com.velnelor.selfcare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class VelnelorPostpaidPayBill extends ServiceExpressActivity {

	/**
	 * Raw response from payPostpaidBill, written on the worker thread and read by
	 * updateResultsInUi. When it is null, the error text is taken from the account instead.
	 */
	private String payBillResult;

	private ProgressBar loadingProgress;
	private ImageView paynowButton;	
	private EditText payBillName;
	private EditText payBillNumber;
	private EditText payBillCode;
	private Spinner payBillExpiryMonth;	
	private Spinner payBillExpiryYear;
	private EditText payBillAmount;

	private ProgressDialog myProgressDialog;
	private LinearLayout flingView1;
	private LinearLayout flingView2;
	private LinearLayout flingView3;
	/**
	 * Null means no error is pending. It is set by isDataValid, doPayBillAction and
	 * updateResultsInUi. DIALOG_ERROR shows this text, or a default text when it is null.
	 */
	String error = null;
	/**
	 * Success text. When it is empty or null, DIALOG_SUCCESS shows a default text instead.
	 */
	String message = "";
	
	/**
	 * Built with the no-argument constructor while the activity is created, so it is bound to the
	 * main thread's looper and the runnables posted to it run there.
	 */
	final Handler handler = new Handler();
	
	private String creditCardName;
    private String creditCardNumber;
    private String creditCardType;    
    private String creditCardSecurityCode;
    /**
     * Holds the zero-based spinner position (0 is the first month) until doPayBillAction turns it
     * into a month number.
     */
    private int creditCardExpiryMonth;
    private int creditCardExpiryYear;    
    private String payAmount;    
    
    /**
     * These ids are passed to showDialog.
     */
    final static int DIALOG_CHECK = 0;
    final static int DIALOG_ERROR = 1;
    final static int DIALOG_SUCCESS = 2;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		currentMenuItem = POSTPAID_PAYBILL_MENU_ITEM;
		
	    setContentView(R.layout.postpaid_pay_bill);
		super.onCreate(savedInstanceState); 
		
		loadingProgress = (ProgressBar)findViewById(R.id.postpaid_paybill_loading_progress);
		
		payBillName = (EditText)findViewById(R.id.postpaid_paybill_name);
		payBillNumber = (EditText)findViewById(R.id.postpaid_paybill_number);
		payBillCode = (EditText)findViewById(R.id.postpaid_paybill_code);
		payBillExpiryMonth = (Spinner)findViewById(R.id.postpaid_paybill_expiry_month);
		payBillExpiryYear = (Spinner)findViewById(R.id.postpaid_paybill_expiry_year);
		payBillAmount = (EditText)findViewById(R.id.postpaid_paybill_amount);	
		paynowButton = (ImageView)findViewById(R.id.postpaid_credit_button);	
		
		ArrayList<CharSequence> monthList = new ArrayList<CharSequence>();
		String[] months = new DateFormatSymbols().getMonths();
		int i = 0;

		// DateFormatSymbols.getMonths returns thirteen entries for the Gregorian calendar, the
		// last one empty, so the loop stops at twelve. Index 0 gives "01 - " plus the first month
		// name, and index 9 gives "10 - ..." with no leading zero.
		for (i = 0; i < months.length && i != 12; i++) {
			String month = months[i];
			String number = ((i < 9) ? "0" : "") + (i + 1);
			monthList.add(number + " - " + month);
		}	
		
		ArrayAdapter<CharSequence> expiryAdapter = new ArrayAdapter<CharSequence> (this, android.R.layout.simple_spinner_item, monthList);
		expiryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		payBillExpiryMonth.setAdapter(expiryAdapter);
		
		ArrayList<CharSequence> yearList = new ArrayList<CharSequence>();
		 
        Calendar c = Calendar.getInstance();
        // Adds the current year and the next ten, eleven entries in all, so the spinner position 0
        // is always the current year.
        for (i = 0; i <= 10; i++) {        	
        	yearList.add(String.valueOf(c.get(Calendar.YEAR)));
        	c.add(Calendar.YEAR, 1);
        }		
		
		ArrayAdapter<CharSequence> expiryadapterYear = new ArrayAdapter<CharSequence> (this, android.R.layout.simple_spinner_item, yearList);
		expiryadapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		payBillExpiryYear.setAdapter(expiryadapterYear);		
		
		// Keeps the soft keyboard hidden when the screen first opens.
		this.getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
		
		ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();		
    	PostpaidData pd = mainApp.getAccount().getPostpaidData();
    	
    	// Without postpaid data, the amount field keeps the hint from its layout.
    	if(pd != null) {
    		String amountOwing = pd.getPlanPayment();
    		    		
    		payBillAmount.setHint("Amount owing - " + amountOwing);    	    			
    	}  
			
		flingView1 = (LinearLayout)findViewById(R.id.postpaid_paybill_fling_view_1);
		flingView2 = (LinearLayout)findViewById(R.id.postpaid_paybill_fling_view_2);
		flingView3 = (LinearLayout)findViewById(R.id.postpaid_paybill_fling_view_3);
		
		flingView1.setOnTouchListener(gestureListener);
		flingView2.setOnTouchListener(gestureListener);
		flingView3.setOnTouchListener(gestureListener);
		
		mainView = flingView3;
		
		exitButton = (ImageView) findViewById(R.id.postpaid_paybill_exit_image);
		exitButton.setOnTouchListener(exitButtonListener);
		
		paynowButton.setOnTouchListener(paynowButtonListener);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = super.onCreateDialog(id);
		AlertDialog.Builder builder;
		switch(id) {
		// Activity caches a dialog per id after its first creation, so the check and error dialogs
		// are removed before each show to take the current text.
		case DIALOG_CHECK:
			
			String amount = payBillAmount.getText().toString();

    		String cardNumber = payBillNumber.getText().toString();
    		// This dialog is only shown after isDataValid has passed, and it masks everything
    		// except the last four characters of the number.
    		String lastFourDigits = cardNumber.substring(cardNumber.length()-4); 	
  		
			builder = new AlertDialog.Builder(this);
			builder.setMessage("You are paying " + amount + " using Credit Card Number XXXX XXXX XXXX " 
					+ lastFourDigits).setCancelable(false)
					.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							performCreditTransaction();							
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();			
						}
					});
			dialog = builder.create();
			break;
			
		case DIALOG_ERROR:			
			// A null error falls back to a generic data-entry message.
			if (error == null) {
				error = "Error in entered data. Please try again";
			}
			
			builder = new AlertDialog.Builder(this);
			builder.setMessage(error)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// No action is needed here, because an AlertDialog button dismisses its dialog.
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});
			dialog = builder.create();	
			break;
			
		case DIALOG_SUCCESS:
			if(message == null || message.equals("")) {
				message = "Successfully performed transaction";
			}
			builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setCancelable(false)
			  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   // Acknowledging a successful payment closes the whole screen.
                   VelnelorPostpaidPayBill.this.finish();
               }
           });
			
			dialog = builder.create();					
			break;		
		}	
		return dialog;
	}
	
	/**
	 * Swaps the button image to show the pressed state. It returns true on ACTION_DOWN so that the
	 * later ACTION_UP is delivered to this listener, while cancel and outside events restore the
	 * image and return false.
	 */
	protected View.OnTouchListener paynowButtonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			
			if (action == MotionEvent.ACTION_DOWN) {
				paynowButton.setImageResource(R.drawable.btn_paynow_on);
			} else if (action == MotionEvent.ACTION_CANCEL) {				
				paynowButton.setImageResource(R.drawable.btn_paynow);
				return false;
			} else if (action == MotionEvent.ACTION_OUTSIDE) {		
				paynowButton.setImageResource(R.drawable.btn_paynow);
				return false;
			} else if (action == MotionEvent.ACTION_UP) {
				
	    		try {
	    			Thread.sleep(100);
	    		} catch (Exception e) {}		
				paynowButton.setImageResource(R.drawable.btn_paynow);
	    		
				removeDialog(DIALOG_CHECK);
				removeDialog(DIALOG_ERROR);
				// isDataValid both copies the form into the card fields and sets error, so it has
				// to run before either dialog is built.
				if (isDataValid()) {
					showDialog(DIALOG_CHECK);				
				} else {
					showDialog(DIALOG_ERROR);
				}
				
			}
			return true;
		}

	};
	
	/**
	 * Checks in a fixed order and stops at the first failure: the amount parses, the amount is
	 * above zero, the name is longer than one character, the card number passes, a card type is
	 * found, the expiry passes, and the security code suits that type. For example, an amount of
	 * "abc" fails the parse, "0" fails the zero check, and the name "A" fails the length check.
	 * Only when every check passes is error cleared to null.
	 */
	private boolean isDataValid() {
				
		creditCardName = payBillName.getText().toString();
		creditCardNumber = payBillNumber.getText().toString();
		creditCardSecurityCode = payBillCode.getText().toString();
		payAmount = payBillAmount.getText().toString();
    	// Positions 0 to 11 follow the month list order.
    	creditCardExpiryMonth = payBillExpiryMonth.getSelectedItemPosition();    	
    	String sExpiryYear = payBillExpiryYear.getSelectedItem().toString();
    	// The selected year text, such as the current year as four digits, is parsed into an int.
    	creditCardExpiryYear = new Integer(sExpiryYear);
    	
		float fPayAmount;
		
		try {
			fPayAmount = Float.parseFloat(payAmount);
		}
		catch (NumberFormatException nfe) {		
			error = "That is not a valid amount. Please try again.";
			return false;
		}
		
		boolean valid = false;
		
		if(fPayAmount <= 0) {
			error = "You must specify an amount greater than zero";
		}
		else if( creditCardName.length() <= 1) {
			error = "You must enter a name";
		}
		else if (!Tools.isCreditCardNumberValid(creditCardNumber)) {
			error = Tools.getError();		
		} 
		else {
			// The card type is also needed by the security-code check further down.
			creditCardType = Tools.getCardType(creditCardNumber);
			if(creditCardType == null) {				
    			error = "This is not a valid credit card. Please try again"; 	
			} 
        	else if (!Tools.isExpiryDateValid(creditCardExpiryYear, creditCardExpiryMonth)) {
        		error = "This card has expired. Please try another card with a valid expiry date";
        	}
        	else if (!Tools.isCreditCardSecurityCodeValid(creditCardSecurityCode, creditCardType)) {        		
				error = "You must enter a valid security code";				
			}			
			else {
				error = null;
				valid = true; 				
			}
		}			
		return valid;
		
	}
	
	/**
	 * Shows an indeterminate progress dialog and runs the network call on a new thread. The result
	 * goes back through handler, because views may only be changed on the main thread.
	 */
	private void performCreditTransaction() {
		
		myProgressDialog = ProgressDialog.show(this, "Please wait...",
		"Sending payment details...", true);

	    Thread t = new Thread()
	    {
	        public void run() {
	        	doPayBillAction();
	        	handler.post(updatePayBill);
	        }
	    };
	    t.start();		
	}
		

	/**
	 * Runs on the worker thread. It takes the account number from the parsed login details and
	 * turns the card number and expiry into the separate pieces that payPostpaidBill accepts.
	 */
	protected void doPayBillAction() {
		
		ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
    	String loginDetails = mainApp.getAccount().getLoginDetails(false);  
    	PostpaidData pd = PostpaidData.parse(loginDetails);
	
    	String accountNumber = pd.getAccountNumber();  
		
	    // Split the card number into groups of four digits
	    ArrayList<String> cardParts = new ArrayList<String>();
	    int size = creditCardNumber.length();
	    
	    int endPos;
	    
	    // Splits the number into groups of four, e.g. 16 digits "1234567890123456" gives "1234",
	    // "5678", "9012", "3456"; the last group takes what is left, so 13 digits give 4, 4, 4 and 1.
	    for (int startPos = 0; startPos < size; startPos += 4) {
	    	endPos = startPos + 4;
	    	if (endPos >= size) {
	    		endPos = size;
	    	}
	    	cardParts.add(creditCardNumber.substring(startPos, endPos));
	    }	
	    
    	// Turns the zero-based position into a month number with two digits. Position 2 becomes 3
    	// and then "03", and position 10 becomes "11".
    	creditCardExpiryMonth = creditCardExpiryMonth + 1;
    	String expiryMonth = String.valueOf(creditCardExpiryMonth);
    	if(creditCardExpiryMonth < 10){
    		expiryMonth = "0" + expiryMonth;
    	}
    	// Keeps only the last two digits of the four-digit year.
    	String expiryYear =  String.valueOf(creditCardExpiryYear).substring(2);
	
		// Only a card number of 13 to 16 characters splits into exactly four groups. Twelve
		// characters give three groups, and seventeen give five.
		if (cardParts.size() == 4) {

			String numberPart4 = cardParts.get(0);
			String numberPart8 = cardParts.get(1);
			String numberPart12 = cardParts.get(2);
			String numberPart16 = cardParts.get(3);

			payBillResult = mainApp.getAccount().payPostpaidBill(
					accountNumber, 
					payAmount,
					numberPart4,
					numberPart8,
					numberPart12,
					numberPart16,					
					expiryMonth, 
					expiryYear, 
					creditCardSecurityCode);
		} else {
			error = "Too many card parts! This should not be happening";
		}	
		
	}
	/**
	 * Runs on the main thread through updatePayBill. A null result takes the account's error.
	 * Otherwise the JSON's non-empty receiptNo becomes the success message, while a missing
	 * receiptNo takes the "reason" text and an unparsable reply takes a network message.
	 */
	private void updateResultsInUi() {
		
    	myProgressDialog.dismiss();
    	
    	loadingProgress.setVisibility(ProgressBar.INVISIBLE);	
		
		ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
		if(payBillResult == null) {
			error = mainApp.getAccount().getError();			
		} else {
			
			try {
				JSONObject json = new JSONObject(payBillResult);
				String receiptNo = json.optString("receiptNo");
				// optString returns an empty string when the key is absent, so a reply without
				// receiptNo goes to the error branch.
				if(!receiptNo.equals("")) {
					message = "Your receipt number is " + receiptNo;
				} else {
					error = json.optString("reason");
				}
			}
			catch (JSONException e) {
				error = "Could not pay bill because of network difficulties";
			}			
		}

		// The error dialog is removed so that showDialog rebuilds it with the error set just
		// above.
		removeDialog(DIALOG_ERROR);
		if(error != null) {
			showDialog(DIALOG_ERROR);
		} else {
			showDialog(DIALOG_SUCCESS);
		}		
	}
	
	/**
	 * Posted from the worker thread through handler, so updateResultsInUi runs on the main thread.
	 */
	final Runnable updatePayBill = new Runnable(){
	    public void run(){
	    	updateResultsInUi();
	    }
	};
}
