package com.evberia.woyou.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.lorremex.R;

import org.junit.Test;

import standin.StandinAccounts;

/**
 * The verify code after three wrong passwords: the next login asks for it with an image, an empty
 * code is not sent, a tap on the image gives a new one, a wrong code is refused with a new image,
 * and the right code logs in.
 */
public class LoginVerifyCodeTest extends LoginSteps {

    @Test
    public void afterThreeWrongPasswordsTheCodeIsAskedRefusedWhenWrongAndLogsIn() {
        StandinAccounts.Account ben = StandinAccounts.get().create("ben", "ben-pwd");
        LoginActivity login = openLogin();
        // Three wrong passwords, each refused with the same message.
        for (int i = 0; i < 3; i++) {
            submitAndWait(login, "wrong");
            assertEquals(ErrorCodeUtil.getLoginErrorInfo("200049401"), text(login, R.id.login_result));
        }

        // After the third failure even the right password is answered by asking for the code.
        submitAndWait(login, "ben-pwd");
        assertTrue(login.findViewById(R.id.login_verify_area).isShown());
        // Kept to show later that a new image replaced it.
        Drawable shown = image(login).getDrawable();
        // Not waited for: with an empty code nothing is sent, and the message is there at once.
        submit(login, "ben", "ben-pwd", false);
        assertEquals(login.getString(R.string.warn_input_verify_code), text(login, R.id.login_result));

        image(login).performClick();
        waitForTheForm(login);
        // assertNotSame needs a new drawable object, not different pixels.
        assertNotSame(shown, image(login).getDrawable());
        shown = image(login).getDrawable();

        ((EditText) login.findViewById(R.id.login_verify_code)).setText(ben.getVerifyCode().equals("0000") ? "1111" : "0000");
        // The code typed is 0000 or 1111, whichever is not ben's, so it is wrong whatever ben's
        // code is.
        submitAndWait(login, "ben-pwd");
        assertEquals(ErrorCodeUtil.getLoginErrorInfo("200049441"), text(login, R.id.login_result));
        // A refused code brings a new image along with the message.
        assertNotSame(shown, image(login).getDrawable());

        ((EditText) login.findViewById(R.id.login_verify_code)).setText(ben.getVerifyCode());
        // Not waited for on the form: a good login leaves it for the welcome.
        submit(login, "ben", "ben-pwd", false);
        host.runUntil(FeaturesActivity.class).onBackPressed();
        host.runUntil(MainTabActivity.class);
    }

    private void submitAndWait(LoginActivity login, String password) {
        submit(login, "ben", password, false);
        waitForTheForm(login);
    }

    /** The form is given back once the answer, and any new code image, is in. */
    private void waitForTheForm(LoginActivity login) {
        // The button is enabled only once the answer, and any new image, is in.
        host.runUntil("the form back", () -> login.findViewById(R.id.login_button).isEnabled());
    }

    private static ImageView image(LoginActivity login) {
        return (ImageView) login.findViewById(R.id.login_verify_code_image);
    }

    private static String text(LoginActivity login, int id) {
        View view = login.findViewById(id);
        // The text counts only if the view is shown.
        assertTrue(view.isShown());
        return ((TextView) view).getText().toString();
    }
}
