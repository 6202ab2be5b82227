package com.dalrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrinex.activities.NikiRedeemptionLocations;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the module under Robolectric, its host here, playing the embedding app's part: it stores
 * the merchant key, the merchant name and, if given, the user data (-DmerchantKey, -DmerchantName,
 * -DuserData), then opens NikiRegisterActivity, or NikiRedeemptionLocations when -Dlocations gives
 * a JSON list. Once the backend has answered it prints what the screen shows. Not a test: see
 * README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        String locations = System.getProperty("locations");
        Activity activity;
        if (locations != null) {
            activity = Robolectric.buildActivity(NikiRedeemptionLocations.class,
                    new Intent().putExtra("redemptionLocations", locations)).setup().get();
        } else {
            PreferenceStore preferences = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
            preferences.putString("niki-sdk-unique-key", System.getProperty("merchantKey"));
            preferences.putString("niki-sdk-merchant-name", System.getProperty("merchantName"));
            if (System.getProperty("userData") != null) {
                preferences.putString("niki-sdk-user-data", System.getProperty("userData"));
            }
            activity = Robolectric.buildActivity(NikiRegisterActivity.class).setup().get();
        }
        // The requests run on AsyncTask's threads; run the main looper until they have all answered.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            quiet = requests.getActiveCount() == 0 && requests.getQueue().isEmpty() ? quiet + 1 : 0;
        }

        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\"");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerRegister);
        if (pager != null && pager.getAdapter() != null) {
            System.out.println("Pager page: " + pager.getCurrentItem());
        }
        printTexts(activity.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("Started: " + next.getComponent().getShortClassName());
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
