/*
 * Turns a JSON reply of prepaid usage into a total amount and a list of events, each a date,
 * description and amount. parse keeps at most MAX_EVENTS events and sets error when the input is
 * empty or not JSON. getNextEvent, hasMoreElements and reset share one cursor over the list.
 */
package au.com.velnelor.selfcare;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepaidUsageData {
	/**
	 * Events past the first 100 in the reply are dropped by parse.
	 */
	public static final int MAX_EVENTS = 100;
	int count = 0;
	private ArrayList<Hashtable<String, String>> events = new ArrayList<Hashtable<String, String>>();
	private String totalAmount;
	private String error;

	public static PrepaidUsageData parse(String prepaidUsage) {
		PrepaidUsageData pd = new PrepaidUsageData();
		if ((prepaidUsage != null) && !(prepaidUsage.equals(""))) {
			try {
				JSONObject json = new JSONObject(prepaidUsage);
				pd.totalAmount = json.optString("totalAmount");
				JSONArray eventList = json.optJSONArray("prepaid_usage_summary");
				if (eventList != null) {
					for (int cnt = 0; ((cnt < eventList.length()) && (cnt < MAX_EVENTS)); cnt++) {
						// Each event is an array read by position: date, description, amount, the
						// same order as addEvent's parameters.
						JSONArray event = eventList.optJSONArray(cnt);
						pd.addEvent(event.optString(0), event.optString(1),
								event.optString(2));
					}
				}
				// Reached only when the JSON parsed, so a null error marks success.
				pd.error = null;
			} catch (JSONException e) {
				pd.error = "Could not get Prepaid Usage date";
			}
		} else {
			pd.error = "No valid JSON string passed in constructor";
		}
		return pd;
	}
	
	public Hashtable<String, String> getNextEvent() {
		// After the last event the cursor wraps to zero, so a further call returns the first event
		// again.
		if (count == events.size())
			count = 0;
		return events.get(count++);
	}

	public void reset() {
		count = 0;
	}

	public boolean hasMoreElements() {
		return count < events.size();
	}

	public void addEvent(Hashtable<String, String> event) {
		events.add(event);
	}

	public void addEvent(String date, String description, String amount) {
		Hashtable<String, String> event = new Hashtable<String, String>();
		event.put("description", description);
		event.put("date", date);
		event.put("amount", amount);
		events.add(event);
	}

	public String toString() {
		return "not computed";
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public String getError() {
		return error;
	}
}
