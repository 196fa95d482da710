/*
 * Turns the postpaid account JSON text into a holder of plan, usage and bolt-on values. parse
 * alone fills the string fields, the usage rows and the bolt-on names from one JSON object, and
 * callers then read them through getters. Usage rows are read with one shared cursor: call reset,
 * then loop on hasMoreElements and getNextUsage, so two loops over the same object interfere
 * unless reset is called between them.
 */
package au.com.velnelor.selfcare;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostpaidData {
	
	/**
	 * After a successful parse each field holds the text of the JSON key of the same name. A
	 * missing key gives an empty string, not null, because optString returns "" for absent keys.
	 */
	String smsQuantity = null;
	String totalAmount = null;
	String toDate= null;
	String fromDate = null;
	String voiceCallsQuantity = null;
	String voiceCallsAmount = null;
	String updateDate = null;
	String otherAmount = null;
	String otherQuantity = null;
	String mobileInternetQuantity = null;
	String mobileInternetAmount = null;
	String accountNumber = null;
	String planName = null;
	String planPayment = null;
	String planTotalCalls = null;
	String planDataAmount = null;
	String smsAmount = null;
	Date lastUpdated = null;
	
	/**
	 * Null after a successful parse; otherwise the server's error text or the fixed message for
	 * malformed JSON.
	 */
	String error = null;
	
	/**
	 * One Hashtable per usage row, keyed type, quantity and amount, in JSON array order.
	 */
	private ArrayList<Hashtable<String, String>> summary = null;
	
	private ArrayList<String> boltons = null;
	
	
	/**
	 * Cursor into summary, shared by getNextUsage, hasMoreElements and reset.
	 */
	int count = 0;
	
	PostpaidData() {
		summary = new ArrayList<Hashtable<String, String>>();
		boltons = new ArrayList<String>();
	}
	
	/**
	 * Returns null for null or whitespace-only input, and otherwise always returns an object with
	 * error set rather than throwing. A non-empty "error" key stops reading early, so
	 * {"error":"x","planName":"P"} leaves planName null.
	 */
	public static PostpaidData parse(String loginDetails) {
		if (loginDetails == null || loginDetails.trim().equals("")) {
			return null;
		}
		
		PostpaidData pd = new PostpaidData();
		String err = "";
		try {
			JSONObject json = new JSONObject(loginDetails);
			err = json.optString("error");
			if (!err.equals("")) {
				pd.error = err;
			} else {
				pd.smsQuantity = json.optString("smsQuantity");
				pd.totalAmount = json.optString("totalAmount");
				pd.toDate = json.optString("toDate");
				pd.fromDate = json.optString("fromDate");
				pd.voiceCallsQuantity = json.optString("voiceCallsQuantity");
				pd.voiceCallsAmount = json.optString("voiceCallsAmount");
				pd.mobileInternetQuantity = json.optString("mobileInternetQuantity");
				pd.mobileInternetAmount = json.optString("mobileInternetAmount");
				pd.updateDate = json.optString("updateDate");
				pd.otherAmount = json.optString("otherAmount");
				pd.otherQuantity = json.optString("otherQuantity");
				pd.accountNumber = json.optString("accountNumber");
				pd.planName = json.optString("planName");
				pd.planPayment = json.optString("planPayment");
				pd.smsAmount = json.optString("smsAmount");
				pd.planTotalCalls = json.optString("planTotalCalls");
				pd.planDataAmount = json.optString("planDataAmount");
				
				// Get usage items
				JSONArray usageSummaries = json.optJSONArray("usage_summary");
				
				if (usageSummaries != null) {
					for (int i = 0; i < usageSummaries.length(); i++) {
				    	// Positions 0, 1 and 2 of each row become type, quantity and amount; a
				    	// shorter row gives "" for the missing positions.
				    	JSONArray usage_line = usageSummaries.optJSONArray(i);
				    	pd.addUsage(usage_line.optString(0),usage_line.optString(1), usage_line.optString(2));
					}
				}
				
				// Get bolton items
				JSONArray boltOnList = json.optJSONArray("bolt_on");
				if (boltOnList != null) {
					for (int i = 0; i < boltOnList.length(); i++) {
						String boltOnName = boltOnList.optString(i);
						pd.addBolton(boltOnName);
				    }
				}
				
				// Leaves error null so callers detect success by getError returning null.
				pd.error = null;
			}
		} catch (JSONException e) {
			// Only the JSONObject constructor throws here, so no other field has been filled.
			pd.error = "Could not get login details";
		}
		
		return pd;
	}
	
	public String getPlanName() {
		return this.planName;
	}
	
	public String getPlanPayment() {
		return this.planPayment;
	}
	
	public String getPlanTotalCalls() {
		return this.planTotalCalls;
	}
	
	public String getPlanDataAmount() {
		return this.planDataAmount;
	}
	
	public String getMobileInternetQuantity() {
		return this.mobileInternetQuantity;
	}
	
	public boolean hasBoltons() {
		if (boltons == null || boltons.size() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public ArrayList<String> getBoltons() {
		if (boltons == null) {
			return null; 
		} else {
			return boltons; 
		}
	}
	
	public void addBolton(String boltOnName) {
		boltons.add(boltOnName);
	}
	
	public String getSmsQuantity() {
		return smsQuantity;
	}

	public void setSmsQuantity(String smsQuantity) {
		this.smsQuantity = smsQuantity;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}
	
	public String getAccountNumber() {
		return accountNumber;
	}
	
	/**
	 * Returns the row at the cursor and advances it. Once the cursor reaches the end it wraps to
	 * 0, so a call after the last row starts over; check hasMoreElements first.
	 */
	public Hashtable<String, String> getNextUsage() {
		if (count == summary.size()) {
			count = 0;
		}
		
		return summary.get(count++);
	}
	
	public void reset() {
		count = 0;
	}
	
	public boolean hasMoreElements() {
		if (count < summary.size()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void addUsage(Hashtable<String, String> usage) {
		summary.add(usage);
	}
	
	/**
	 * Builds the same three-key row that parse produces.
	 */
	public void addUsage(String type, String quantity, String amount) {
		Hashtable<String, String> usage = new Hashtable<String, String>();
		usage.put("type", type);
		usage.put("quantity", quantity);
		usage.put("amount", amount);
		summary.add(usage);
	}
	
	public String getError() {
		return error;
	}
	
	@Override
	public String toString() {
		return "not computed";
	}
}
