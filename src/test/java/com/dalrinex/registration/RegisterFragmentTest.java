/*
 * Exercises the register page, page 1 of the registration screen, which the test expects once a
 * registered phone number is stored. The @Before step installs a package named
 * com.google.android.gms, which is all the GoogleApiAvailability stub checks, so Play services
 * look available. It also seeds the backend with an older entry for that number and stores the
 * number before launching. Each test then fills the name and email fields, submits, and checks the
 * backend's users map, the preferences or a toast.
 */
package com.dalrinex.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.dalrinex.R;
import com.dalrinex.ScreenTestBase;
import com.dalrinex.activities.NikiChatBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class RegisterFragmentTest extends ScreenTestBase {
    private Fragment registerPage;

    @Before
    public void openRegisterPage() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
        backend.users.put("9876543210", "Asha <old@example.com>");
        preferences.putString("niki-sdk-registered-phone-number", "9876543210");
        launch();
        waitForPage(1);
        registerPage = page(1);
    }

    private EditText field(int id) {
        return (EditText) registerPage.getView().findViewById(id);
    }

    @Test
    public void chosenAccountFillsEmailAndRegisters() throws Exception {
        // Opening the page starts the account chooser for a result. AccountPicker hands on to
        // AccountManager.newChooseAccountIntent, whose target is ChooseTypeAndAccountActivity, and
        // the name returned under KEY_ACCOUNT_NAME ends up in the email field.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "asha@example.com"));
        assertEquals("asha@example.com", field(R.id.editTxtEmail).getText().toString());

        field(R.id.editTxtName).setText("Asha");
        click(registerPage, R.id.btnSubmit);
        waitFor(finishing());
        assertTrue(preferences.getBoolean("is-niki-sdk-user-logged-in"));
        assertEquals("Asha <asha@example.com>", backend.users.get("9876543210"));
        assertEquals(NikiChatBaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void formChecksStopBeforeAnyRequest() {
        // These checks act at click time, so no waiting is needed: a one-letter name gets "Enter
        // name" and "asha@" gets "Enter valid email".
        field(R.id.editTxtName).setText("A");
        field(R.id.editTxtEmail).setText("asha@example.com");
        click(registerPage, R.id.btnSubmit);
        assertEquals("Enter name", field(R.id.editTxtName).getError());

        field(R.id.editTxtName).setText("Asha");
        field(R.id.editTxtEmail).setText("asha@");
        click(registerPage, R.id.btnSubmit);
        assertEquals("Enter valid email", field(R.id.editTxtEmail).getError());
        // The seeded entry still has the old email, so neither click sent a registration.
        assertEquals("Asha <old@example.com>", backend.users.get("9876543210"));
    }

    @Test
    public void registrationErrorIsToasted() throws Exception {
        // With the backend stopped, the request fails with a connection error whose message
        // contains "refused". RegisterTask passes that message to onError, the page toasts it, and
        // the activity must stay open.
        backend.stop();
        field(R.id.editTxtName).setText("Asha");
        field(R.id.editTxtEmail).setText("asha@example.com");
        click(registerPage, R.id.btnSubmit);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null
                        && ShadowToast.getTextOfLatestToast().contains("refused");
            }
        });
        assertTrue(!activity.isFinishing());
        // Started again so the stub listens on PORT for the tests that follow.
        backend.start(PORT);
    }

    @Test
    public void wrongNumberForgetsItAndReturnsToThePhonePage() throws Exception {
        // The wrong-number link drops the stored number and returns to the phone page.
        click(registerPage, R.id.tvWrongNumber);
        waitForPage(0);
        assertNull(preferences.getString("niki-sdk-registered-phone-number"));
    }
}
