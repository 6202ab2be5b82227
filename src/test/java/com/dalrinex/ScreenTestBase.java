/*
 * Base for the register-screen tests. Before each test it starts a RegistrationBackend with one
 * merchant on the port named in ApiUrls.BASE_URL, then stores the preferences the embedding app
 * would set. After each test it stops the backend. Subclasses adjust the preferences or backend,
 * call launch, then use waitFor with a condition. The requests run on real threads and post their
 * answers to the main looper, which Robolectric runs only when it is idled. pager, page and click
 * reach into the fragments the pager shows.
 */
package com.dalrinex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

import backend.RegistrationBackend;

/**
 * Runs the register screen against the backend stand-in, started on the port that ApiUrls names
 * with one merchant, as the embedding app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected static final String MERCHANT_KEY = "merchant-1";
    protected static final int PORT = port();

    protected RegistrationBackend backend;
    protected Context context;
    protected PreferenceStore preferences;
    protected NikiRegisterActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = new RegistrationBackend();
        // The only merchant known to the backend, so any other key stored before launch is
        // rejected by the server.
        backend.merchants.put(MERCHANT_KEY, "Test Shop");
        backend.start(PORT);
        context = RuntimeEnvironment.getApplication();
        // The same store the activity will use, because the instance is tied to the application
        // context.
        preferences = PreferenceStore.getInstance(context);
        preferences.putString("niki-sdk-unique-key", MERCHANT_KEY);
        preferences.putString("niki-sdk-merchant-name", "Test Shop");
        preferences.putString("niki-sdk-device-id", "device-1");
    }

    @After
    public void stopBackend() {
        // Stopping after each test frees PORT for the next test's startBackend.
        backend.stop();
    }

    private static int port() {
        try {
            return new URL(ApiUrls.BASE_URL).getPort();
        } catch (MalformedURLException e) {
            // A malformed BASE_URL fails class initialisation, so every test in the subclass fails
            // at once.
            throw new IllegalStateException(e);
        }
    }

    protected void launch() {
        // setup runs the whole create-start-resume sequence, so the screen's first requests start
        // here; preferences must be set before this call.
        activity = Robolectric.buildActivity(NikiRegisterActivity.class).setup().get();
    }

    /**
     * Holds once the register screen has finished, as it does on leaving for the chat screen.
     */
    protected Callable<Boolean> finishing() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * Holds once the latest toast shows the given text.
     */
    protected static Callable<Boolean> toasted(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * Runs the main looper until the condition holds: the requests run on real threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 10 ms sleep, so about five seconds plus idle time, before the
        // last check below fails with a message.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    protected ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.viewPagerRegister);
    }

    protected void waitForPage(final int page) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks the adapter first because the pager has none until merchant info
                // succeeds, and on errors it never gets one.
                return pager().getAdapter() != null && pager().getCurrentItem() == page;
            }
        });
    }

    /**
     * The fragment that the pager shows at the given page.
     */
    protected Fragment page(int page) {
        // Asks the pager's adapter for the item at that position and casts it, so this works only
        // while those items are fragments.
        return (Fragment) pager().getAdapter().instantiateItem(pager(), page);
    }

    protected void click(Fragment fragment, int id) {
        // Throws if the fragment's view has not been created yet; performClick runs the listener
        // at once on the test thread.
        View view = fragment.getView().findViewById(id);
        view.performClick();
    }
}
