/*
 * Tests the register screen's start paths with the backend running. A stored logged-in flag jumps
 * straight to the chat screen. No network shows only the error view. A known merchant opens the
 * phone page. Merchant and connection errors are toasted without a pager. Complete user data
 * registers at once and finishes.
 */
package com.dalrinex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.dalrinex.R;
import com.dalrinex.ScreenTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class NikiRegisterActivityTest extends ScreenTestBase {

    @Test
    public void loggedInUserGoesStraightToChat() {
        // Stored before launch so the screen sees it during setup; no backend request is awaited.
        preferences.putBoolean("is-niki-sdk-user-logged-in", true);
        launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NikiChatBaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkOnlyTheErrorShows() {
        // A null active network makes AppUtils.isInternetAvailable return false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorStatusRegisterActivity).getVisibility());
        assertNull(pager().getAdapter());
    }

    @Test
    public void knownMerchantOpensThePhonePage() throws Exception {
        launch();
        waitForPage(0);
        assertEquals(View.GONE, activity.findViewById(R.id.niki_progress_layout_register).getVisibility());
        assertEquals(View.VISIBLE, page(0).getView().findViewById(R.id.edtTxtPhone).getVisibility());
    }

    @Test
    public void merchantErrorsAreToastedWithoutPager() throws Exception {
        // A key missing from backend.merchants makes the server reply with an error whose message
        // field becomes the toast text.
        preferences.putString("niki-sdk-unique-key", "unknown-key");
        launch();
        waitFor(toastShown());
        assertEquals("Unknown merchant key", ShadowToast.getTextOfLatestToast());
        assertNull(pager().getAdapter());
        assertEquals(View.GONE, activity.findViewById(R.id.niki_progress_layout_register).getVisibility());

        backend.stop();
        // Clearing the earlier toast lets toastShown wait for the new one only.
        ShadowToast.reset();
        launch();
        waitFor(toastShown());
        // With the backend stopped the connection itself fails, and the platform's message
        // contains "refused".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
        // Restarted so the @After stop has a running backend to stop.
        backend.start(PORT);
    }

    @Test
    public void completeUserDataRegistersAtOnce() throws Exception {
        preferences.putString("niki-sdk-user-data",
                "{\"name\":\"Asha\",\"email\":\"asha@example.com\",\"phoneNumber\":\"9876543210\"}");
        launch();
        waitFor(finishing());
        assertTrue(preferences.getBoolean("is-niki-sdk-user-logged-in"));
        assertEquals(NikiChatBaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The backend records the user under the phone number as "name <email>".
        assertEquals("Asha <asha@example.com>", backend.users.get("9876543210"));
        assertNull(pager().getAdapter());
    }

    static Callable<Boolean> toastShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Holds for any toast, whatever its text.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        };
    }
}
