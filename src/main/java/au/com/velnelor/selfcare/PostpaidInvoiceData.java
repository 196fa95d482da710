/*
 * Parses a bill summary JSON into at most MAX_BILLS invoice rows, each a Hashtable keyed number,
 * date, charge and amount. The rows are read by index or through a cursor that wraps to the start,
 * as in PostpaidData.
 */
package au.com.velnelor.selfcare;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostpaidInvoiceData {
	
	/**
	 * Caps how many entries parse keeps: with six entries in invoice_array only indices 0 to 3 are
	 * added.
	 */
	public static int MAX_BILLS = 4;
	ArrayList<Hashtable<String, String>> invoices = null;
	int count = 0;
	
	public PostpaidInvoiceData() {
		invoices = new ArrayList<Hashtable<String, String>>();
	}
	
	/**
	 * Returns null for null or empty input and for malformed JSON; a missing invoice_array gives
	 * an object with zero invoices.
	 */
	public static PostpaidInvoiceData parse(String billSummary) {
		
		PostpaidInvoiceData invoiceData = new PostpaidInvoiceData();
		
		if (billSummary == null || billSummary.equals("")) {
			return null;
		}
		
		try {
			JSONObject json = new JSONObject(billSummary);
			JSONArray invoice_summaries = json.optJSONArray("invoice_array");
			if (invoice_summaries != null) {
				for (int i = 0; i < invoice_summaries.length() && i < MAX_BILLS; i++) {
			    	JSONArray invoice_summary = invoice_summaries.optJSONArray(i);
			    	invoiceData.addInvoice(invoice_summary.optString(0),
			    			invoice_summary.optString(1),
			    			invoice_summary.optString(2),
			    			invoice_summary.optString(3));
				}
			}
		} catch (JSONException e) {
			return null;
		}
		
		return invoiceData;
		
	}
	
	public int getNumInvoices() {
		return invoices.size();
	}
	
	/**
	 * Wraps to the first invoice after the last, so loops should stop when hasMoreElements returns
	 * false.
	 */
	public Hashtable<String, String> getNextInvoice() {
		if (count == invoices.size()) {
			count = 0;
		}
		
		return invoices.get(count++);
	}
	
	public Hashtable<String, String> getInvoice(int i) {
		return invoices.get(i);
	}
	
	public void reset() {
		count = 0;
	}
	
	public boolean hasMoreElements() {
		if (count < invoices.size()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void addInvoice(Hashtable<String, String> invoice) {
		invoices.add(invoice);
	}
	
	public void addInvoice(String number, String date, String charge, String amount) {
		Hashtable<String, String> invoice = new Hashtable<String, String>();
		invoice.put("number", number);
		invoice.put("date", date);
		invoice.put("charge", charge);
		invoice.put("amount", amount);
		invoices.add(invoice);
	}
	
	@Override
	public String toString() {
		return "not computed";
	}
}
