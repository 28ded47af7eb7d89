/*
 * Dashboard screen that opens the booking, profile, feedback and tracking screens and shows a
 * notification badge in the action bar. Its state lives in SharedPrefManager flags. HasSeenHelp
 * decides in onCreate whether the help panel shows, and NotificationRecd decides whether the badge
 * counter shows each time the options menu is built. LoggedIn and UserId are reset on logout.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;

public class MainActivity extends Activity{
	private Button mBtnCurrentBooking,mBtnNewBooking, mBtnFeedback, mBtnEditProfile, mBtnTrackManicurist, mBtnGotIt;
	private LinearLayout mHelpContainer;
	private TextView mCounter;

	@Override
	protected void onResume() {
		super.onResume();
		// Makes onCreateOptionsMenu run again, so a NotificationRecd flag set while another screen
		// was in front shows in the badge on return.
		invalidateOptionsMenu();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		SharedPrefManager.getSharedPreferences(this);
		init();
		setActionBar();
		setListeners();
		// A missing HasSeenHelp key counts as not seen, so the help panel stays visible until the
		// Got it button stores true.
		mHelpContainer.setVisibility(SharedPrefManager.getBoolean("HasSeenHelp", false)?View.GONE:View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		
		RelativeLayout badgeLayout = (RelativeLayout)menu.findItem(R.id.notify).getActionView();
		// mCounter is reassigned on every menu rebuild, so the click listeners below always hide
		// the counter of the current menu.
		mCounter = (TextView)badgeLayout.findViewById(R.id.counter);
		
		SharedPrefManager.getSharedPreferences(this);
		// The counter is only ever made visible here; it is hidden by the click listeners, which
		// also clear the flag so the next rebuild keeps it hidden.
		if(SharedPrefManager.getBoolean("NotificationRecd", false))
			mCounter.setVisibility(View.VISIBLE);
		
		// Tapping the whole badge view or its icon does the same thing: it clears
		// NotificationRecd, hides the counter and opens CurrentBookingActivity.
		menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPrefManager.putBoolean("NotificationRecd", false);
				mCounter.setVisibility(View.GONE);
				startActivity(new Intent(MainActivity.this, CurrentBookingActivity.class));
			}
		});
		
		badgeLayout.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPrefManager.putBoolean("NotificationRecd", false);
				mCounter.setVisibility(View.GONE);
				startActivity(new Intent(MainActivity.this, CurrentBookingActivity.class));
			}
		});
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		super.onOptionsItemSelected(item);
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// Up in the action bar just closes the dashboard rather than navigating to a parent
			// screen.
			finish();
			break;
		case R.id.home_menu:
			break;
		case R.id.change_pwd_menu:
			startActivity(new Intent(this, ChangePwdActivity.class));
			break;
		case R.id.logout_menu:
			// Logout clears the login flag and overwrites the stored user id. finishAffinity then
			// closes this activity and the ones below it in the task, so Back from
			// SelectLangActivity cannot return to logged-in screens.
			SharedPrefManager.putBoolean("LoggedIn", false);
			SharedPrefManager.putString("UserId", "");
			startActivity(new Intent(this, SelectLangActivity.class));
			finishAffinity();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void setActionBar(){
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 0, 102)));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.txt_dashboard);
		}
	}
	
	private void init(){
		mBtnEditProfile = (Button)findViewById(R.id.btnEditPro);
		mBtnCurrentBooking = (Button)findViewById(R.id.btnCurrentBooking);
		mBtnNewBooking = (Button) findViewById(R.id.btnBooking);
		// The feedback button is the view with id btnCancel in activity_main.
		mBtnFeedback = (Button) findViewById(R.id.btnCancel);
		mBtnTrackManicurist = (Button)findViewById(R.id.btntrack);
		mHelpContainer = (LinearLayout)findViewById(R.id.helpContainer);
		mBtnGotIt = (Button)findViewById(R.id.btnGotIt);
	}
	
	private void setListeners(){
		mBtnEditProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, EditProfileActivity.class));	
			}
		});
		
		mBtnCurrentBooking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, CurrentBookingActivity.class));
			}
		});
		
		mBtnNewBooking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, NewBookingActivity.class));
			}
		});
		
		mBtnFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
			}
		});
		
		mBtnTrackManicurist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MapsActivity.class));
			}
		});
		
		mBtnGotIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelpContainer.setVisibility(View.GONE);
				// Storing the flag keeps the panel hidden on later launches, through the check in
				// onCreate.
				SharedPrefManager.putBoolean("HasSeenHelp", true);	
			}
		});
	}
}
