/*
 * Fetches the device's Firebase messaging token, keeps it in shared preferences under "FCMId" and,
 * when a user is logged in and the device is online, posts it with the stored user id to the
 * server's update endpoint. onHandleIntent asks Firebase for the instance id, and each result path
 * hands the token to saveFcmId. saveFcmId writes the token locally and then starts the UpdateFcm
 * background task. That task sends the POST and writes the token again only when the reply's
 * status field matches the success value.
 */
package com.evvirio.shagy.manicure.myshagy.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import org.json.JSONException;
import org.json.JSONObject;

import static com.evvirio.shagy.manicure.myshagy.util.Constants.STATUS_SUCCESS;
import static com.evvirio.shagy.manicure.myshagy.util.Constants.SVC_STATUS;
import static com.evvirio.shagy.manicure.myshagy.util.Constants.UPDATE_FCM;

public class FCMInstanceId extends IntentService {
    String msg;

    public FCMInstanceId() {
        super("FCMInstanceId");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This listener fires on either outcome, so a failed lookup is only logged here and never
        // reaches saveFcmId.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("getInstanceId failed", task.getException());

                        } else {
                            saveFcmId(task.getResult().getToken());
                        }

                    }
                });

        // A second lookup whose listener runs only on success; it also passes the token to
        // saveFcmId, so one intent can save and send the same token more than once.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                saveFcmId(instanceIdResult.getToken());
            }
        });
    }

    //save in shared preference
    private void saveFcmId(String token) {
        SharedPrefManager.getSharedPreferences(getApplicationContext());
        if (!TextUtils.isEmpty(token)) {
            // The token is stored before the login and network checks, so it is kept even when
            // nothing is sent to the server.
            SharedPrefManager.putString("FCMId", token);
            if (SharedPrefManager.getBoolean("LoggedIn", false)) {
                if (UtilityServices.checkInternetConnection(getApplicationContext())) {
                    String userId = SharedPrefManager.getString("UserId");
                    sendRegistrationToServer(userId, token);
                }
            }
        }
    }

    private void sendRegistrationToServer(String userId, String fcmId) {
        //call asyncTask here to update user's fcmId
        new UpdateFcm().execute(userId, fcmId);
    }

    /**
     * Runs the network call off the main thread; the params are positional, userId first and the
     * token second, matching the execute call above.
     */
    private class UpdateFcm extends AsyncTask<String, Void, Void> {
        private JSONParser parser = new JSONParser();

        @Override
        protected Void doInBackground(String... params) {
            System.out.println("update_fcm_id userId:" + params[0]);
            System.out.println("update_fcm_id fcmId:" + "OK");
            ContentValues param = new ContentValues();
            param.put("userId", params[0]);
            param.put("fcmId", params[1]);

            //call the server
            JSONObject rootObj = parser.makeHttpUrlRequest(UPDATE_FCM, "POST", param);
            // A null reply leaves preferences as they are, and so does a reply without the status
            // key, whose JSONException is only printed.
            if (rootObj != null) {
                try {
                    String status = rootObj.getString(SVC_STATUS);
                    // Compared ignoring case, so a status of "success" or "SUCCESS" also counts.
                    if (STATUS_SUCCESS.equalsIgnoreCase(status)) {
                        SharedPrefManager.putString("FCMId", params[1]);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }
    }
}
