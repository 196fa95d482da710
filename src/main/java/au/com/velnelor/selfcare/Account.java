/*
 * Talks to the self-care web service for one account and keeps its answers. Every account request
 * goes through _getAccountInfo, which adds the stored credentials and a method name, and then
 * through _getURL, which posts the fields as a form and returns the whole reply as one string.
 * Failures never throw to the caller: they leave a user-facing message in error. Login details,
 * bill summary and prepaid usage are kept both in fields and in the private preferences file, each
 * with a fetch time, while bill details are kept only in memory by invoice number. Callers read
 * getError and hasLoginFailed after each call, and the NeedsUpdating methods tell them when to
 * pass forceUpdate.
 */
package au.com.velnelor.selfcare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

	public final static String PREFS_NAME = "VelnelorSelfCarePreferences";

	/**
	 * Both endpoints share a base taken from the selfcare.server system property, read once when
	 * the class loads, so setting the property later has no effect.
	 */
	public final static String LOGIN_URL = System.getProperty("selfcare.server", "https://apps.selfcare.example") + "/service/iphone";
	public final static String GETVERSION_URL = System.getProperty("selfcare.server", "https://apps.selfcare.example") + "/service/getver";

	/**
	 * Upper bound, in seconds, on retrying an empty or failed request in the loops of
	 * getLatestApplicationDetails and _getAccountInfo.
	 */
	public final static int MAX_SECONDS = 3;
	public static final String IPHONE_REPLACEMENT = "Android";

	/**
	 * Age in seconds after which cached data counts as stale; it is multiplied by 1000 before
	 * being compared with millisecond timestamps, so 3600 means one hour.
	 */
	public final static int CACHE_CHECK_TIME = 3600;

	public final static String CACHE_MESSAGE = " Data from last successful connection being used.";
	
    static final int GAME_OVER_ID = 1;
    /**
     * Fixed id for the no-network notice, so a repeated notice replaces the earlier one instead of
     * adding another.
     */
    private final static int NETWORK_ACCESS_ERROR_ID = 64739;

	private Context context;

	/**
	 * Raw JSON strings from the last fetch or from preferences; null means not loaded, and the
	 * getters also report an empty string as null.
	 */
	private String loginDetails = null, billSummary = null,
			prepaidUsage = null;
	// store bill details in hash with the invoice number as the key
	private Hashtable<String, String> billDetails = null;

	/**
	 * Fetch time in milliseconds for each entry of billDetails, under the same invoice key; read
	 * by billDetailsNeedsUpdating.
	 */
	private Hashtable<String, Long> billDetailsDates;

	/**
	 * Set only when the service answers with an error field, and cleared at the start of each
	 * _getAccountInfo call.
	 */
	private boolean loginFailed = false;

	/**
	 * Message for the last request, or null on success; each _getURL call clears it first, so a
	 * stale message never survives a later success.
	 */
	private String error;

	private String accountType = null;
	private String accountNumber = null;

	private PostpaidData postpaidData = null;

	private URLConnection urlConn = null;

	Account(Context context) {
		this.context = context;
		billDetails = new Hashtable<String, String>();
		billDetailsDates = new Hashtable<String, Long>();
	}

	/**
	 * Drops only the in-memory bill details and their times, so billDetailsNeedsUpdating then
	 * reports every invoice as stale; the data kept in preferences is untouched.
	 */
	public void reset() {
		billDetails.clear();
		billDetailsDates.clear();
	}

	/**
	 * Posts fields as a form body and joins the reply lines with no separator, so line breaks in
	 * the reply are lost. Any exception gives null with error set. Example: fields {app=X,
	 * device=Y} give a body of device=Y&app=X or app=X&device=Y, in whatever order the Hashtable
	 * enumerates its keys.
	 */
	private String _getURL(String urlBase, Hashtable<String, String> fields) {
		error = null;
		StringBuffer result = new StringBuffer();

		try {
			
			// Construct data
			urlConn = new URL(urlBase).openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// Write out the bytes of the content string to the stream.
			DataOutputStream dos = new DataOutputStream(
					urlConn.getOutputStream());

			StringBuffer content = new StringBuffer();
			
			if (fields != null) {
				for (Enumeration<String> e = fields.keys(); e.hasMoreElements();) {
					String key = e.nextElement();
					// The separator goes before every pair except the first, so the body never
					// starts or ends with an ampersand.
					if(content.length() > 0)
						content.append("&");
					content.append(key);
					content.append("=");
					String value = fields.get(key);
					// Only values are URL-encoded; keys are written as given.
					content.append(value == null ? "" : URLEncoder
									.encode(value));
				}
			}
			
			dos.writeBytes(content.toString());

			dos.flush();
			dos.close();

			// Get the response
			InputStream is = urlConn.getInputStream();
			if (is == null)
				return null;

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			for (line = br.readLine(); line != null; line = br.readLine())
				result.append(line);

        }
		catch (IOException e) {
			String message = e.getMessage();
			Log.i("IO Error: ", String.valueOf(message));
			// An IOException message that mentions unresolved is reported as no network.
			// _getAccountInfo looks for this exact wording to stop retrying and to raise a
			// notification, so the two texts must stay in step.
			if (message != null && message.contains("unresolved")) {
				error = "Sorry, the device is not connected to the network.";
			} else
				error = "We are currently experiencing technical difficulties. Please try again later.";
			return null;
		}
		catch (NullPointerException e) {
			error = "We are currently experiencing technical difficulties. Please try again later.";
			return null;
		}
		catch (Exception e) {
			error = "We are currently experiencing technical difficulties. Please try again later.";
			return null;
		}

		return result.toString();
	}
	
	/**
	 * Asks the version endpoint about this device and app, posting again while the reply is null
	 * or blank until MAX_SECONDS have passed since the first try. Example: if every attempt fails
	 * at once, requests keep going out for about 3 seconds. Keys missing from the reply become
	 * empty strings through optString.
	 */
	private Hashtable<String, String> getLatestApplicationDetails(String deviceName, String appName) {
		long time;
		Hashtable<String, String> fields = new Hashtable<String, String>();
		fields.put("device", deviceName);
		fields.put("app", appName);
		
		time = System.currentTimeMillis();
		String jsonData = _getURL(GETVERSION_URL, fields);
		while ((jsonData == null || jsonData.trim().equals(""))
				&& (System.currentTimeMillis() - time) < Account.MAX_SECONDS * 1000) {
			jsonData = _getURL(GETVERSION_URL, fields);
		}

		// Only null or empty ends here; a whitespace-only reply left over from the loop goes on to
		// JSON parsing and fails there with the generic message.
		if (jsonData == null || jsonData.equals("")) {
			// A more specific message from _getURL, such as the no-network one, is kept.
			if(error == null || error.equals(""))
				error = "We are currently experiencing technical difficulties. Please try again later.";
			return null;
		}
		Hashtable<String, String> applicationDetails = new Hashtable<String, String>();
		try {
			JSONObject json = new JSONObject(jsonData);
			applicationDetails.put("url", json.optString("url"));
			applicationDetails.put("version", json.optString("version"));
			applicationDetails.put("message", json.optString("message"));
			applicationDetails.put("device", json.optString("device"));
			applicationDetails.put("app", json.optString("app"));

		} catch (JSONException e) {
			error = "We are currently experiencing technical difficulties. Please try again later.";
			return null;
		}
		return applicationDetails;
	}

	/**
	 * get the latest application details of this device and application
	 * @return if latest version larger than the installed version code,
	 * 				return the latest application details
	 * 			otherwise
	 * 				return null
	 */
	public Hashtable<String, String> getLatestApplicationDetails() {
		String appName = context.getApplicationContext().getString(R.string.app_name);
		String deviceName = Build.MODEL;
		// If the package lookup fails, -1 remains, so any server version of 0 or more counts as
		// newer.
		int versionCode = -1;
		try {
			ComponentName comp = new ComponentName(context,
					au.com.velnelor.selfcare.VelnelorSelfCare.class);
			PackageInfo pinfo = context.getPackageManager()
					.getPackageInfo(comp.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("NameNotFoundException", e.toString());
		}
		
		Hashtable<String, String> results = getLatestApplicationDetails(deviceName, appName);
		if(results != null) {
			try{
				// An empty or non-numeric version, which optString gives when the key is missing,
				// throws here and is treated as no update.
				if(Integer.parseInt(results.get("version")) <= versionCode)
					results = null;
			} catch (NumberFormatException e) {
				results = null; 
			}
		}
		
		return results;		
	}
	
	/**
	 * Posts a notification that closes when tapped and opens url in a viewer, or opens the system
	 * settings screen when url is null. The no-network notice relies on the settings screen. A
	 * later call with the same id replaces the earlier notification.
	 */
	protected void showNotification(final int id, int icon, String tickerText, String title, String desc, String url) {

        NotificationManager mNotificationManager = 
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);       

        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL; 

        if(url != null) {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW,
            					Uri.parse(url));
            PendingIntent contentIntent = PendingIntent.getActivity(context, 
          		0, notificationIntent, 0);
            notification.setLatestEventInfo(context, title, 
        	desc, contentIntent);
        } else {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Settings.ACTION_SETTINGS);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 
          		0, notificationIntent, 0);
            notification.setLatestEventInfo(context, title, 
           		desc, contentIntent);
        }    

        mNotificationManager.notify(id, notification);
    }

	/**
	 * Perform an account action and return the String data.
	 * 
	 * @param String
	 *            action
	 * @param Hashtable
	 *            <String, String> fields
	 * 
	 * @return String data if successful, null otherwise. Following the call you
	 *         should call Account.getError() to check for the returned error
	 *         string.
	 */
	private String _getAccountInfo(String action, Hashtable<String, String> fields) {
		// Cleared up front so a failure from an earlier call is not reported for this one.
		loginFailed = false;
		String jsonData;
		// The caller's table is filled in place, so it comes back holding the credentials and
		// method as well.
		if(fields == null) fields = new Hashtable<String, String> ();
		// Fixed entries sent with every account request, alongside the stored credentials below.
		fields.put("clientId", "CLIENT_ID_PLACEHOLDER");
		fields.put("pp", "CLIENT_ID_PLACEHOLDER");
		fields.put("cache", "1");
		fields.put("debug", "0");
		// A value missing from the preferences is sent empty, as _getURL sends a null
		fields.put("username", getUsername() == null ? "" : getUsername());
		fields.put("password", getPassword() == null ? "" : getPassword());
		// A mobile number given by the caller is kept
		if (!fields.containsKey("msisdn"))
			fields.put("msisdn", getMsisdn() == null ? "" : getMsisdn());
		fields.put("method", action);

		long time;
		time = System.currentTimeMillis();
		jsonData = _getURL(LOGIN_URL, fields);
		// A payment is sent once: the service may have taken it even when no answer came back
		while ((jsonData == null || jsonData.trim().equals("")) && !action.startsWith("pay")
				&& (System.currentTimeMillis() - time) < Account.MAX_SECONDS * 1000 &&
				!(error != null && error.contains("the device is not connected"))) {
			jsonData = _getURL(LOGIN_URL, fields);
		}

		// This is checked before the empty-reply test so the user also gets a notification that
		// leads to settings; error keeps the network message for getError.
		if(error != null && error.contains("the device is not connected"))
		{
			showNotification(NETWORK_ACCESS_ERROR_ID,
					R.drawable.icn_status_syncerror,
					"Network unavailable",
					"MyAccount Notice",
					"Cannot access the network",
					null);
			return null;
		}
		
		if (jsonData == null || jsonData.equals("")) {
			if(error == null || error.equals(""))
				error = "We are currently experiencing technical difficulties. Please try again later.";
			return null;
		}

		
		// A reply with a non-empty error field is a refusal from the service: loginFailed is set
		// and the text is tidied for display. Example: "invalid iphone login" becomes "Invalid
		// Android login". An empty error field clears error, so a success always leaves getError
		// null.
		try {
			String tempError = new JSONObject(jsonData).optString("error");
			if (tempError != null && !tempError.equals("")){
				// capitalise the first letter and replace iPhone wording
				loginFailed = true;
				String newError = tempError.substring(0,1).toUpperCase();
				newError += tempError.substring(1);
				newError = newError.replace("iphone", IPHONE_REPLACEMENT);
				newError = newError.replace("iPhone", IPHONE_REPLACEMENT);
				error = newError.replace("pleases", "please");
				return null;
			}else{
				error = null;
			}

		} catch (JSONException e) {
			error = "We are currently experiencing technical difficulties. Please try again later.";
			return null;
		}
		
		// The body is returned unparsed; each caller reads the fields it needs.
		return jsonData;
	}


	/**
	 * Get account type
	 */
	
	private void _getLoginDetails() {
		// On failure loginDetails becomes null and getLoginDetails falls back to the saved copy;
		// accountType and accountNumber keep their earlier values.
		loginDetails = _getAccountInfo("login", null);
		if (error == null && loginDetails != null) {
			try {
				JSONObject json = new JSONObject(loginDetails);
				accountType = json.optString("accountType");
				accountNumber = json.optString("accountNumber");
			} catch (JSONException e) {
				Log.i("Error parsing account type: ", e.getMessage());
				error = "We are currently experiencing technical difficulties. Please try again later.";
				return;
			}

			// The saved time makes loginDetailsNeedsUpdating report fresh data for the next
			// CACHE_CHECK_TIME seconds. accountNumber is not saved, so after a restart it stays
			// null until the next successful login.
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("login_details_date", System
					.currentTimeMillis());
			editor.putString("login_details", loginDetails);
			editor.putString("account_type", accountType);
			editor.commit();

			
			// Asks ImagesWidgetProvider to refresh; the broadcast is sent only after a successful
			// login whose results are already committed.
			Intent intent = new Intent(context, ImagesWidgetProvider.class);
			intent.setAction("au.com.velnelor.selfcare.ImagesWidgetProvider.ACTION_UPDATE_WIDGET").putExtra("msg", "Message for Button 1");
			context.getApplicationContext().sendBroadcast(intent);
			
		}
	}

	/**
	 * Same caching as login but without parsing: a null reply leaves the saved copy and its date
	 * unchanged, and the getter falls back to them.
	 */
	private void _getBillSummary() {
		this.billSummary = _getAccountInfo("getBillSummary", null);

		if (billSummary != null) {
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("bill_summary_date", System
					.currentTimeMillis());
			editor.putString("bill_summary", billSummary);
			editor.commit();
		}
	}

	/**
	 * Bill details are held only in memory and are lost with this object; a failed fetch keeps any
	 * earlier entry for the invoice.
	 */
	private void _getBillDetails(String invoiceNumber) {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		fields.put("invoiceNumber", invoiceNumber);
		String bd = _getAccountInfo("getBillDetails", fields);
		if (bd != null) {
			billDetails.put(invoiceNumber, bd);
			billDetailsDates.put(invoiceNumber, System
					.currentTimeMillis());
		}
	}

	private void _getPrepaidUsage() {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		fields.put("limit", String.valueOf(100));
		prepaidUsage = _getAccountInfo("getPrepaidUsage", fields);
		if (prepaidUsage != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("prepaid_usage_date", System
					.currentTimeMillis());
			editor.putString("prepaid_usage", prepaidUsage);
			editor.commit();
		}
	}

	/**
	 * Fills the fields from preferences without using the network. accountNumber and bill details
	 * have no saved copy, so they are not restored.
	 */
	public void loadData() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		accountType = settings.getString("account_type", null);
		loginDetails = settings.getString("login_details", null);
		billSummary = settings.getString("bill_summary", null);
		prepaidUsage = settings.getString("prepaid_usage", null);
	}

	/**
	 * With forceUpdate the service is asked first; either way a null field falls back to the saved
	 * copy, and an empty string is reported as null. Example: forceUpdate true with no network
	 * returns the previously saved JSON, and getError holds the message.
	 */
	public String getLoginDetails(boolean forceUpdate) {

		if (forceUpdate)
			_getLoginDetails();

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (loginDetails == null) {
			loginDetails = settings.getString("login_details", null);
		}
		if (loginDetails != null && loginDetails.equals(""))
			loginDetails = null;
		return loginDetails;
	}

	public String getBillSummary(boolean forceUpdate) {

		if (forceUpdate) {
			_getBillSummary();
		}

		// The literal here is the same name as PREFS_NAME.
		SharedPreferences settings = context.getSharedPreferences("VelnelorSelfCarePreferences", Context.MODE_PRIVATE);

		if (billSummary == null) {
			billSummary = settings.getString("bill_summary", null);
		}

		if (billSummary != null && billSummary.equals(""))
			billSummary = null;

		return billSummary;
	}

	/**
	 * Unlike the other getters there is no saved fallback: without forceUpdate, an invoice that
	 * was never fetched gives null.
	 */
	public String getBillDetails(String invoiceNumber, boolean forceUpdate) {
		String bd;
		if (forceUpdate) {
			_getBillDetails(invoiceNumber);
			bd = billDetails.get(invoiceNumber);
		} else{
			bd = billDetails.get(invoiceNumber);
		}

		return bd;
	}

	public String getPrepaidUsage(boolean forceUpdate) {

		if (forceUpdate) {
			_getPrepaidUsage();
		}

		SharedPreferences settings = context.getSharedPreferences("VelnelorSelfCarePreferences", Context.MODE_PRIVATE);

		if (prepaidUsage == null) {
			prepaidUsage = settings.getString("prepaid_usage", null);
		}

		if (prepaidUsage != null && prepaidUsage.equals(""))
			prepaidUsage = null;

		return prepaidUsage;
	}

	/**
	 * The mobile number given here replaces the stored one in the request, because _getAccountInfo
	 * keeps an msisdn supplied by the caller.
	 */
	public String payPrepaidBill(String mobileNo, String rechargeAmount,
			String creditCardName, String cardType, String creditCardNo,
			String expiryMonth, String expiryYear, String securityCode) {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		fields.put("msisdn", mobileNo == null ? "" : mobileNo);
		fields.put("rechargeCCValue", rechargeAmount);
		fields.put("ccName", creditCardName);
		fields.put("cardType", cardType);
		fields.put("ccNumber", creditCardNo);
		fields.put("expiryMth", expiryMonth);
		fields.put("rechargeExpiryYear", expiryYear);
		fields.put("securityCode", securityCode);
		return _getAccountInfo("payRechargeCreditCard", fields);
	}

	/**
	 * The card number is sent as four separate parts, and accountNo is sent under the
	 * accountNumber key next to the stored credentials.
	 */
	public String payPostpaidBill(String accountNo, String amount,
			String creditCardPart4, String creditCardPart8,
			String creditCardPart12, String creditCardPart16,
			String expiryMonth, String expiryYear, String cardID) {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		fields.put("accountNumber", accountNo);
		fields.put("amount", amount);
		fields.put("creditCardPart4", creditCardPart4);
		fields.put("creditCardPart8", creditCardPart8);
		fields.put("creditCardPart12", creditCardPart12);
		fields.put("creditCardPart16", creditCardPart16);
		fields.put("expiryMonth", expiryMonth);
		fields.put("expiryYear", expiryYear);
		fields.put("cardID", cardID);
		return _getAccountInfo("payBill", fields);
	}

	public String payVoucher(String mobileNo, String voucherNumber) {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		fields.put("msisdn", mobileNo == null ? "" : mobileNo);
		fields.put("voucherNumber", voucherNumber);
		return _getAccountInfo("payVoucher", fields);
	}

	/**
	 * Parses the cached login JSON again on every call and never forces a fetch; returns null when
	 * no login data is stored.
	 */
	public PostpaidData getPostpaidData() {
		String details = getLoginDetails(false);
		if (details == null || details.trim().equals(""))
			return null;
		postpaidData = PostpaidData.parse(details);
		return postpaidData;
	}

	public String getError() {
		return error;
	}

	public String getAccountType() {
		return accountType;
	}
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	public String getAccountNumber() {
		return accountNumber;
	}

	public boolean hasLoginFailed() {
		return loginFailed;
	}

	/**
	 * Credentials and the mobile number live in the same preferences file as the cached data, and
	 * each getter reads the file afresh.
	 */
	public String getUsername() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("login_username", null);
	}

	/**
	 * Passing null removes the key, so getUsername then returns null and requests send an empty
	 * username; the same holds for the password and msisdn setters.
	 */
	public void setUsername(String username) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(username == null)
			editor.remove("login_username");
		else
			editor.putString("login_username", username);
		editor.commit();
	}

	public String getPassword() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("login_password", null);
	}

	public void setPassword(String password) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(password == null)
			editor.remove("login_password");
		else
			editor.putString("login_password", password);
		editor.commit();
	}

	public String getMsisdn() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("login_msisdn", null);
	}

	public void setMsisdn(String msisdn) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(msisdn == null)
			editor.remove("login_msisdn");
		else
			editor.putString("login_msisdn", msisdn);
		editor.commit();
		
	}

	/**
	 * True when no fetch time is saved or the last one is more than CACHE_CHECK_TIME seconds old.
	 * Example: saved 3,600,001 ms ago, the difference exceeds 3,600,000 and the data counts as
	 * stale.
	 */
	public boolean loginDetailsNeedsUpdating() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long loginDetailsCacheTime = settings.getLong("login_details_date",
				0);

		return loginDetailsCacheTime == 0 ? true : (System
				.currentTimeMillis() - loginDetailsCacheTime) > (CACHE_CHECK_TIME * 1000);
	}

	/**
	 * Zero removes the saved date, which makes loginDetailsNeedsUpdating true; any other value is
	 * stored as the fetch time, so a caller can force or put off the next refresh.
	 */
	public void setLoginDetailsCacheTime(long cachetime) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if(cachetime == 0) {
			editor.remove("login_details_date");
		} else {
			editor.putLong("login_details_date", cachetime);
		}
		editor.commit();
	}

	public boolean billSummaryNeedsUpdating() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long billCacheTime = settings.getLong("bill_summary_date", 0);
		return billCacheTime == 0 ? true : (System.currentTimeMillis() - billCacheTime) > (CACHE_CHECK_TIME * 1000);
	}

	/**
	 * Works like the other checks but on the in-memory times, so after reset or on a new Account
	 * every invoice counts as stale.
	 */
	public boolean billDetailsNeedsUpdating(String key) {
		Long lBillDetailsDate = billDetailsDates.get(key);
		long billDetailsDate = lBillDetailsDate == null ? 0
				: lBillDetailsDate;
		return billDetailsDate == 0 ? true : (System
				.currentTimeMillis() - billDetailsDate) > (CACHE_CHECK_TIME * 1000);
	}

	public boolean prepaidUsageNeedsUpdating() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long prepaidUsageDate = settings.getLong("prepaid_usage_date", 0);
		return prepaidUsageDate == 0 ? true : (System.currentTimeMillis() - prepaidUsageDate) > (CACHE_CHECK_TIME * 1000);
	}
}
