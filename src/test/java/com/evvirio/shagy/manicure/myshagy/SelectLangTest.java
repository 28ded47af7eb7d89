/*
 * Checks that each language button on SelectLangActivity sets the language of the next screen,
 * seen in its sign-in label, and that with a logged-in session the same button leads to
 * MainActivity rather than BaseActivity.
 */
package com.evvirio.shagy.manicure.myshagy;

import static org.junit.Assert.assertEquals;

import com.evvirio.shagy.manicure.myshagy.activity.BaseActivity;
import com.evvirio.shagy.manicure.myshagy.activity.MainActivity;
import com.evvirio.shagy.manicure.myshagy.activity.SelectLangActivity;

import org.junit.Test;

public class SelectLangTest extends AppTestBase {
    @Test
    public void theLanguagePickedIsTheOneShown() throws Exception {
        SelectLangActivity lang = open(SelectLangActivity.class);
        click(lang, R.id.btnSpanish);
        // The sign-in label shows in the chosen language.
        assertEquals("Iniciar sesión", text(next(lang, BaseActivity.class), R.id.btnSignIn));

        lang = open(SelectLangActivity.class);
        click(lang, R.id.btnEnglish);
        assertEquals("Sign in", text(next(lang, BaseActivity.class), R.id.btnSignIn));
    }

    @Test
    public void aPersonLoggedInLandsOnTheDashboard() throws Exception {
        logIn();
        SelectLangActivity lang = open(SelectLangActivity.class);
        click(lang, R.id.btnEnglish);
        next(lang, MainActivity.class);
    }
}
