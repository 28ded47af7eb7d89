/*
 * Entry screen with a sign-in button and a sign-up button, each of which opens its own activity
 * and closes this one. It also shows a one-time help panel whose visibility comes from a stored
 * "HasSeenHelp" flag, which the Got-it button sets.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;

public class BaseActivity extends AppCompatActivity {

    private Button btnSignIn, btnSignUp;
    private LinearLayout mHelpContainer;
    private Button mBtnGotIt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Called ahead of every SharedPrefManager read and write in this activity, including the
        // flag read at the end of onCreate.
        SharedPrefManager.getSharedPreferences(this);
        init();
        setListeners();
        // The flag defaults to false, so on a first launch with nothing stored the panel is
        // VISIBLE. Once true has been stored, the panel is GONE on every later launch.
        mHelpContainer.setVisibility(SharedPrefManager.getBoolean("HasSeenHelp",false) ? View.GONE : View.VISIBLE);
    }

    private void init(){
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnSignUp = (Button) findViewById(R.id.btnSignUp);
        mHelpContainer = (LinearLayout) findViewById(R.id.helpContainer);
        mBtnGotIt = (Button) findViewById(R.id.btnGotIt);
    }

    private void setListeners(){
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                // Finishing here drops this screen from the back stack, so Back from the login
                // screen does not land on it again.
                finish();
            }
        });
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.this, RegisterActivity.class));
                finish();
            }
        });
        mBtnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHelpContainer.setVisibility(View.GONE);
                // Storing true is what keeps the panel hidden on the next launch. Hiding the view
                // alone would last only for this instance.
                SharedPrefManager.putBoolean("HasSeenHelp", true);
            }
        });
    }
}
