/*
 * Lets the user redeem a prepaid recharge voucher by entering its number, confirming it, and
 * having it sent on a background thread. A release on the recharge button runs isDataValid and
 * shows a confirm or error dialog. Confirm calls performVoucherTransaction, whose thread runs
 * doRechargeVoucherAction and then posts updateRechargeVoucher to the main-thread handler, where
 * updateResultsInUi parses the reply. The error, message and voucherNumber fields pass state
 * between validation, the worker thread and onCreateDialog. The cancel button closes the screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voucher recharge screen. It uses currentMenuItem, exitButton, exitButtonListener,
 * gestureListener and mainView, which are not declared here and come from ServiceExpressActivity.
 */
public class VelnelorPrepaidRechargeVoucher extends ServiceExpressActivity
  {
      //declare variables
      private LinearLayout flingView1;    
      private LinearLayout flingView2;      
      private LinearLayout flingView3;
      
      private ImageView rechargeButton;
      private ImageView cancelButton;
      private EditText rechargeVoucherNumber;
      /**
       * Null means no problem. Set by isDataValid or updateResultsInUi and shown by DIALOG_ERROR.
       */
      String error = null;
      /**
       * Success text from updateResultsInUi. DIALOG_SUCCESS uses a default when it is null or
       * empty.
       */
      String message = null;
      /**
       * Captured from the text field by isDataValid. DIALOG_CHECK displays it and the worker
       * thread sends it.
       */
      String voucherNumber = null;
      
      /**
       * Raw reply written on the worker thread and read on the main thread after the post. Null
       * means the call returned nothing.
       */
      private String payRechargeVoucherResult;
      /**
       * Shown by performVoucherTransaction and dismissed by updateResultsInUi.
       */
      private ProgressDialog myProgressDialog;

      static final int DIALOG_CHECK = 0;
      static final int DIALOG_ERROR = 1;
      static final int DIALOG_SUCCESS = 2;
      
      /**
       * Bound to the thread that builds the activity, so posted runnables can change dialogs
       * there.
       */
      final Handler handler = new Handler();
      
      final Runnable updateRechargeVoucher = new Runnable() 
      {
          public void run() 
          {
              updateResultsInUi();
          }
      };
      
      @Override
      public void onCreate(Bundle savedInstanceState) 
      {
          // The menu item and the layout are set before the base class's onCreate runs.
          currentMenuItem = PREPAID_VOUCHER_ITEM;
          setContentView(R.layout.prepaid_recharge_voucher);
          super.onCreate(savedInstanceState);
          
          rechargeVoucherNumber = (EditText)findViewById(R.id.recharge_voucher_number);
          
          cancelButton = (ImageView) findViewById(R.id.recharge_voucher_button_cancel);
          rechargeButton = (ImageView) findViewById(R.id.recharge_voucher_button_ok);
          
          exitButton = (ImageView) findViewById(R.id.prepaid_recharge_exit_image);
          exitButton.setOnTouchListener(exitButtonListener);

          flingView1 = (LinearLayout) findViewById(R.id.prepaid_voucher_fling_view_1);
          flingView2 = (LinearLayout) findViewById(R.id.prepaid_voucher_fling_view_2);
          flingView3 = (LinearLayout) findViewById(R.id.prepaid_voucher_fling_view_3);

          // Each panel passes touches to the shared gesture listener. The third panel becomes
          // mainView.
          flingView1.setOnTouchListener(gestureListener);
          flingView2.setOnTouchListener(gestureListener);
          flingView3.setOnTouchListener(gestureListener);
          
          mainView = flingView3;
          
          cancelButton.setOnTouchListener(cancelButtonListener);
          rechargeButton.setOnTouchListener(rechargeButtonListener);
      }  
      
      @Override
      protected Dialog onCreateDialog(int id) 
      {
          // Ids not handled below return the base class's dialog.
          Dialog dialog = super.onCreateDialog(id);
          AlertDialog.Builder builder;
          
          switch(id) 
          {
              case DIALOG_CHECK:
                  
                  builder = new AlertDialog.Builder(this);
                  // Shows the number captured by the last successful isDataValid call.
                  builder.setMessage("You are using voucher# " + voucherNumber)
                         .setCancelable(false)
                         .setPositiveButton("Confirm", new DialogInterface.OnClickListener() 
                         {
                             public void onClick(DialogInterface dialog, int id) 
                             {
                                 // Sends the voucher on a background thread.
                                 performVoucherTransaction();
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
                  // Fallback text when nothing has set error.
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
                      message = "Successfully recharged with voucher";
                  builder = new AlertDialog.Builder(this);
                  builder.setMessage(message)
                         .setCancelable(false)
                         .setPositiveButton("OK", new DialogInterface.OnClickListener() 
                         {
                             public void onClick(DialogInterface dialog, int id) 
                             {
                                  // Closes the screen after a successful recharge.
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
       * Rejects an empty entry or one longer than 20 characters, so 20 characters pass and 21
       * fail. No other format check is made. The number is stored in voucherNumber for the confirm
       * dialog and the request.
       */
      private boolean isDataValid()
      {
          boolean valid = false;
          
          voucherNumber = rechargeVoucherNumber.getText().toString();

          if (voucherNumber.equals(""))
          {
              error = "You must enter a number";
              valid = false;
          }
          else if (voucherNumber.length() > 20)
          {
              error = "Voucher number is too long";
              valid = false;
          }          
          else
          {
              error = null;
              valid = true;
          }
          
          return valid;
      } 
      
      /**
       * Shows the pressed image on touch down and restores it on cancel or outside, returning
       * false for those. On release it validates and then shows the confirm or error dialog.
       */
      protected View.OnTouchListener rechargeButtonListener = new View.OnTouchListener() 
      {
          public boolean onTouch(View v, MotionEvent m) 
          {
              int action = m.getAction();
              
              if (action == MotionEvent.ACTION_DOWN)
              {
                  rechargeButton.setImageResource(R.drawable.btn_recharge_on);
              }
              else if (action == MotionEvent.ACTION_CANCEL) 
              {
                  rechargeButton.setImageResource(R.drawable.btn_recharge);
                  return false;
              }
              else if (action == MotionEvent.ACTION_OUTSIDE) 
              {
                  rechargeButton.setImageResource(R.drawable.btn_recharge);
                  return false;
              }
              else if (action == MotionEvent.ACTION_UP) 
              {
                  try {
                      Thread.sleep(100);
                  } catch (Exception e) {
                  }
                  rechargeButton.setImageResource(R.drawable.btn_recharge);                                    
                  
                  //rebuild the dialogs so they show the current input
                  removeDialog(DIALOG_CHECK);
                  removeDialog(DIALOG_ERROR);
                  // isDataValid sets error before the rebuilt error dialog reads it.
                  if (isDataValid())
                      showDialog(DIALOG_CHECK);
                  else
                      showDialog(DIALOG_ERROR);
              }     
              
              // Consuming the event keeps it from reaching the gesture listener.
              return true;
          }
      };
      
      /**
       * Same press handling as the recharge button, but a release closes the screen without any
       * dialog.
       */
      protected View.OnTouchListener cancelButtonListener = new View.OnTouchListener() 
      {
          public boolean onTouch(View v, MotionEvent m) 
          {
              int action = m.getAction();
              
              if (action == MotionEvent.ACTION_DOWN)
              {
                  cancelButton.setImageResource(R.drawable.btn_cancel_on);
              }
              else if (action == MotionEvent.ACTION_CANCEL) 
              {
                  cancelButton.setImageResource(R.drawable.btn_cancel);
                  return false;
              }
              else if (action == MotionEvent.ACTION_OUTSIDE) 
              {
                  cancelButton.setImageResource(R.drawable.btn_cancel);
                  return false;
              }
              else if (action == MotionEvent.ACTION_UP) 
              {
                  try {
                      Thread.sleep(100);
                  } catch (Exception e) {
                  }
                  cancelButton.setImageResource(R.drawable.btn_cancel);
                  
                  finish();
              }     
              
              //stop it going into the onTouch of the GestureListener()
              return true;
          }
      };
      
      private void performVoucherTransaction()
      {
          // Indeterminate progress dialog, dismissed in updateResultsInUi.
          myProgressDialog = ProgressDialog.show(VelnelorPrepaidRechargeVoucher.this, "Please wait...", "Sending voucher details...", true);
          
          Thread t = new Thread()
          {
              public void run() 
              {
                  doRechargeVoucherAction();
                  // Posts to the main-thread handler because dialogs cannot be changed from this
                  // thread.
                  handler.post(updateRechargeVoucher);
              }            
          };
          t.start();
      }
      
      /**
       * Runs on the worker thread with the voucherNumber captured during validation.
       */
      protected void doRechargeVoucherAction() 
      {
          ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();    
          String msisdn = mainApp.getMsisdn();  
          
          payRechargeVoucherResult = mainApp.getAccount().payVoucher(msisdn, voucherNumber);          
      }
      
      private void updateResultsInUi() 
      {          
          myProgressDialog.dismiss();    
          String rechargeAmount;
          ServiceExpressApplication mainApp = (ServiceExpressApplication)getApplicationContext();
          
          // With no reply, the error text comes from the account object.
          if (payRechargeVoucherResult == null)
          {
              error = mainApp.getAccount().getError();
          }
          else
          {
              try
              {
                  JSONObject json = new JSONObject(payRechargeVoucherResult);
                  
                  // optString gives "" for missing keys. "failed" is tried first, then "error".
                  // Empty text from both means success.
                  error = json.optString("failed");
                  if (error == null || error.trim().equals(""))
                      error = json.optString("error");
                  
                  if (error.trim().equals(""))
                  {
                      rechargeAmount = json.optString("amount");
                      // This local name hides the field, so the message shows the number returned
                      // in the reply, not the one typed in.
                      String voucherNumber = json.optString("voucherNumber");
                      message = "Your recharge of " + rechargeAmount + " with voucher number " + voucherNumber + " was successful.";
                      error = null;
                      
                      mainApp.getAccount().setLoginDetailsCacheTime(0);
                  }
              }
              catch(JSONException e)
              {
                  // A reply that is not valid JSON is reported as a connection problem.
                  error = "Could not connect to redeem the voucher";
              }
          }
          
          //rebuild the error dialog so it shows the current message
          removeDialog(DIALOG_ERROR);
          // A null error here means success, so the success dialog shows the message built above.
          if (error != null)
              showDialog(DIALOG_ERROR);
          else
              showDialog(DIALOG_SUCCESS);
      }
      
  }
