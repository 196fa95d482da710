/*
 * Turns a JSON reply holding a balance, its expiry and a list of usage summaries into an object.
 * parse fills the fields or sets error, and the summaries are then handed out one at a time.
 * getNextUsage, hasMoreElements and reset share one cursor, so a caller resets before walking the
 * list again.
 */
package au.com.velnelor.selfcare;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepaidData {
	/**
	 * Cursor into summary for getNextUsage; hasMoreElements compares it with the list size.
	 */
	int count = 0;
	ArrayList<Hashtable<String,String> > summary = new ArrayList<Hashtable<String,String> >();
	String expiry = null;
	String balance = null;
	
	// the error message for any transactions
	String error = null;

	public static PrepaidData parse(String loginDetails) {
		PrepaidData prepaidData = new PrepaidData();
		if((loginDetails != null) && !(loginDetails.equals(""))) {
			try {
				JSONObject json = new JSONObject(loginDetails);
				String expiry = json.optString("expiry");
				String balance = json.optString("balance");
				// A single trailing period is cut, so "soon." is stored as "soon".
				if(expiry.endsWith(".")) expiry = expiry.substring(0, expiry.length() - 1);
				prepaidData.setExpiry(expiry);
				prepaidData.setBalance(balance);
				// check to see if there was an error
				prepaidData.error = json.optString("error");
				// optString gives "" rather than null for a missing key, so summaries are read
				// only when no error message came back; otherwise the message is kept.
				if(prepaidData.error == null || prepaidData.error.equals("")) {
					JSONArray summaries = json.optJSONArray("summary");
					if(summaries != null) {
						for(int cnt = 0; cnt < summaries.length(); cnt++) {
							JSONArray summary = summaries.optJSONArray(cnt);
							// Each summary is an array read by position: name, value, expiry.
							prepaidData.addUsage(summary.optString(0), summary.optString(1), summary.optString(2));
						}
					}
					// no error so set this to null
					prepaidData.error = null;
				}
			} catch (JSONException e) {
				prepaidData.error = "Could not get login details";
			}
		}
		else {
			prepaidData.error = "No valid JSON string passed in constructor";
		}
		return prepaidData;
	}
	
	public int summaryCount() { return summary.size(); }
	
	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}
	
	public Hashtable<String, String> getNextUsage() {
		// At the end the cursor wraps to zero, so a further call starts over instead of stopping.
		if(count == summary.size()) count = 0;
		return summary.get(count++);
	}
	
	public void reset() {
		count = 0;
	}

	public boolean hasMoreElements() {
		return count < summary.size();
	}
	
	public void addUsage(Hashtable<String,String> usage) {
		summary.add(usage);
	}

	public void addUsage(String name, String balance, String expiry) {
		Hashtable<String,String> usage = new Hashtable<String,String>();
		usage.put("name", name);
		usage.put("value", balance);
		usage.put("expiry", expiry);
		summary.add(usage);
	}
	
	public String toString() { return "not computed" ; }	
}
