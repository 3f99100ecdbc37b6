package com.evberia.woyou.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evberia.woyou.utils.ErrorCodeUtil;
import com.lorremex.R;

import org.junit.Test;

import standin.ImServer;
import standin.StandinAccounts;

/** The errors the login screen checks: each shows its message and gives the form back. */
public class LoginErrorsTest extends LoginSteps {

    @Test
    public void formErrorsShowTheMessageAndGiveTheFormBack() {
        StandinAccounts.get().create("ben", "ben-pwd");
        LoginActivity login = openLogin();

        // With both fields empty the missing name is reported, not the password.
        submit(login, "", "", false);
        assertEquals(login.getString(R.string.warn_input_user_name), resultText(login));

        submit(login, "ben", "", false);
        assertEquals(login.getString(R.string.warn_input_pass_word), resultText(login));

        // A wrong password goes to the server, so the form is given back only once the answer is
        // in.
        submit(login, "ben", "wrong", false);
        host.runUntil("the form back", () -> login.findViewById(R.id.login_button).isEnabled());
        // The text must be the one ErrorCodeUtil maps to the server's error code.
        assertEquals(ErrorCodeUtil.getLoginErrorInfo("200049401"), resultText(login));
        assertTrue(login.findViewById(R.id.login_username).isEnabled());
        // A failed login leaves no session on the server.
        assertNull(ImServer.get().session("ben"));
    }

    private static String resultText(LoginActivity login) {
        TextView result = (TextView) login.findViewById(R.id.login_result);
        // The message must be shown, not only set.
        assertTrue(result.isShown());
        return result.getText().toString();
    }
}
