/*
 * Collects a recharge amount and credit card details, checks them on the device, asks the user to
 * confirm, then sends the payment on a background thread and reports the result in a dialog. A
 * release on the pay-now button runs isDataValid, which copies the form into fields and sets
 * error, and then shows either the confirm dialog or the error dialog. Confirm calls
 * performCreditTransaction, whose thread runs doRechargeCreditAction to store the server reply in
 * payRechargeCreditResult, then posts updateRechargeCredit so updateResultsInUi parses that reply
 * on the main thread. The error and message fields carry text from validation and parsing into
 * onCreateDialog, so each dialog is removed before it is shown and rebuilt with the current text.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credit card recharge screen. It uses currentMenuItem, exitButton, exitButtonListener,
 * gestureListener and mainView, which are not declared here and come from ServiceExpressActivity.
 */
public class VelnelorPrepaidRechargeCredit extends ServiceExpressActivity
  {
      //declare variables
      private LinearLayout flingView1;    
      private LinearLayout flingView2;      
      private LinearLayout flingView3;
      private Spinner rechargeCCAmount;
      private Spinner rechargeCCExpiryMonth;
      private Spinner rechargeCCExpiryYear;
      private EditText rechargeCCNumber;
      private EditText rechargeCCName;
      private EditText rechargeCCCode;
      private ImageView paynowButton;
      
      /**
       * Created by performCreditTransaction and dismissed in updateResultsInUi, so
       * updateResultsInUi must only run after a transaction has started.
       */
      private ProgressDialog myProgressDialog;
      /**
       * Null means no problem. Set by isDataValid or updateResultsInUi and read when DIALOG_ERROR
       * is built.
       */
      String error = null;
      /**
       * Success text built by updateResultsInUi. DIALOG_SUCCESS uses a default when this is null
       * or empty.
       */
      String message = null;
      
      /**
       * Filled from the form by isDataValid and read later by the worker thread in
       * doRechargeCreditAction, so their values are the ones from the last validation.
       */
      private String payAmount,creditCardType,creditCardName,creditCardNumber,creditCardSecurityCode;
      /**
       * The month is the zero-based spinner position (0 is January). The year is the full year
       * chosen in the spinner.
       */
      int creditCardExpiryYear,creditCardExpiryMonth;
      /**
       * Raw server reply, written on the worker thread and read on the main thread after the
       * handler post. Null means the call returned nothing.
       */
      private String payRechargeCreditResult;

      static final int DATE_DIALOG_ID = 3;
      /**
       * Dialog ids used with showDialog and removeDialog and handled in onCreateDialog.
       */
      static final int DIALOG_CHECK = 0;
      static final int DIALOG_ERROR = 1;
      static final int DIALOG_SUCCESS = 2;
      
      /**
       * Made with no argument while the activity is built, so it is bound to that thread's Looper,
       * and runnables posted from the worker thread run there, where dialogs can be changed.
       */
      final Handler handler = new Handler();
      
      /**
       * Posted by the worker thread once the payment call returns.
       */
      final Runnable updateRechargeCredit = new Runnable() 
      {
          public void run() 
          {
              updateResultsInUi();
          }
      };
      
      @Override
      public void onCreate(Bundle savedInstanceState) 
      {
          // The menu item and the layout are set first, so they are in place when the base class's
          // onCreate runs.
          currentMenuItem = PREPAID_CREDIT_ITEM;
          setContentView(R.layout.prepaid_recharge_creditcard);
          super.onCreate(savedInstanceState);
          
          exitButton = (ImageView) findViewById(R.id.prepaid_credit_exit_image);
          exitButton.setOnTouchListener(exitButtonListener);
          
          rechargeCCName = (EditText)findViewById(R.id.recharge_cc_name);
          rechargeCCCode = (EditText)findViewById(R.id.recharge_cc_code);
          rechargeCCNumber = (EditText)findViewById(R.id.recharge_cc_number);
          rechargeCCAmount = (Spinner)findViewById(R.id.spinner);
          rechargeCCExpiryMonth = (Spinner)findViewById(R.id.recharge_cc_expiry_month);
          rechargeCCExpiryYear = (Spinner)findViewById(R.id.recharge_cc_expiry_year);
          paynowButton = (ImageView) findViewById(R.id.prepaid_recharge_credit_button);

          // All three panels forward touches to the shared gestureListener, so a swipe works on
          // any of them. The third panel is used as mainView.
          flingView1 = (LinearLayout) findViewById(R.id.prepaid_credit_fling_view_1);
          flingView2 = (LinearLayout) findViewById(R.id.prepaid_credit_fling_view_2);
          flingView3 = (LinearLayout) findViewById(R.id.prepaid_credit_fling_view_3);

          flingView1.setOnTouchListener(gestureListener);
          flingView2.setOnTouchListener(gestureListener);
          flingView3.setOnTouchListener(gestureListener);

          
          mainView = flingView3;
          
          ArrayList<CharSequence> monthList = new ArrayList<CharSequence>();
          String months[] = new DateFormatSymbols().getMonths();               
          // getMonths() can return a thirteenth, empty entry, so the loop stops at 12. Labels are
          // zero-padded to two digits: index 8 gives "09 - September" and index 9 gives "10 -
          // October". A label's position equals the month number minus one.
          for(int i = 0; i < months.length && i != 12; i++)
          {
              String month = months[i];
              monthList.add(((i < 9) ? "0" : "") + (i+1) + " - " + month);
          }          
          ArrayAdapter<CharSequence> expiryAdapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item, monthList);    
          expiryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          rechargeCCExpiryMonth.setAdapter(expiryAdapter); 
          
          ArrayList<CharSequence> yearList = new ArrayList<CharSequence>();
          Calendar c = Calendar.getInstance();    
          int range = 10;
          //next 10 years
          for(int i = 0; i <= range; i++){ 
               yearList.add(String.valueOf(c.get(Calendar.YEAR)));
               c.add(Calendar.YEAR, 1);
          }
          ArrayAdapter<CharSequence> expiryadapterYear = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item, yearList);    
          expiryadapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          rechargeCCExpiryYear.setAdapter(expiryadapterYear);

          // Amount labels come from a resource array. isDataValid drops the first character of the
          // chosen label.
          ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.prepaid_recharge_amount, android.R.layout.simple_spinner_item);    
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          rechargeCCAmount.setAdapter(adapter);
          paynowButton.setOnTouchListener(paynowButtonListener);
      }  
      
      @Override
      protected Dialog onCreateDialog(int id) 
      {
          // For ids not handled below, the base class's dialog is returned unchanged.
          Dialog dialog = super.onCreateDialog(id);
          AlertDialog.Builder builder;
          String payAmount,creditCardNumber,last4CC;
          switch(id) 
          {
              case DIALOG_CHECK:
                  payAmount = rechargeCCAmount.getSelectedItem().toString();
                  creditCardNumber = rechargeCCNumber.getText().toString();
                  // Keeps the last four characters, so a number ending 5678 is shown as XXXX XXXX
                  // XXXX 5678. This dialog is only shown after isDataValid has accepted the
                  // number.
                  last4CC = creditCardNumber.substring(creditCardNumber.length()-4);
                  builder = new AlertDialog.Builder(this);
                  builder.setMessage("You are paying " + payAmount + " using Credit Card Number XXXX XXXX XXXX " + last4CC)
                         .setCancelable(false)
                         .setPositiveButton("Confirm", new DialogInterface.OnClickListener() 
                         {
                             public void onClick(DialogInterface dialog, int id) 
                             {
                                 // Starts the payment with the fields captured by the last call to
                                 // isDataValid.
                                 performCreditTransaction();
                             }
                         })
                         
                         .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
                         {
                             public void onClick(DialogInterface dialog, int id) 
                             {
                                 dialog.cancel();
                             }
                         });
                        
                  dialog = builder.create();
                  break;
                  
              case DIALOG_ERROR:
                  if (error == null)
                      error = "Error in entered data. Please try again";
                  builder = new AlertDialog.Builder(this);
                  builder.setMessage(error)
                         .setCancelable(false)
                         .setPositiveButton("OK", new DialogInterface.OnClickListener() 
                         {
                             public void onClick(DialogInterface dialog, int id) 
                             {
                                 
                             }
                         });
                  dialog = builder.create();
                  break;
              
              case DIALOG_SUCCESS:
                  if (message == null || message.equals(""))
                      message = "Successfully recharged with credit card";
                  builder = new AlertDialog.Builder(this);
                  builder.setMessage(message)
                         .setTitle("Recharge Accepted")
                         .setCancelable(false)
                         .setPositiveButton("OK", new DialogInterface.OnClickListener() 
                         {
                             public void onClick(DialogInterface dialog, int id) 
                             {
                                  // Closes the screen once the user acknowledges a successful
                                  // recharge.
                                  finish();                         
                             }
                         });
                  dialog = builder.create();
                  break;
                  
              default:
                  break;
          }
          
          return dialog;
      }
      
      /**
       * Runs the checks in a fixed order: name, card number, card type, expiry, security code. The
       * first failure sets error and returns false. Only when every check passes is error cleared
       * and true returned. As a side effect, it fills the fields that doRechargeCreditAction later
       * sends.
       */
      private boolean isDataValid()
      {
          boolean valid = false;

          String sExpiryYear,sAmount;
          
          creditCardName = rechargeCCName.getText().toString();
          creditCardNumber = rechargeCCNumber.getText().toString();
          creditCardSecurityCode = rechargeCCCode.getText().toString();
          creditCardExpiryMonth = rechargeCCExpiryMonth.getSelectedItemPosition();
          sExpiryYear = rechargeCCExpiryYear.getSelectedItem().toString();
          sAmount = rechargeCCAmount.getSelectedItem().toString();
          // Turns the year label, such as "2031", into an int for the expiry check.
          creditCardExpiryYear = new Integer(sExpiryYear);

          //drop the first character of the selected amount
          payAmount = sAmount.substring(1);
          

          // An empty or one-character name is rejected.
          if (creditCardName.length() <= 1)
          {
              error = "You must enter a name";
              valid = false;
          }
          else
          {
              // When the number fails this check, the message comes from Tools.getError() instead
              // of fixed text.
              if (Tools.isCreditCardNumberValid(creditCardNumber))
              {
                  creditCardType = Tools.getCardType(creditCardNumber);
                  
                  // A number can pass the number check and still have no recognised card type.
                  // That case is rejected here.
                  if (creditCardType == null)
                  {
                      error = "This is not a valid credit card. Please try again";
                      valid = false;
                  }
                  else
                  {
                      // Takes the zero-based month, the same value the spinner returns.
                      if (!Tools.isExpiryDateValid(creditCardExpiryYear,creditCardExpiryMonth))
                      {
                          error = "This card has expired. Please try another card with a valid expiry date";
                          valid = false;
                      }
                      else
                      {
                          // Whether the code is valid depends on the card type found above.
                          if (Tools.isCreditCardSecurityCodeValid(creditCardSecurityCode,creditCardType))
                          {
                              error = null;
                              valid = true;
                          }
                          else
                          {
                              error = "You must enter a valid security code";
                              valid = false;
                          }
                      }
                  }
              }
              else
              {
                  error = Tools.getError();
                  valid = false;
              }
          }
          
          return valid;
      } 
      
      private void performCreditTransaction()
      {
          // Shows an indeterminate progress dialog that stays up until updateResultsInUi dismisses
          // it.
          myProgressDialog = ProgressDialog.show(VelnelorPrepaidRechargeCredit.this, "Please wait...", "Sending payment details...", true);
          
          Thread t = new Thread()
          {
              public void run() 
              {
                  doRechargeCreditAction();
                  // Hands the reply back through the main-thread handler, because the dialogs
                  // cannot be changed from this thread.
                  handler.post(updateRechargeCredit);
              }            
          };
          t.start();
      }
      
      /**
       * Runs on the worker thread and reads only fields set before the thread started.
       */
      protected void doRechargeCreditAction() 
      {
          ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();    
          String msisdn = mainApp.getMsisdn();
          
          String ccType = Tools.getCardTypeCode(creditCardType);
          // Converts the zero-based month to 1 through 12, so position 0 is sent as "1" and
          // position 11 as "12".
          String ccMonth = String.valueOf(creditCardExpiryMonth+1);
          String ccYear = String.valueOf(creditCardExpiryYear);
          payRechargeCreditResult = mainApp.getAccount().payPrepaidBill(msisdn, payAmount, creditCardName, ccType, creditCardNumber, ccMonth, ccYear, creditCardSecurityCode);          
      }
      
      private void updateResultsInUi() 
      {          
          myProgressDialog.dismiss();    
          String rechargeAmount, transactionNumber;
          ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
          
          // A null reply takes its error text from the account object.
          if (payRechargeCreditResult == null)
          {
              error = mainApp.getAccount().getError();
          }
          else
          {
              try
              {
                  JSONObject json = new JSONObject(payRechargeCreditResult);
                  
                  // optString returns "" when a key is missing. "failed" is checked first, then
                  // "error". An empty result from both means success.
                  error = json.optString("failed");
                  if (error == null || error.trim().equals(""))
                      error = json.optString("error");
                  
                  if (error.trim().equals(""))
                  {
                      // Success details can be nested under "cc_success" or sit at the top level
                      // of the reply, so the whole object is used when the nested one is absent.
                      JSONObject successDetails = json.optJSONObject("cc_success");
                      if (successDetails == null)
                          successDetails = json;
                      if (successDetails != null)
                      {
                           rechargeAmount = successDetails.optString("rechargeAmount");
                           transactionNumber = successDetails.optString("transactionNumber");
                           
                           message = "Your recharge of " + rechargeAmount + " was successful. Your receipt number is " + transactionNumber + ". Processing may take up to 24 hours";
                           error = null;
                           
                           mainApp.getAccount().setLoginDetailsCacheTime(0);
                      }
                      else
                      {
                          error = "We are experiencing some technical difficulties";
                      }
                  }
              }
              catch(JSONException e)
              {
                  // A reply that is not valid JSON gets a generic error message.
                  error = "We are experiencing some technical difficulties";                    
              }
          }
          
          //rebuild the error dialog so it shows the current message
          removeDialog(DIALOG_ERROR);
          // At this point a null error means the payment succeeded and message holds the receipt
          // text.
          if (error != null)
              showDialog(DIALOG_ERROR);
          else
              showDialog(DIALOG_SUCCESS);
      }
      
      /**
       * Shows the pressed image on touch down and restores it on cancel or outside. On release it
       * validates the form and shows the confirm or error dialog.
       */
      protected View.OnTouchListener paynowButtonListener = new View.OnTouchListener() 
      {
          public boolean onTouch(View v, MotionEvent m) 
          {
              int action = m.getAction();
              
              if (action == MotionEvent.ACTION_DOWN)
              {
                  paynowButton.setImageResource(R.drawable.btn_paynow_on);
              }
              else if (action == MotionEvent.ACTION_CANCEL) 
              {
                  paynowButton.setImageResource(R.drawable.btn_paynow);
                  // Returning false for cancel and outside lets other listeners see these events.
                  return false;
              }
              else if (action == MotionEvent.ACTION_OUTSIDE) 
              {
                  paynowButton.setImageResource(R.drawable.btn_paynow);
                  return false;
              }
              else if (action == MotionEvent.ACTION_UP) 
              {
                  try {
                      Thread.sleep(100);
                  } catch (Exception e) {
                  }
                  paynowButton.setImageResource(R.drawable.btn_paynow);
                  
                  //rebuild the dialogs so they show the current input
                  removeDialog(DIALOG_CHECK);
                  removeDialog(DIALOG_ERROR);
                  // Validation sets error, which the newly removed error dialog then shows.
                  if (isDataValid())
                      showDialog(DIALOG_CHECK);
                  else
                      showDialog(DIALOG_ERROR);
              }     
              
              //don't want to pass this onto the OnTouch for the gestureListener
              return true;
          }
      };
      
  }
