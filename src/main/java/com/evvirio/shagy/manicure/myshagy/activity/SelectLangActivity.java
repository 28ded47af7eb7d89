/*
 * The first screen: two buttons set the app's language to English or Spanish, then open the
 * dashboard if the stored LoggedIn flag is true, or the welcome screen otherwise.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;

import java.util.Locale;

/*
	The first screen: the person picks the app's language
 */
public class SelectLangActivity extends Activity {

	private Button mBtnEnglish, mBtnSpanish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_lang);
		SharedPrefManager.getSharedPreferences(this);
		init();
		setListeners();
	}

	private void init() {
		mBtnEnglish = (Button) findViewById(R.id.btnEnglish);
		mBtnSpanish = (Button) findViewById(R.id.btnSpanish);
	}

	private void setListeners() {
		mBtnEnglish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLanguage("en");
			}
		});
		mBtnSpanish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLanguage("es");
			}
		});
	}

	// Switch the app's resources to the language picked, then go on to the welcome screen or the dashboard
	private void setLanguage(String language) {
		Locale locale = new Locale(language);
		// The default locale also governs number and date formatting done later in the process.
		Locale.setDefault(locale);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.setLocale(locale);
		// Updating the application context's resources lets later screens load their strings in
		// the chosen language. The choice is not written to preferences here.
		getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		boolean loggedIn = SharedPrefManager.getBoolean("LoggedIn", false);
		startActivity(new Intent(this, loggedIn ? MainActivity.class : BaseActivity.class));
		// Finishing keeps this screen out of the back stack.
		finish();
	}
}
