package au.com.velnelor.selfcare;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class updates and manages the prepaid recharge page of the application.
 * 
 * 
 */
public class VelnelorPrepaidRecharge extends ServiceExpressActivity
{
	/**
	 * The order matters: position 0 opens the voucher page and every other position opens the
	 * credit page.
	 */
	private String[] RECHARGE_TYPES = {"Voucher", "Credit"};
	
	private SimpleAdapter rechargeAdapter;
	private ListView rechargeListView;

	private LinearLayout flingView1, flingView2, flingView3;
	
	ArrayList<HashMap<String, String>> rechargeList;

	/**
	 * Called when the activity is first created. This is where you should do
	 * all your normal static set up—create views, bind data to lists, and so
	 * on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured, otherwise it is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// As on the balance page, the menu index and layout are set before super.onCreate.
		currentMenuItem = PREPAID_RECHARGE_MENU_ITEM;
		setContentView(R.layout.prepaid_recharge);
		
		super.onCreate(savedInstanceState);
		
		rechargeList = new ArrayList<HashMap<String, String>>();
		rechargeListView = (ListView)findViewById(R.id.prepaid_recharge_list);
		
		for(int i = 0; i < RECHARGE_TYPES.length; i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", RECHARGE_TYPES[i]);
			rechargeList.add(map);
		}
		
		// Each map's "name" entry is bound to the prepaid_recharge_name view in every list row.
		rechargeAdapter = new SimpleAdapter(
				this,
				rechargeList,
				R.layout.prepaid_recharge_list,
				new String[] {"name"},
				new int[] {R.id.prepaid_recharge_name});

		rechargeListView.setAdapter(rechargeAdapter);
		rechargeListView.setOnItemClickListener(rechargeClickedHandler);
		
		flingView1 = (LinearLayout)findViewById(R.id.prepaid_recharge_fling_view_1);
		flingView2 = (LinearLayout)findViewById(R.id.prepaid_recharge_fling_view_2);
		flingView3 = (LinearLayout)findViewById(R.id.prepaid_recharge_fling_view_3);

		flingView1.setOnTouchListener(gestureListener);
		flingView2.setOnTouchListener(gestureListener);
		flingView3.setOnTouchListener(gestureListener);

		mainView = flingView3;
		
		exitButton = (ImageView)findViewById(R.id.prepaid_recharge_exit_image);
		exitButton.setOnTouchListener(exitButtonListener);
	}
	
	private AdapterView.OnItemClickListener rechargeClickedHandler = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView parent, View v, int position, long id)
		{
			Intent intent = new Intent();
			
			// Any position other than 0 goes to the credit page, so a third type added to
			// RECHARGE_TYPES would open it too.
			if(position == 0)
				intent.setClass(VelnelorPrepaidRecharge.this, VelnelorPrepaidRechargeVoucher.class);
			else
				intent.setClass(VelnelorPrepaidRecharge.this, VelnelorPrepaidRechargeCredit.class);
				
			startActivity(intent);
		}
	};
}
