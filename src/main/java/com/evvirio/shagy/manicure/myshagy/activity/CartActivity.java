/*
 * Loads the signed-in user's cart from the server, lets them change quantities or remove services,
 * optionally pick a specific manicurist, and then either book with cash or go on to an online
 * payment screen. onCreate reads the stored user id and starts GetCartData. The list, the totals
 * and every click listener are set up only when that load succeeds with at least one service. Each
 * server call runs in its own AsyncTask that shows a progress dialog, posts form fields through
 * JSONParser and returns the SvcStatus string, while SvcMsg is left in the shared msg field for
 * the dialogs and toasts. Cart edits end in a dialog whose OK starts a fresh copy of this activity
 * so the cart is fetched again, while both booking paths finish it and open the next screen.
 */
package com.evvirio.shagy.manicure.myshagy.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evvirio.shagy.manicure.myshagy.R;
import com.evvirio.shagy.manicure.myshagy.data.Manicurist;
import com.evvirio.shagy.manicure.myshagy.data.Service;
import com.evvirio.shagy.manicure.myshagy.data.User;
import com.evvirio.shagy.manicure.myshagy.util.Constants;
import com.evvirio.shagy.manicure.myshagy.util.JSONParser;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;
import com.evvirio.shagy.manicure.myshagy.util.UtilityServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends Activity
{
    private ListView mListService;
    private TextView mTxtTotal, mSubtotal, mTax, mManicuristName;
    private Button mBtnPayNow, mBtnCash;
    private CheckBox mChooseManicurist;
    private TableRow mRowManiName;

    /**
     * Filled by GetCartData on its background thread and read on the UI thread after the task
     * completes; the cart adapter gets its own list holding the same Service objects.
     */
    private List<Service> serviceList=new ArrayList<>();
    /**
     * Fetched the first time the manicurist box is checked and kept afterwards, so later checks
     * reuse it without another request while it is non-empty.
     */
    private List<Manicurist> manicuristList=new ArrayList<>();
    private User user;
    private TextView mCounter;
    /**
     * Last SvcMsg from the server, shared by every task; each task's onPreExecute resets it to
     * empty, so a response without SvcMsg leaves no message from an earlier call.
     */
    private String msg="";
    private String userId;
    /**
     * Whole-number amounts taken as sent by the server, zero until the cart loads; nothing in this
     * class recomputes them after a quantity change.
     */
    private int total=0, tax=0, subtotal=0;
    private JSONParser parser;
    /**
     * Null means no manicurist chosen; cleared when the box is unchecked and set only from a tap
     * in the picker dialog.
     */
    private Manicurist selectedManicurist;
    /**
     * Recomputed from the checkbox just before each booking request, so it reflects the box state
     * at the moment a booking button is tapped.
     */
    int bookingType=Constants.BOOKING_TYPE_PUBLIC;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cart);

        // Both helpers are handed this context before the static preference read and the
        // connectivity checks below use them.
        SharedPrefManager.getSharedPreferences(this);
        UtilityServices.getInstance(this);

        parser = new JSONParser();
        // Falls back to an empty string when no id is stored, and that value is what every request
        // sends.
        userId= SharedPrefManager.getString("UserId", "");

        init();
        setActionBar();

        // When offline no task runs, so the list stays empty and the buttons get no listeners on
        // this screen.
        if(UtilityServices.checkInternetConnection(CartActivity.this)) {
            new GetCartData().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);

        // The notify item uses a custom action view; its counter badge is shown when the stored
        // notification flag is set.
        RelativeLayout badgeLayout = (RelativeLayout) menu.findItem(R.id.notify).getActionView();
        mCounter = (TextView) badgeLayout.findViewById(R.id.counter);
        SharedPrefManager.getSharedPreferences(this);
        if (SharedPrefManager.getBoolean("NotificationRecd", false)) {
            mCounter.setVisibility(View.VISIBLE);
        }

        // Tapping the badge clears the flag, hides the counter and replaces this screen with the
        // current bookings screen.
        menu.findItem(R.id.notify).getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(CartActivity.this, CurrentBookingActivity.class));
                finish();
            }
        });

        // The icon inside the badge gets the same handler, so a tap that lands on the icon itself
        // behaves the same way.
        badgeLayout.findViewById(R.id.icon_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefManager.putBoolean("NotificationRecd", false);
                mCounter.setVisibility(View.GONE);
                startActivity(new Intent(CartActivity.this, CurrentBookingActivity.class));
                finish();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result=true;
        // The superclass handler runs for every item; for ids not handled below it runs a second
        // time and that return value is used.
        super.onOptionsItemSelected(item);

        switch(item.getItemId())
        {
            case R.id.change_pwd_menu:
                startActivity(new Intent(CartActivity.this, ChangePwdActivity.class));
                break;

            case R.id.home_menu:
                // CLEAR_TOP lets an existing MainActivity in the task be reused, removing the
                // activities above it instead of stacking another copy.
                startActivity(new Intent(CartActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;

            case R.id.logout_menu:
                // Logout clears the login flag and stored id, then finishAffinity closes this
                // task's activities so Back cannot return to a signed-in screen.
                SharedPrefManager.putBoolean("LoggedIn", false);
                SharedPrefManager.putString("UserId", "");

                startActivity(new Intent(CartActivity.this, SelectLangActivity.class));
                finishAffinity();
                break;

            // The up arrow enabled in setActionBar simply closes this screen.
            case android.R.id.home:
                finish();
                break;

            default:
                result=super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void setActionBar()
    {
        ActionBar actionBar = getActionBar();
        if(actionBar!=null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255,0,102)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.txt_service_list);
        }
    }

    private void init()
    {
        mListService=(ListView)findViewById(R.id.listSvc);
        mSubtotal=(TextView)findViewById(R.id.tvSubtotal);
        mTax=(TextView)findViewById(R.id.tvTax);
        mTxtTotal=(TextView)findViewById(R.id.tvAmount);
        mChooseManicurist=(CheckBox)findViewById(R.id.chkChooseManicurist);
        mManicuristName =(TextView)findViewById(R.id.txtManicuristName);
        mRowManiName =(TableRow)findViewById(R.id.trManiName);

        mBtnPayNow =(Button)findViewById(R.id.btnPayNow);
        mBtnCash =(Button)findViewById(R.id.btnCash);
    }

    /**
     * Subtotal and total go through the shared price formatter, while tax is shown as a plain
     * number.
     */
    private void setData()
    {
        mListService.setAdapter(new MyCustomAdapter(this, serviceList));

        mSubtotal.setText(UtilityServices.getFormattedPrice(subtotal));
        mTxtTotal.setText(UtilityServices.getFormattedPrice(total));
        mTax.setText(""+tax);
    }

    /**
     * Called only after a successful, non-empty cart load, so the checkbox and both buttons do
     * nothing before then.
     */
    private void setListeners()
    {
        mChooseManicurist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box opens the picker straight away when the list is cached;
                // otherwise GetManicuristList fetches it and either opens the picker or unchecks
                // the box.
                if(isChecked)
                {
                    if(manicuristList.size()>0)
                    {
                        showManicuristDialog();
                    }
                    else {
                        if(UtilityServices.checkInternetConnection(CartActivity.this)) {
                            new GetManicuristList().execute();
                        }
                    }
                }
                else {
                    // INVISIBLE hides the manicurist row but keeps its space in the layout.
                    selectedManicurist=null;
                    mRowManiName.setVisibility(View.INVISIBLE);
                }
            }
        });

        mBtnCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UtilityServices.checkInternetConnection(CartActivity.this)) {

                    // A checked box makes the booking private; BookCart uses this to choose its
                    // endpoint and whether to send a manicurist id.
                    bookingType=mChooseManicurist.isChecked()?Constants.BOOKING_TYPE_PRIVATE:Constants.BOOKING_TYPE_PUBLIC;

                    new BookCart().execute();
                }
            }
        });

        mBtnPayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UtilityServices.checkInternetConnection(CartActivity.this)) {

                    bookingType=mChooseManicurist.isChecked()?Constants.BOOKING_TYPE_PRIVATE:Constants.BOOKING_TYPE_PUBLIC;

                    // Online payment first goes through CheckBooking, which also loads the user
                    // details the payment screen needs.
                    new CheckBooking().execute();
                }
            }
        });
    }

    private void showManicuristDialog()
    {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_list_manicurist, null);
        ListView listView=(ListView)dialogView.findViewById(R.id.listManicurist);
        // Not cancelable, so the dialog closes only through Cancel or a tap on a manicurist row.
        AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this)
                .setView(dialogView)
                .setCancelable(false);

        builder.setTitle(R.string.txt_choose_manicurist)
                .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Unchecking fires the checkbox listener's unchecked branch, which clears
                        // any selection and hides the name row.
                        mChooseManicurist.setChecked(false);
                        dialog.dismiss();
                    }
                });

        listView.setAdapter(new ManicuristAdapter(this, manicuristList));

        // The dialog is created before the row listener is attached so that listener can dismiss
        // it through this final reference.
        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setManicurist(position);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void setManicurist(int position)
    {
        // The position indexes manicuristList directly, which works because the picker adapter
        // holds the same items in the same order.
        this.selectedManicurist=manicuristList.get(position);
        mManicuristName.setText(selectedManicurist.getManicuristName());
        mRowManiName.setVisibility(View.VISIBLE);
    }

    /**
     * Type codes: 0 is an empty cart and sends the user to a new booking, 1 is a successful update
     * or removal and reloads this screen, 2 shows a server error message, and 3 reports no
     * manicurists; msg is used only by types 1 and 2.
     */
    private void showDialog(int type, final String msg)
    {
        AlertDialog.Builder adb=new AlertDialog.Builder(CartActivity.this).setTitle(R.string.txt_msg);

        switch(type)
        {
            case 0: //empty cart
                adb.setMessage(R.string.txt_no_booking)
                        .setIcon(R.drawable.delete)
                        .setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent=new Intent(CartActivity.this, NewBookingActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                break;

            case 1: //Service updated/removed
                adb.setMessage(msg)
                        .setIcon(R.drawable.tick)
                        .setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Starting a new CartActivity and finishing this one reruns
                                // onCreate, which fetches the cart and server totals again.
                                Intent intent=new Intent(CartActivity.this, CartActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                break;

            case 2://error on cart operation
                adb.setMessage(msg)
                        .setIcon(R.drawable.delete)
                        .setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;

            case 3: //no manicurist available
                adb.setMessage(R.string.txt_no_manicurist)
                        .setIcon(R.drawable.delete)
                        .setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
        }

        adb.create().show();
    }

    /**
     * Joins the service names with "& " between them, for example A, B and C give "A& B& C"; an
     * empty cart gives an empty string.
     */
    private String getServicesStr()
    {
        String servicesStr="";

        boolean firstTime=true;
        for(Service service: serviceList)
        {
            // The flag skips the separator before the first name only.
            if(firstTime) {
                firstTime=false;
            }
            else {
                servicesStr+="& ";
            }

            servicesStr+=service.getServiceName();
        }

        return servicesStr;
    }

    /**
     * Row adapter for the cart; it keeps its own list, but the Service objects are the ones in
     * serviceList, so setQty here changes both.
     */
    class MyCustomAdapter extends ArrayAdapter<Service>
    {
        private List<Service> services=new ArrayList<>();

        public MyCustomAdapter(Context context, List<Service> services)
        {
            super(context, R.layout.layout_cart, services);
            this.services=new ArrayList<>();
            this.services.addAll(services);
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call and convertView is not used; the holder is
            // stored as the tag but is not read back.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vi = inflater.inflate(R.layout.layout_cart, null);
            final ViewHolder holder = new MyCustomAdapter.ViewHolder(vi);
            vi.setTag(holder);

            final Service service = services.get(position);
            holder.mName.setText(service.getServiceName());
            // Line price is unit price times quantity, for example 250 with qty 2 shows 500.
            int price=service.getPrice()*service.getQty();
            holder.mPrice.setText(UtilityServices.getFormattedPrice(price));
            holder.mQty.setText(""+service.getQty());

            holder.mQty.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Runs when the keyboard action is pressed in the quantity field; an empty
                    // field gets an error and sends nothing.
                    String qty=holder.mQty.getText().toString();

                    if (qty.length()==0) {
                        holder.mQty.requestFocus();
                        holder.mQty.setError(getString(R.string.ui_no_qty));
                    }
                    else
                    {
                        if(UtilityServices.checkInternetConnection(CartActivity.this)) {
                            // The local quantity changes at once, but totals only change after the
                            // server update and the reload that follows it.
                            services.get(position).setQty(Integer.parseInt(qty));

                            JSONObject svcObj=new JSONObject();
                            try {
                                svcObj.put("serviceId", service.getServiceId());
                                svcObj.put("price", service.getPrice());
                                // The quantity is sent as the text that was typed rather than as
                                // the parsed integer.
                                svcObj.put("qty", qty);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The JSON object is sent as one string in the service field of the
                            // update request.
                            new UpdateCart().execute(svcObj.toString());
                        }
                    }
                    // Returning false leaves the default editor action to run as well.
                    return false;
                }
            });

            holder.mRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(UtilityServices.checkInternetConnection(CartActivity.this)) {
                        // Sends the id of the service captured for this row when the view was
                        // built.
                        new RemoveFromCart().execute(service.getServiceId());
                    }
                }
            });

            return vi;
        }

        private class ViewHolder
        {
            TextView mName, mPrice;
            EditText mQty;
            ImageView mRemove;

            public ViewHolder(View vi)
            {
                mName =(TextView)vi.findViewById(R.id.tvSvcName);
                mPrice =(TextView)vi.findViewById(R.id.tvSvcPrice);
                mQty =(EditText) vi.findViewById(R.id.tvSvcQty);
                mRemove=(ImageView)vi.findViewById(R.id.imgadd);
            }
        }
    }

    /**
     * Row adapter for the picker dialog; it copies the given list into its own list and shows each
     * manicurist's name.
     */
    class ManicuristAdapter extends ArrayAdapter<Manicurist>
    {
        private List<Manicurist> manicurists=new ArrayList<>();

        public ManicuristAdapter(Context context, List<Manicurist> manicurists)
        {
            super(context, R.layout.layout_manicurist, manicurists);
            this.manicurists.addAll(manicurists);
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vi = inflater.inflate(R.layout.layout_manicurist, null);
            ViewHolder holder = new ManicuristAdapter.ViewHolder(vi);
            vi.setTag(holder);

            Manicurist manicurist = manicurists.get(position);
            holder.mName.setText(manicurist.getManicuristName());

            return vi;
        }

        private class ViewHolder
        {
            TextView mName;

            public ViewHolder(View vi)
            {
                mName=(TextView)vi.findViewById(R.id.txtManiName);
            }
        }
    }

    /**
     * Pay-now check: asks the server whether the user may go on to payment, and on Success also
     * builds the User whose details are passed to the payment screen.
     */
    private class CheckBooking extends AsyncTask<Integer, String, String>
    {
        private ProgressDialog dialog=null;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CartActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();

            msg="";
        }

        @Override
        protected String doInBackground(Integer... args)
        {
            String url= "https://api.example/u/b/checkExistingBooking";
            ContentValues param = new ContentValues();
            param.put("userId", userId);

            JSONObject rootObj = parser.makeHttpUrlRequest(url, "POST", param);

            if(rootObj!=null)
            {
                try
                {
                    String svcStatus = rootObj.getString("SvcStatus");
                    if ("Success".equalsIgnoreCase(svcStatus))
                    {
                        // User is built only on Success, and onPostExecute reads it only in that
                        // same Success branch.
                        JSONObject userObj=rootObj.getJSONObject("userModel");
                        user=new User(userId, userObj.getString("mobileNo"), userObj.getString("email"), userObj.getString("name"),
                                      userObj.getString("address1"),userObj.getString("country"), userObj.getString("state"),
                                      userObj.getString("city"));
                    }

                    if(rootObj.has("SvcMsg")) {
                        msg = rootObj.getString("SvcMsg");
                    }

                    // A missing SvcStatus or missing user field throws JSONException, which ends
                    // with null and the generic server error toast.
                    return svcStatus;
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The request can outlive the activity; once it is destroyed no dialog is touched and
            // no screen is started.
            if (isDestroyed())
                return;
            dialog.dismiss();

            if(result!=null) {
                // Compared ignoring case here, as in the cart and manicurist loads; BookCart
                // compares case-sensitively.
                if("Success".equalsIgnoreCase(result)) {
                    Intent intent=new Intent(CartActivity.this, PaymentActivityPayU.class);
                    // The payment screen receives the server total, the joined service names, the
                    // user's contact details, the booking type and the manicurist id, which is an
                    // empty string when none was chosen.
                    intent.putExtra("amount", total);
                    intent.putExtra("description", getServicesStr());
                    intent.putExtra("buyerFullName", user.getName());
                    intent.putExtra("buyerEmail", user.getEmail());
                    intent.putExtra("telephone", user.getMobileNo());
                    intent.putExtra("shippingAddress", user.getAddress1());
                    intent.putExtra("shippingCity", user.getCity());
                    intent.putExtra("shippingCountry", user.getCountry());
                    intent.putExtra("BookingType", bookingType);
                    String maniId="";
                    if(selectedManicurist!=null) maniId=selectedManicurist.getManicuristId();
                    intent.putExtra("ManicuristId", maniId);

                    startActivity(intent);
                    // Finishing here means Back from the payment screen does not return to this
                    // cart.
                    finish();
                }
                else {
                    showDialog(2, msg);
                }
            }
            else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    /**
     * Cash booking: posts the user id, cash payment mode and a zero payment approval, and opens
     * the confirmation screen on Success.
     */
    private class BookCart extends AsyncTask<Integer, String, String>
    {
        private ProgressDialog dialog=null;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CartActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();

            msg="";
        }

        @Override
        protected String doInBackground(Integer... args)
        {
            String url;
            ContentValues param = new ContentValues();
            param.put("userId", userId);
            param.put("paymentMode", Constants.PAY_CASH);
            param.put("paymentApproval", 0);

            // Public bookings use the general booking endpoint; private ones use the private
            // endpoint and add manicuristId only when one was selected.
            if(bookingType==Constants.BOOKING_TYPE_PUBLIC)
            {
                url= "https://api.example/u/b/makeBooking";
            }
            else
            {
                url="https://api.example/p/b/makePrivateBooking";
                if(selectedManicurist!=null)
                    param.put("manicuristId", selectedManicurist.getManicuristId());
            }

            JSONObject rootObj = parser.makeHttpUrlRequest(url, "POST", param);

            if(rootObj!=null)
            {
                try
                {
                    String svcStatus = rootObj.getString("SvcStatus");
                    if(rootObj.has("SvcMsg")) {
                        msg = rootObj.getString("SvcMsg");
                    }

                    return svcStatus;
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (isDestroyed())
                return;
            dialog.dismiss();

            if(result!=null) {
                // Exact, case-sensitive match, so a differently cased success status shows the
                // error dialog.
                if("Success".equals(result)) {
                    startActivity(new Intent(CartActivity.this, BookingConfirmActivity.class));
                    finish();
                }
                else {
                    showDialog(2, msg);
                }
            }
            else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    /**
     * Removes one service from the cart; any non-null status, successful or not, shows the type 1
     * dialog with the server's message and then reloads the screen.
     */
    private class RemoveFromCart extends AsyncTask<Integer, String, String>
    {
        private ProgressDialog dialog=null;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CartActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();

            msg="";
        }

        @Override
        protected String doInBackground(Integer... args)
        {
            String url= "https://api.example/u/b/removeFromCart";
            ContentValues param = new ContentValues();
            param.put("userId", userId);
            // The service id comes in as the single task argument from the row's remove button.
            param.put("serviceId", args[0]); //service id

            JSONObject rootObj = parser.makeHttpUrlRequest(url, "POST", param);

            if(rootObj!=null)
            {
                try
                {
                    String svcStatus = rootObj.getString("SvcStatus");
                    if(rootObj.has("SvcMsg")) {
                        msg = rootObj.getString("SvcMsg");
                    }

                    return svcStatus;
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (isDestroyed())
                return;
            dialog.dismiss();

            if(result!=null) {
                // The status value itself is not checked; only a null result, from no response or
                // bad JSON, leads to the toast.
                showDialog(1, msg);
            }
            else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    /**
     * Sends one changed cart line as a JSON string and, like removal, shows the type 1 reload
     * dialog for any non-null status.
     */
    private class UpdateCart extends AsyncTask<String, String, String>
    {
        private ProgressDialog dialog=null;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CartActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();

            msg="";
        }

        @Override
        protected String doInBackground(String... args)
        {
            String url= "https://api.example/u/b/updateCart";
            ContentValues param = new ContentValues();
            param.put("userId", userId);
            param.put("service", args[0]);

            JSONObject rootObj = parser.makeHttpUrlRequest(url, "POST", param);

            if(rootObj!=null)
            {
                try
                {
                    String svcStatus = rootObj.getString("SvcStatus");
                    if(rootObj.has("SvcMsg")) {
                        msg = rootObj.getString("SvcMsg");
                    }

                    return svcStatus;
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (isDestroyed())
                return;
            dialog.dismiss();

            if(result!=null) {
                showDialog(1, msg);
            }
            else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    /**
     * Cart load: started once from onCreate, it appends every returned service to serviceList and
     * copies tax, subtotal and total from the response.
     */
    private class GetCartData extends AsyncTask<String, String, String>
    {
        private ProgressDialog dialog=null;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CartActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();

            msg="";
        }

        @Override
        protected String doInBackground(String... args)
        {
            String url="https://api.example/u/b/viewCart";
            ContentValues param = new ContentValues();
            param.put("userId", userId);

            JSONObject rootObj = parser.makeHttpUrlRequest(url, "POST", param);

            if(rootObj!=null)
            {
                try
                {
                    String svcStatus = rootObj.getString("SvcStatus");
                    if("Success".equalsIgnoreCase(svcStatus))
                    {
                        JSONArray lstServices= rootObj.getJSONArray("lstServices");
                        // Each entry needs serviceId, serviceNm, qty and price; a missing key
                        // throws and the whole load reports a server error.
                        for(int i=0; i<lstServices.length(); i++)
                        {
                            JSONObject svcObj=lstServices.getJSONObject(i);
                            Service service=new Service(svcObj.getInt("serviceId"), svcObj.getString("serviceNm"),
                                                         svcObj.getInt("qty"), svcObj.getInt("price"));
                            serviceList.add(service);
                        }

                        // Totals are read only after all services parse, so a failed item leaves
                        // the amounts at zero.
                        tax=rootObj.getInt("tax");
                        subtotal=rootObj.getInt("subTotal");
                        total=rootObj.getInt("total");
                    }

                    if(rootObj.has("SvcMsg")) {
                        msg = rootObj.getString("SvcMsg");
                    }

                    return svcStatus;
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (isDestroyed())
                return;
            dialog.dismiss();

            if(result!=null) {
                if("Success".equalsIgnoreCase(result)) {
                    // A successful but empty cart shows the type 0 dialog, which moves the user to
                    // a new booking.
                    if(serviceList.size()>0) {
                        setData();
                        setListeners();
                    } else {
                        //no item in cart
                        showDialog(0, "");
                    }
                }
                else {
                    // A non-success status shows the server message as a toast and the screen
                    // stays without listeners.
                    UtilityServices.showMsgToast(msg);
                }
            }
            else {
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }

    /**
     * Manicurist load: a GET with the user id whose results are appended to manicuristList; it
     * runs only when that list is empty, so this path adds no duplicates.
     */
    private class GetManicuristList extends AsyncTask<String, String, String>
    {
        private ProgressDialog dialog=null;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CartActivity.this);
            dialog.setMessage(getString(R.string.txt_please_wait));
            dialog.show();

            msg="";
        }

        @Override
        protected String doInBackground(String... args)
        {
            String url="https://api.example/p/b/listManicurist";
            ContentValues param = new ContentValues();
            param.put("userId", userId);

            JSONObject rootObj = parser.makeHttpUrlRequest(url, "GET", param);

            if(rootObj!=null)
            {
                try
                {
                    String svcStatus = rootObj.getString("SvcStatus");
                    if("Success".equalsIgnoreCase(svcStatus))
                    {
                        JSONArray lstManicurist= rootObj.getJSONArray("lstManicurist");
                        for(int i=0; i<lstManicurist.length(); i++)
                        {
                            JSONObject manicuristObj=lstManicurist.getJSONObject(i);
                            // Both manicurist fields are read as strings, matching the string id
                            // sent with private bookings and the payment extras.
                            Manicurist manicurist=new Manicurist(manicuristObj.getString("manicuristId"), manicuristObj.getString("manicuristName"));
                            manicuristList.add(manicurist);
                        }
                    }

                    if(rootObj.has("SvcMsg")) {
                        msg = rootObj.getString("SvcMsg");
                    }

                    return svcStatus;
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (isDestroyed())
                return;
            dialog.dismiss();

            if(result!=null) {
                if("Success".equalsIgnoreCase(result)) {
                    // An empty list on success unchecks the box and shows the type 3 dialog.
                    if(manicuristList.size()>0) {
                        showManicuristDialog();
                    } else {
                        mChooseManicurist.setChecked(false);
                        showDialog(3, msg);
                    }
                }
                else {
                    // Every path other than showing the picker unchecks the box, which also clears
                    // any earlier selection through the checkbox listener.
                    mChooseManicurist.setChecked(false);
                    UtilityServices.showMsgToast(msg);
                }
            }
            else {
                mChooseManicurist.setChecked(false);
                UtilityServices.showMsgToast(getResources().getString(R.string.msg_server_error));
            }
        }
    }
}
