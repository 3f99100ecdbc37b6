package com.evberia.woyou.ui.login;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorremex.R;

import org.junit.Test;

import standin.StandinAccounts;
import standin.StandinHttpServer;

/** Registering a new account by mobile number, from the login screen, then logging in with it. */
public class RegisterActivityTest extends LoginSteps {

    @Test
    public void registeredAccountLogsInToTheWelcome() {
        openLogin().findViewById(R.id.regeister_button).performClick();
        RegisterActivity register = host.runUntil(RegisterActivity.class);

        // The terms must be agreed to before the number can be given.
        register.findViewById(R.id.register_agree_button).performClick();
        next(register, R.id.register_phone_number, "13912345678", R.id.register_layout_verify_code);
        // The code is the one the HTTP server last sent to that number.
        next(register, R.id.register_verify_code, StandinHttpServer.lastCodeSentTo("13912345678"), R.id.register_layout_info);
        ((EditText) register.findViewById(R.id.register_nick_name)).setText("小王");
        next(register, R.id.register_password, "wang-pwd", R.id.success_layout);
        // Keeps only the digits of the label, so any wording around the account number is dropped.
        String account = ((TextView) register.findViewById(R.id.register_account)).getText().toString().replaceAll("\\D", "");
        register.findViewById(R.id.register_login_button).performClick();

        host.runUntil(FeaturesActivity.class);
        // Logging in from the success screen uses the new account number, not the phone number.
        assertEquals(account, prefs().getString("passport", null));
        // The account registered under the phone number is named by that number.
        assertEquals(account, StandinAccounts.get().findByLogin("13912345678").getName());
    }

    /** Fills the field, taps "next" and waits for the next step. */
    private void next(RegisterActivity register, int field, String text, int nextStep) {
        ((EditText) register.findViewById(field)).setText(text);
        register.findViewById(R.id.right_button).performClick();
        // Each step is done once the next step's layout is shown.
        host.runUntil("the next register step", () -> register.findViewById(nextStep).getVisibility() == View.VISIBLE);
    }
}
