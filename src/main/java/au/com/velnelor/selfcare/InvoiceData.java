/*
 * Keeps an ordered list of invoices, each a table with number, date and amount keys, and a cursor
 * that getNextInvoice advances and reset or wraparound returns to zero.
 */
package au.com.velnelor.selfcare;

import java.util.ArrayList;
import java.util.Hashtable;

public class InvoiceData {
	int count = 0;
	ArrayList<Hashtable<String,String>> invoices = null;
	public InvoiceData()
	{
		invoices = new ArrayList<Hashtable<String,String>>();
	}
	public Hashtable<String,String> getNextInvoice()
	{
		if (count == invoices.size())
			count=0;
		// When the cursor reaches the end it wraps to the first invoice, so repeated calls cycle
		// forever; on an empty list get(0) throws IndexOutOfBoundsException.
		return invoices.get(count++);
	}
	public Hashtable<String,String> getInvoice(int i)
	{
		return invoices.get(i);
	}
	public void reset()
	{
		count =0;
	}
	public boolean hasMoreElements()
	{
		// Turns false once the last invoice has been handed out, before getNextInvoice wraps the
		// cursor.
		return (count < invoices.size()) ? true : false;
	}
	public void addInvoice(Hashtable<String,String> invoice)
	{
		invoices.add(invoice);
	}
    public void addInvoice(String billNumber,String billDate,String amountDue)
    {
        Hashtable<String,String> invoice = new Hashtable<String,String>();
        invoice.put("number",billNumber);
        invoice.put("date",billDate);
        invoice.put("amount", amountDue);
        invoices.add( invoice);
    }
	public String toString()
	{
		return("not computed");
	}

}
