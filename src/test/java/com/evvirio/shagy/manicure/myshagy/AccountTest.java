/*
 * Robolectric tests that drive the account screens end to end against the test server: welcome
 * help, sign-up, login, forgotten password, dashboard buttons, password change, logout and profile
 * editing. Each test types into fields, clicks buttons and checks field errors, toasts, dialogs,
 * stored preferences and the server's user records. Most tests start with logIn() and then rely on
 * its mobile number, its userId and the password "secret".
 */
package com.evvirio.shagy.manicure.myshagy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.evvirio.shagy.manicure.myshagy.activity.BaseActivity;
import com.evvirio.shagy.manicure.myshagy.activity.ChangePwdActivity;
import com.evvirio.shagy.manicure.myshagy.activity.CurrentBookingActivity;
import com.evvirio.shagy.manicure.myshagy.activity.EditProfileActivity;
import com.evvirio.shagy.manicure.myshagy.activity.FeedbackActivity;
import com.evvirio.shagy.manicure.myshagy.activity.LoginActivity;
import com.evvirio.shagy.manicure.myshagy.activity.MainActivity;
import com.evvirio.shagy.manicure.myshagy.activity.MapsActivity;
import com.evvirio.shagy.manicure.myshagy.activity.NewBookingActivity;
import com.evvirio.shagy.manicure.myshagy.activity.RegisterActivity;
import com.evvirio.shagy.manicure.myshagy.activity.SelectLangActivity;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    /**
     * Returns a field's error text, or null when none is set, so assertions can compare it with a
     * string resource.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Opens a fresh login screen, fills both fields and submits. The screen is returned so the
     * caller can check its errors or the screen it started.
     */
    private LoginActivity logInWith(String mobileNo, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.etMobile, mobileNo);
        type(login, R.id.etPassword, password);
        click(login, R.id.login);
        return login;
    }

    @Test
    public void welcomeHelpStaysHiddenOnceSeenAndButtonsOpenTheirScreens() throws Exception {
        // The help panel shows on the first visit. After "Got it" it stays hidden when the screen
        // opens again, so the choice is remembered.
        BaseActivity base = open(BaseActivity.class);
        assertEquals(View.VISIBLE, base.findViewById(R.id.helpContainer).getVisibility());
        click(base, R.id.btnGotIt);
        assertEquals(View.GONE, base.findViewById(R.id.helpContainer).getVisibility());
        click(base, R.id.btnSignIn);
        next(base, LoginActivity.class);

        base = open(BaseActivity.class);
        assertEquals(View.GONE, base.findViewById(R.id.helpContainer).getVisibility());
        click(base, R.id.btnSignUp);
        next(base, RegisterActivity.class);
    }

    @Test
    public void signUpLandsOnTheDashboardAndTheNumberCanLogInLater() throws Exception {
        logIn();
        // The account from logIn() is kept for the duplicate-number check, but the session flag is
        // cleared. FCMId must be stored before RegisterActivity opens, since that screen reads it
        // only once, in onCreate.
        SharedPrefManager.putBoolean("LoggedIn", false);
        SharedPrefManager.putString("FCMId", "token-1");
        BaseActivity base = open(BaseActivity.class);
        click(base, R.id.btnSignUp);
        RegisterActivity register = next(base, RegisterActivity.class);
        // An empty form fails first on the mobile number, because validate stops at the first
        // failing field.
        click(register, R.id.btnRegister);
        assertEquals(register.getString(R.string.ui_no_mobile), error(register, R.id.etMobile));
        String mobileNo = newMobile();
        type(register, R.id.etMobile, mobileNo);
        type(register, R.id.etPassword, "secret");
        // Passwords that differ only in letter case are refused.
        type(register, R.id.etConfirmPassword, "secreT");
        click(register, R.id.btnRegister);
        assertEquals(register.getString(R.string.ui_pwd_cpwd_mismatch), error(register, R.id.etConfirmPassword));
        type(register, R.id.etConfirmPassword, "secret");
        click(register, R.id.btnRegister);
        assertEquals(register.getString(R.string.ui_no_name), error(register, R.id.etName));
        type(register, R.id.etName, "Ana");
        type(register, R.id.etCity, "Bogota");
        // The number already used by logIn() makes the server refuse the sign-up with its own
        // message.
        type(register, R.id.etMobile, mobile);
        click(register, R.id.btnRegister);
        assertEquals("This mobile number is already registered", ShadowToast.getTextOfLatestToast());
        type(register, R.id.etMobile, mobileNo);
        click(register, R.id.btnRegister);
        next(register, MainActivity.class);
        // Sign-up alone opens the session, storing the server's new userId, and the server keeps
        // the token that was stored beforehand.
        assertTrue(SharedPrefManager.getBoolean("LoggedIn", false));
        assertEquals(server.user(mobileNo).userId, SharedPrefManager.getString("UserId"));
        assertEquals("token-1", server.user(mobileNo).fcmId);

        // The new account's credentials also work on the login screen.
        next(logInWith(mobileNo, "secret"), MainActivity.class);
    }

    @Test
    public void logInKeepsTheSessionAndRefusesWhatIsWrong() throws Exception {
        logIn();
        SharedPrefManager.putBoolean("LoggedIn", false);
        SharedPrefManager.putString("FCMId", "token-2");
        // Nine characters of the known number are refused as invalid before any request is made,
        // and then an empty field is refused as missing.
        LoginActivity login = logInWith(mobile.substring(0, 9), "secret");
        assertEquals(login.getString(R.string.ui_invalid_mobile), error(login, R.id.etMobile));
        type(login, R.id.etMobile, "");
        click(login, R.id.login);
        assertEquals(login.getString(R.string.ui_no_mobile), error(login, R.id.etMobile));

        logInWith(mobile, "wrong");
        assertEquals("Wrong mobile number or password", ShadowToast.getTextOfLatestToast());
        // A rejected login leaves the session flag cleared.
        assertFalse(SharedPrefManager.getBoolean("LoggedIn", false));

        next(logInWith(mobile, "secret"), MainActivity.class);
        assertTrue(SharedPrefManager.getBoolean("LoggedIn", false));
        assertEquals(userId, SharedPrefManager.getString("UserId"));
        // The server records the token that was stored on the device before logging in.
        assertEquals("token-2", server.user(mobile).fcmId);
    }

    @Test
    public void forgotPasswordAsksThenShowsTheServersMessage() throws Exception {
        logIn();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.etMobile, mobile);
        click(login, R.id.txtForgotPwd);
        // The first dialog asks for confirmation; confirming sends the request, and idle() lets it
        // finish before the reply dialog is read.
        assertEquals(login.getString(R.string.txt_forgot_pwd), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("A new password was sent to your mobile number", dialogMessage());
        // The password the server now holds for the number logs in, showing the reset changed it.
        next(logInWith(mobile, server.user(mobile).password), MainActivity.class);

        type(login, R.id.etMobile, newMobile());
        click(login, R.id.txtForgotPwd);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An unknown number gets the server's refusal shown in the same kind of dialog.
        assertEquals("No account has this mobile number", dialogMessage());
    }

    @Test
    public void dashboardButtonsOpenTheirScreens() throws Exception {
        logIn();
        // Buttons and screens are paired by index, and each click must start the matching screen.
        int[] buttons = {R.id.btnEditPro, R.id.btnCurrentBooking, R.id.btnBooking, R.id.btnCancel, R.id.btntrack};
        Class<?>[] screens = {EditProfileActivity.class, CurrentBookingActivity.class, NewBookingActivity.class,
                FeedbackActivity.class, MapsActivity.class};
        MainActivity main = open(MainActivity.class);
        // Help is dismissed first, and the last assertion checks that it stays hidden when the
        // dashboard opens again.
        click(main, R.id.btnGotIt);
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(View.GONE, open(MainActivity.class).findViewById(R.id.helpContainer).getVisibility());
    }

    @Test
    public void changePasswordTakesOnlyTheRightOldOne() throws Exception {
        logIn();
        MainActivity main = open(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.change_pwd_menu);
        ChangePwdActivity change = next(main, ChangePwdActivity.class);
        type(change, R.id.txtoldpass, "wrong");
        type(change, R.id.txtnewpass, "newer");
        type(change, R.id.txtconfirmpass, "other");
        click(change, R.id.buttonGC1);
        // The mismatch is caught locally, before the wrong old password ever reaches the server.
        assertEquals(change.getString(R.string.ui_pwd_cpwd_mismatch), error(change, R.id.txtconfirmpass));
        type(change, R.id.txtconfirmpass, "newer");
        click(change, R.id.buttonGC1);
        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        type(change, R.id.txtoldpass, "secret");
        click(change, R.id.buttonGC1);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());

        // After the change, the old password is refused and only the new one logs in.
        logInWith(mobile, "secret");
        assertEquals("Wrong mobile number or password", ShadowToast.getTextOfLatestToast());
        next(logInWith(mobile, "newer"), MainActivity.class);
    }

    @Test
    public void logOutReturnsToTheLanguageScreenWithNothingBehind() throws Exception {
        logIn();
        MainActivity main = open(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.logout_menu);
        next(main, SelectLangActivity.class);
        assertTrue(main.isFinishing());
        // Logout clears the flag and stores an empty UserId rather than removing it, which is why
        // getString returns "" and not null.
        assertFalse(SharedPrefManager.getBoolean("LoggedIn", true));
        assertEquals("", SharedPrefManager.getString("UserId"));
    }

    @Test
    public void editedProfileIsSavedAndShownAgain() throws Exception {
        logIn();
        MainActivity main = open(MainActivity.class);
        click(main, R.id.btnEditPro);
        EditProfileActivity edit = next(main, EditProfileActivity.class);
        assertEquals(mobile, text(edit, R.id.etMobile));
        assertEquals("the name", text(edit, R.id.etName));
        // A name of only a space is trimmed to empty and refused.
        type(edit, R.id.etName, " ");
        click(edit, R.id.btnSave);
        assertEquals(edit.getString(R.string.ui_no_name), error(edit, R.id.etName));
        type(edit, R.id.etName, "Ana Maria");
        type(edit, R.id.etCity, "Cali");
        click(edit, R.id.btnSave);
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());

        // Reopening loads from the server again, so the saved name and city must come back from
        // it.
        edit = open(EditProfileActivity.class);
        assertEquals("Ana Maria", text(edit, R.id.etName));
        assertEquals("Cali", text(edit, R.id.etCity));
    }
}
