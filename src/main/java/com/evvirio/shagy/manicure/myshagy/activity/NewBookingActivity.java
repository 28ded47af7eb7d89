/*
 * Lists bookable services grouped by category, lets the signed-in user tick services into a
 * server-side cart, and keeps a running price total. onCreate reads the stored user id, binds the
 * views and, when online, starts GetServiceList, which fills categories from the JSON reply; on
 * success setData binds MyCategoryAdapter and sums the prices of services already in the cart.
 * Each category row holds a nested list of services, and ticking one updates the tick and total at
 * once before AddToCart or RemoveFromCart reports back. Any reply other than success reverts that
 * change through undoSelection. The tasks share the total, the category list and msg, which holds
 * the message from the most recent reply.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.data.Category;
import com.evvirio.shagy.manicure.myshagy.data.Service;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBookingActivity extends Activity {

	private ListView listView;
	private TextView txt_total,mTitle;
	private Button mBtnProceed;
	private TextView mCounter;
	/**
	 * Filled by GetServiceList on its background thread and read only after onPostExecute, so
	 * binding and the total never see a half-built list.
	 */
	private List<Category> categories = new ArrayList<>();
	private JSONParser parser;
	private String userId;
	/**
	 * Holds the most recent SvcMsg from any task, so a toast shows whichever reply wrote it last.
	 */
	private String msg="";
	/**
	 * Sum of prices of the services ticked on screen; Proceed stays blocked while it is zero or
	 * less.
	 */
	private int total = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_booking);
		// The shared-preference and utility helpers are set up with this context before userId is
		// read below or before any of their static calls.
		SharedPrefManager.getSharedPreferences(this);
		UtilityServices.getInstance(this);
		parser = new JSONParser();
		userId = SharedPrefManager.getString("UserId", "");
		init();
		setActionBar();
		setListeners();
		// With no connection the list is never fetched and the screen stays without services.
		if (UtilityServices.checkInternetConnection(this)) {
			new GetServiceList().execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The notify item uses a custom action view, so clicks are wired on that view and on its
		// inner icon rather than through onOptionsItemSelected.
		RelativeLayout badgeLayout = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
		mCounter = (TextView) badgeLayout.findViewById(R.id.counter);
		SharedPrefManager.getSharedPreferences(this);
		// The badge count stays hidden unless a notification was flagged as received.
		if (SharedPrefManager.getBoolean("NotificationRecd",false)) {
			mCounter.setVisibility(View.VISIBLE);
		}
		menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening bookings clears the flag so the badge stays hidden on later menus, then
				// this screen closes.
				SharedPrefManager.putBoolean("NotificationRecd",false);
				mCounter.setVisibility(View.GONE);
				startActivity(new Intent(NewBookingActivity.this,CurrentBookingActivity.class));
				finish();
			}
		});
		badgeLayout.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPrefManager.putBoolean("NotificationRecd",false);
				mCounter.setVisibility(View.GONE);
				startActivity(new Intent(NewBookingActivity.this,CurrentBookingActivity.class));
				finish();
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The parent method runs for every item; for unlisted ids it runs again below, and its
		// result is what gets returned.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.home_menu:
				finish();
				break;
			case R.id.change_pwd_menu:
				startActivity(new Intent(this,ChangePwdActivity.class));
				break;
			case R.id.logout_menu:
				// Logging out clears the login flag and user id, then finishAffinity closes every
				// activity of this task so the language screen becomes the only one left.
				SharedPrefManager.putBoolean("LoggedIn",false);
				SharedPrefManager.putString("UserId","");
				startActivity(new Intent(this,SelectLangActivity.class));
				finishAffinity();
				break;
			case android.R.id.home: // Respond to the action bar's Up/Home button
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void setActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.txt_service_list);
		}
	}

	private void init() {
		mTitle = (TextView) findViewById(R.id.txttile);
		listView = (ListView) findViewById(R.id.listView1);
		txt_total = (TextView) findViewById(R.id.txtview);
		mBtnProceed = (Button) findViewById(R.id.btnProceed);
	}

	private void setListeners() {
		mBtnProceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Proceeding needs at least one priced service ticked; otherwise a toast says none
				// is selected.
				if(total > 0){
					startActivity(new Intent(NewBookingActivity.this, CartActivity.class));
					finish();
				} else
					showMsgToast(getString(R.string.txt_no_service_selected));
			}
		});
	}

	/**
	 * Runs once the list has loaded; it adds prices of services the server marked as already in
	 * the cart to the current total, e.g. two such services at 300 and 200 make the total 500.
	 */
	private void setData() {

		mTitle.setVisibility(View.VISIBLE);
		mBtnProceed.setVisibility(View.VISIBLE);
		listView.setAdapter(new MyCategoryAdapter(this,categories));
		for(Category c : categories){
			List<Service> services = c.getServiceList();
			for(Service s : services) {
				if(s.isAlreadyExist()) {
					total = total + s.getPrice();
				}
			}
		}
		// A zero total leaves the total label as it is, so no price is shown.
		if(total > 0)
			txt_total.setText(UtilityServices.getFormattedPrice(total));

	}

	/**
	 * Disables the outer category list while a cart call is pending; the tasks' onPostExecute
	 * turns it back on.
	 */
	public void disableListView() {
		listView.setEnabled(false);
	}

	public void enableListView() {
		listView.setEnabled(true);
	}

	public void showMsgToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** Puts a service's tick and the total back as they were when the server did not take the change. */
	private void undoSelection(Service service, CheckBox chk) {
		// The flag is flipped back, not set to a fixed value, so this assumes the click handler
		// already flipped it once; e.g. a failed add of a 200 service with a total of 700 clears
		// the tick and leaves 500.
		service.setAlreadyExist(!service.isAlreadyExist());
		chk.setChecked(service.isAlreadyExist());
		total = service.isAlreadyExist() ? total + service.getPrice() : total - service.getPrice();
		// An empty label stands in for a zero or negative total.
		txt_total.setText(total > 0 ? UtilityServices.getFormattedPrice(total) : "");
	}

	private class GetServiceList extends AsyncTask<String, String, String> {

		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(NewBookingActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null when no JSON came back or parsing failed, which onPostExecute treats as a
			// server error.
			String result = null;
			ContentValues param = new ContentValues();
			param.put("userId", userId);
			JSONObject rootObj = parser.makeHttpUrlRequest("https://api.booking.example/u/b/listServices", "POST", param);
			if (rootObj != null) {
				try {
					result = rootObj.getString("SvcStatus");
					// Categories are read only on success; each category's nested lstServices
					// array becomes a Service list, one Service per entry.
					if("Success".equalsIgnoreCase(result)) {
						JSONArray lstCategory = rootObj.getJSONArray("lstServices");
						for(int i=0;i< lstCategory.length();i++){
							JSONObject categoryObj = lstCategory.getJSONObject(i);
							String categoryName = categoryObj.getString("serviceCategory");
							List<Service> serviceList = new ArrayList<Service>();
							JSONArray lstServices = categoryObj.getJSONArray("lstServices");
							for(int j=0;j<lstServices.length();j++) {
								JSONObject svcObj = lstServices.getJSONObject(j);
								int svcId = svcObj.getInt("serviceId");
								String svcNm = svcObj.getString("serviceNm");
								int svcPrice = svcObj.getInt("price");
								boolean exist = svcObj.getBoolean("alreadyExist");
								String category = svcObj.getString("category");
								serviceList.add(new Service(svcId,svcNm,svcPrice,exist,category));
							}
							categories.add(new Category(categoryName,serviceList));
						}
					}
					// The message is taken on success and failure alike, so the failure toast can
					// show the server's reason.
					if (rootObj.has("SvcMsg"))
						msg = rootObj.getString("SvcMsg");
				} catch (JSONException ex) {
					ex.printStackTrace();
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The activity may be gone by the time the reply arrives; returning early skips the
			// dialog and views that belong to it.
			if (isDestroyed())
				return;
			dialog.dismiss();
			if (result != null) {
				// An empty success reply shows a no-services toast instead of binding an empty
				// list.
				if("Success".equalsIgnoreCase(result)){
					if(categories.size() > 0)
						setData();
					else
						UtilityServices.showMsgToast(getString(R.string.txt_no_service));
				}
				else {
					UtilityServices.showMsgToast(msg);
				}
			}
			else
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
		}
	}

	private class AddToCart extends AsyncTask<String, String, String> {

		private ProgressDialog dialog = null;
		private final Service service;
		private final CheckBox chk;

		AddToCart(Service service, CheckBox chk) {
			this.service = service;
			this.chk = chk;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(NewBookingActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			ContentValues param = new ContentValues();
			param.put("userId", userId);
			// params[0] is the JSON text built in the click handler, with the service id, a
			// quantity of one and the price.
			param.put("service", params[0]);
			JSONObject rootObj = parser.makeHttpUrlRequest("https://api.booking.example/u/b/addToCart", "POST", param);
			if (rootObj != null) {
				try {
					result = rootObj.getString("SvcStatus");
					if (rootObj.has("SvcMsg"))
						msg = rootObj.getString("SvcMsg");
				} catch (JSONException ex) {
					ex.printStackTrace();
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (isDestroyed())
				return;
			dialog.dismiss();
			enableListView();
			// Any result other than success, null included, reverts the tick and total the click
			// handler set before the call.
			if (!"Success".equalsIgnoreCase(result))
				undoSelection(service, chk);
			// A server reply, success or not, is shown by its own message; only a missing reply
			// falls back to the generic error.
			if (result != null)
				showMsgToast(msg);
			else
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
		}
	}

	private class RemoveFromCart extends AsyncTask<Integer, String, String> {

		private ProgressDialog dialog = null;
		private final Service service;
		private final CheckBox chk;

		RemoveFromCart(Service service, CheckBox chk) {
			this.service = service;
			this.chk = chk;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(NewBookingActivity.this);
			dialog.setMessage(getString(R.string.txt_please_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			ContentValues param = new ContentValues();
			param.put("userId", userId);
			// params[0] is the service id alone; removal needs neither quantity nor price.
			param.put("serviceId", params[0]);
			JSONObject rootObj = parser.makeHttpUrlRequest("https://api.booking.example/u/b/removeFromCart", "POST", param);
			if (rootObj != null) {
				try {
					result = rootObj.getString("SvcStatus");
					if (rootObj.has("SvcMsg"))
						msg = rootObj.getString("SvcMsg");
				} catch (JSONException ex) {
					ex.printStackTrace();
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (isDestroyed())
				return;
			dialog.dismiss();
			enableListView();
			// As with adding, a failed or missing reply restores the tick and adds the price back
			// to the total.
			if (!"Success".equalsIgnoreCase(result))
				undoSelection(service, chk);
			if (result != null)
				showMsgToast(msg);
			else
				UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
		}
	}

	class MyCategoryAdapter extends ArrayAdapter<Category> {

		Context context;

		public MyCategoryAdapter(Context context, List<Category> categories) {
			super(context, R.layout.layout_category, categories);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused, so each row
			// gets its own nested list and click listener.
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.layout_category, null);
			ViewHolder viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
			Category category = categories.get(position);
			viewHolder.categoryName.setText(category.getCategoryName());
			// Reads the activity's category list, the same list handed to the constructor.
			final List<Service> services = categories.get(position).getServiceList();
			viewHolder.services.setAdapter(new MyAdapter(context, services));
			// The nested list's height is set so that it sits inside the outer scrolling list.
			UtilityServices.setListHeight(viewHolder.services);
			viewHolder.services.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clicks made while offline are ignored, with no tick change and no request.
					if (UtilityServices.checkInternetConnection(NewBookingActivity.this)) {
						disableListView();
						CheckBox chk = (CheckBox) view.findViewById(R.id.chName);
						// The tick is flipped on screen first, and its new state picks between
						// adding and removing.
						chk.setChecked(!chk.isChecked());
						Service service = services.get(position);
						if (chk.isChecked()) {
							JSONObject svcObj = new JSONObject();
							try {
								svcObj.put("serviceId", service.getServiceId());
								svcObj.put("qty", 1);
								svcObj.put("price", service.getPrice());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The flag and total change right away, before the reply; if the reply
							// is not a success, undoSelection reverses them.
							new AddToCart(service, chk).execute(svcObj.toString());
							services.get(position).setAlreadyExist(true);
							total = total + service.getPrice();
						} else {
							new RemoveFromCart(service, chk).execute(service.getServiceId());
							services.get(position).setAlreadyExist(false);
							// Removal subtracts the price at once; e.g. unticking a 200 service
							// from a total of 500 leaves 300.
							total = total - services.get(position).getPrice();
						}
						// The label is cleared when nothing priced is left ticked.
						if (total > 0)
							txt_total.setText(UtilityServices.getFormattedPrice(total));
						else
							txt_total.setText("");
					}
				}
			});
			return view;
		}

		/**
		 * Caches the category name and nested service list of one inflated row.
		 */
		private class ViewHolder {
			TextView categoryName;
			ListView services;
			public ViewHolder(View convertView) {
				categoryName = (TextView) convertView.findViewById(R.id.txtCatName);
				services = (ListView) convertView.findViewById(R.id.lvSvc);
			}
		}
	}

	class MyAdapter extends ArrayAdapter<Service> {

		List<Service> services;

		public MyAdapter(Context context, List<Service> services) {
			super(context, R.layout.layout_service, services);
			this.services = services;
		}

		/**
		 * Each service row shows its formatted price and name, and is ticked when the service is
		 * already in the cart.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.layout_service, null);
			ViewHolder viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
			Service service = services.get(position);
			viewHolder.price.setText(UtilityServices.getFormattedPrice(service.getPrice()));
			viewHolder.name.setText(service.getServiceName());
			viewHolder.name.setChecked(service.isAlreadyExist());
			return view;
		}

		/**
		 * Caches the price label and the name checkbox of one service row.
		 */
		private class ViewHolder {
			TextView price;
			CheckBox name;

			public ViewHolder(View convertView) {
				price = (TextView) convertView.findViewById(R.id.txtPrice);
				name = (CheckBox) convertView.findViewById(R.id.chName);
			}
		}
	}
}
