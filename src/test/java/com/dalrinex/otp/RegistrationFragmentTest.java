/*
 * Drives the registration screen from its phone page to the verification page and checks what the
 * backend stub records. The backend's pendingOtps map holds the OTP sent to each number, and its
 * users map holds the "Name <email>" entry that a registration stores. So the tests read the
 * expected code from one map and check the outcome in the other. Every click that sends a request
 * is followed by a wait, because the answer arrives off the UI thread.
 */
package com.dalrinex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.ScreenTestBase;
import com.dalrinex.activities.NikiChatBaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

public class RegistrationFragmentTest extends ScreenTestBase {

    /**
     * Enters a new number on the phone page and returns the verification page it leads to.
     */
    private Fragment verificationPage() throws Exception {
        launch();
        waitForPage(0);
        ((EditText) page(0).getView().findViewById(R.id.edtTxtPhone)).setText("9876543210");
        click(page(0), R.id.btnSubmit);
        // Page 2 is read only after the wait, since it appears once the validation request has
        // answered.
        waitForPage(2);
        return page(2);
    }

    private String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void otpMustMatchTheOneSent() throws Exception {
        Fragment page = verificationPage();
        EditText otp = (EditText) page.getView().findViewById(R.id.nikiOtp);
        assertEquals(View.VISIBLE, otp.getVisibility());
        assertEquals("We have sent an SMS code to +91 9876543210", text(page, R.id.tvViewSMSLabel));
        ((EditText) page.getView().findViewById(R.id.editTxtName)).setText("Asha");
        ((EditText) page.getView().findViewById(R.id.editTxtEmail)).setText("asha@example.com");

        String sent = backend.pendingOtps.get("9876543210");
        // Picks a code that can never match: if the sent OTP is "0000" the test enters "1111",
        // otherwise "0000".
        otp.setText(sent.equals("0000") ? "1111" : "0000");
        click(page, R.id.btnSubmit);
        waitFor(toasted("Wrong OTP"));

        otp.setText(sent);
        click(page, R.id.btnSubmit);
        waitFor(finishing());
        assertTrue(preferences.getBoolean("is-niki-sdk-user-logged-in"));
        assertEquals("Asha <asha@example.com>", backend.users.get("9876543210"));
    }

    @Test
    public void otpOnCallAsksTheBackendToCall() throws Exception {
        Fragment page = verificationPage();
        // The call request shows up only as a line printed to standard output, so that stream is
        // swapped for a buffer; the finally block restores the real stream even when the wait
        // fails.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true));
        try {
            click(page, R.id.tvOTPOncall);
            // The label changes as soon as the link is clicked, before the request has answered.
            assertEquals("Calling…", text(page, R.id.tvOTPOncall));
            final String call = "Calling +91 9876543210: your OTP is " + backend.pendingOtps.get("9876543210");
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return console.toString().contains(call);
                }
            });
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void partialUserDataPrefillsTheForm() throws Exception {
        // Stored before launch and without a phoneNumber, so the form is only prefilled and the
        // verification page is still reached.
        preferences.putString("niki-sdk-user-data", "{\"name\":\"Asha\",\"email\":\"asha@example.com\"}");
        Fragment page = verificationPage();
        assertEquals("Asha", text(page, R.id.editTxtName));
        assertEquals("asha@example.com", text(page, R.id.editTxtEmail));
    }

    @Test
    public void completeUserDataRegistersOnReachingThePage() throws Exception {
        launch();
        waitForPage(0);
        // With phoneNumber included, and stored only after page 0 shows, submitting registers at
        // once: no number or OTP is typed, yet the activity finishes and the chat screen is
        // started.
        preferences.putString("niki-sdk-user-data",
                "{\"name\":\"Asha\",\"email\":\"asha@example.com\",\"phoneNumber\":\"9876543210\"}");
        click(page(0), R.id.btnSubmit);
        waitFor(finishing());
        assertEquals("Asha <asha@example.com>", backend.users.get("9876543210"));
        assertEquals(NikiChatBaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
