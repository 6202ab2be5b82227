/*
 * Tests the phone page of the register screen against the backend. A short number is rejected on
 * the device. A new number is stored and sent an OTP, which moves the pager to page 2. A stored
 * number of a registered user is submitted at once and reaches page 1 with the server's message. A
 * connection error on submit toasts "Error in login" and leaves the entry on page 0.
 */
package com.dalrinex.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.dalrinex.R;
import com.dalrinex.ScreenTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executor;

public class PhoneVerificationFragmentTest extends ScreenTestBase {

    private Fragment openPhonePage() throws Exception {
        launch();
        waitForPage(0);
        return page(0);
    }

    private void submit(Fragment phonePage, String number) {
        ((EditText) phonePage.getView().findViewById(R.id.edtTxtPhone)).setText(number);
        click(phonePage, R.id.btnSubmit);
    }

    @Test
    public void newNumberIsStoredAndGoesToTheOtpPage() throws Exception {
        Fragment phonePage = openPhonePage();
        // Nine digits are rejected without a request: the toast is already there and nothing is
        // stored.
        submit(phonePage, "987654321");
        assertEquals("Invalid phone number", ShadowToast.getTextOfLatestToast());
        assertNull(preferences.getString("niki-sdk-registered-phone-number"));

        submit(phonePage, "9876543210");
        // The backend does not know this number, so it sends an OTP and the failure path opens
        // page 2.
        waitForPage(2);
        assertEquals("9876543210", preferences.getString("niki-sdk-registered-phone-number"));
        assertTrue(backend.pendingOtps.containsKey("9876543210"));
    }

    @Test
    public void storedRegisteredNumberIsSubmittedAtOnce() throws Exception {
        // The backend knows this number, so validating the stored number returns registered with
        // "Welcome back".
        backend.users.put("9876543210", "Asha <asha@example.com>");
        preferences.putString("niki-sdk-registered-phone-number", "9876543210");
        launch();
        waitForPage(1);
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedAutoSubmitShowsTheEntryAgain() throws Exception {
        preferences.putString("niki-sdk-registered-phone-number", "9876543210");
        // The merchant request goes through; the backend is gone when the stored number is sent.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            private int requests;

            @Override
            public void execute(Runnable request) {
                // The first request, index 0, is merchant info; just before the second, the stored
                // number's validation, the backend is stopped.
                if (requests++ == 1) {
                    backend.stop();
                }
                AsyncTask.THREAD_POOL_EXECUTOR.execute(request);
            }
        });
        launch();
        waitFor(toasted("Error in login"));
        // After the failed automatic submit, the entry field and button are shown again so the
        // user can retry.
        assertEquals(View.VISIBLE, page(0).getView().findViewById(R.id.edtTxtPhone).getVisibility());
        assertEquals(View.VISIBLE, page(0).getView().findViewById(R.id.btnSubmit).getVisibility());
        backend.start(PORT);
    }

    @Test
    public void serverErrorIsToastedAndStaysOnThePhonePage() throws Exception {
        Fragment phonePage = openPhonePage();
        // Stopped only after the phone page is open, so the merchant request has succeeded and
        // only the submit fails.
        backend.stop();
        submit(phonePage, "9876543210");
        waitFor(toasted("Error in login"));
        assertEquals(0, pager().getCurrentItem());
        backend.start(PORT);
    }
}
