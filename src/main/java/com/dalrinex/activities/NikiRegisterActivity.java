/*
 * Decides how a user reaches the chat screens. A stored logged-in flag sends them straight to
 * NikiChatBaseActivity; otherwise the activity checks connectivity and fetches merchant
 * information. When that request succeeds, stored user data holding a name, email and phone number
 * triggers registerUser directly, and in any other case a three-page pager is attached starting at
 * phone verification. registerUser sends a JSON payload with a checksum through RegisterTask. A
 * successful registration sets the logged-in flag and opens the chat screen.
 */
package com.dalrinex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalrinex.R;
import com.dalrinex.otp.PhoneVerificationFragment;
import com.dalrinex.registration.RegisterFragment;
import com.dalrinex.otp.RegistrationFragment;
import com.dalrinex.utils.AppUtils;
import com.dalrinex.utils.Logger;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.utils.RegistrationCallback;
import com.dalrinex.webservices.MerchantInfoCallback;
import com.dalrinex.webservices.MerchantInfoTask;
import com.dalrinex.webservices.RegisterTask;
import com.dalrinex.widgets.NikiCustomTextView;
import com.dalrinex.widgets.NikiNonSwipeViewPager;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NikiRegisterActivity extends NikiBaseActivity {
    private NikiNonSwipeViewPager viewPager;
    private RegisterPagerAdapter pagerAdapter;
    private NikiCustomTextView errorStatusText;
    private LinearLayout progressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a logged-in user never builds this layout and the
        // activity finishes immediately.
        if (isLoggedIn()) {
            startActivity(new Intent(this, NikiChatBaseActivity.class));
            finish();
        } else {
            setContentView(R.layout.niki_activity_register);
            viewPager = findViewById(R.id.viewPagerRegister);
            pagerAdapter = new RegisterPagerAdapter(getSupportFragmentManager());
            errorStatusText = findViewById(R.id.errorStatusRegisterActivity);
            progressLayout = findViewById(R.id.niki_progress_layout_register);
            // Starting offline only shows the error text; nothing in this class fetches again
            // later, and the pager is never given its adapter.
            if (AppUtils.isInternetAvailable(this)) {
                Logger.log("Niki", "niki Internet Status OK");
                fetchMerchantInfo();
            } else {
                Logger.log("Niki", "Internet Status Error");
                errorStatusText.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Reads the flag that onRegistered writes, so one successful registration skips this screen on
     * later launches.
     */
    private boolean isLoggedIn() {
        return PreferenceStore.getInstance(this).getBoolean("is-niki-sdk-user-logged-in");
    }

    /**
     * Creates a new fragment for each requested position; FragmentStatePagerAdapter may destroy
     * and recreate pages as the current item changes.
     */
    private class RegisterPagerAdapter extends FragmentStatePagerAdapter {

        public RegisterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new PhoneVerificationFragment();
                case 1:
                    return new RegisterFragment();
                case 2:
                    return new RegistrationFragment();
            }
            // Positions outside 0 to 2 fall back to the phone verification page.
            return new PhoneVerificationFragment();
        }

        @Override
        public int getCount() {
            return 3; //1 = Phone Check Screen, 2 = Register, 3 = Verification
        }
    }

    /**
     * Page indices match getItem, with 0 as phone verification; the success callback uses this to
     * show the first page.
     */
    public void setPage(int page) {
        viewPager.setCurrentItem(page);
    }

    public void setScreenTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("Niki", "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("Niki", "onPause()");

    }

    /**
     * Both outcomes post their work through runOnUiThread, so view changes happen on the main
     * thread whatever thread the task calls back on.
     */
    MerchantInfoCallback merchantCallback = new MerchantInfoCallback() {

        @Override
        public void onSuccess(String result) {
            //Run code on UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Logger.log("Niki", "Success in merchant response from server!");
                        Logger.log("Merchant", result);

                        // The merchant response itself is only logged; the next step depends on
                        // user data stored in preferences.
                        String userData = PreferenceStore.getInstance(NikiRegisterActivity.this).getString("niki-sdk-user-data");

                        if (userData != null) {
                            Logger.log("Niki", "Initializing with userData: - " + userData);
                            JSONObject jsonObject = new JSONObject(userData);
                            if (jsonObject != null) {

                                // All three keys must exist to register straight away; missing
                                // keys, missing stored data or any exception while parsing all
                                // lead to the phone verification page instead.
                                if (jsonObject.has("name") && jsonObject.has("email") && jsonObject.has("phoneNumber")) {
                                    Logger.log("Niki", "Initializing Register Fragment");
                                    registerUser(jsonObject.getString("name"), jsonObject.getString("email"), jsonObject.getString("phoneNumber"));
                                } else {
                                    Logger.log("Niki", "Initializing PhoneNumber  Fragment");
                                    // The adapter is attached only on these fallback paths, so the
                                    // pager has no pages while the direct registration runs or
                                    // after a failed merchant request.
                                    viewPager.setAdapter(pagerAdapter);
                                    setPage(0);
                                    progressLayout.setVisibility(View.GONE);
                                }
                            } else {
                                Logger.log("Niki", "Initializing PhoneNumber  Fragment with null jsonObject");
                                viewPager.setAdapter(pagerAdapter);
                                setPage(0);
                                progressLayout.setVisibility(View.GONE);
                            }
                        } else {
                            Logger.log("Niki", "Initializing PhoneNumber  Fragment with null userData");
                            viewPager.setAdapter(pagerAdapter);
                            setPage(0);
                            progressLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log("Niki", "Initializing PhoneNumber  Fragment After exception");
                        viewPager.setAdapter(pagerAdapter);
                        setPage(0);
                        progressLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onError(String error) {
            // On failure the toast shows the server message and progress is hidden, but the pager
            // is left without an adapter.
            try {//Run code on UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log("Niki", "Error in merchant response from server!");
                        Toast.makeText(NikiRegisterActivity.this, error, Toast.LENGTH_SHORT).show();
                        progressLayout.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                Logger.log("Niki", "Error in merchant response from server! Exception");
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows the progress layout before the task starts; the callbacks hide it when they show the
     * pager or report an error.
     */
    private void fetchMerchantInfo() {
        Logger.log("Niki", "niki_zen5 going to getMerchantInfo()");
        progressLayout.setVisibility(View.VISIBLE);
        new MerchantInfoTask(NikiRegisterActivity.this,
                PreferenceStore.getInstance(this).getString("niki-sdk-unique-key"), merchantCallback
        ).execute();
    }

    /**
     * Builds the registration body from user fields, device identifiers, merchant metadata, a
     * fixed version string, the merchant id and a checksum; any exception while building is
     * printed and no request is sent.
     */
    private void registerUser(String name, String email, String phoneNumber) {
        try {
            Logger.log("register", "register");
            progressLayout.setVisibility(View.VISIBLE);

            JSONObject params = new JSONObject();

            params.put("regId", PreferenceStore.getInstance(this).getString("niki-sdk-device-id"));
            params.put("name", name);
            params.put("email", email);
            params.put("phoneNumber", phoneNumber);
            // The same ANDROID_ID value is also part of the checksum input below.
            params.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("isRegistered", false);

            JSONObject metaData = new JSONObject();
            metaData.put("merchant", PreferenceStore.getInstance(this).getString("niki-sdk-merchant-name"));
            metaData.put("accessToken", PreferenceStore.getInstance(NikiRegisterActivity.this).getString("niki-sdk-unique-key"));

            params.put("metaData", metaData);

            params.put("version", "2.27");
            params.put("merchantId", PreferenceStore.getInstance(this).getString("niki-sdk-unique-key"));

            // TreeMap orders keys alphabetically, so the checksum string always has deviceId
            // before phoneNumber; its phone number comes from the stored registered number, not
            // the phoneNumber argument.
            Map<String, String> map = new TreeMap<String, String>();
            map.put("phoneNumber", PreferenceStore.getInstance(this).getString("niki-sdk-registered-phone-number"));
            map.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                sb.append(key + "=" + value+"&");
            }

            // Drops the trailing separator: with deviceId X and phoneNumber Y the loop builds
            // deviceId=X&phoneNumber=Y& and this leaves deviceId=X&phoneNumber=Y.
            if (sb.length() > 0) {
                if (sb.charAt(sb.length()-1) == '&') {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
            // AppUtils computes the checksum over the joined string, so any change to key order or
            // separator format above changes the checksum that is sent.
            String checksum = AppUtils.generateChecksum(this,sb.toString());

            params.put("checksum",checksum);

            Logger.log("Checksum string",sb.toString());

            Logger.log("generated checksum", checksum);
            // The params object is sent as its JSON string, and registerCallback receives the
            // result.
            new RegisterTask(
                    this, registerCallback, String.valueOf(params)
            ).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onRegistered stores the logged-in flag before opening the chat screen and finishing, so a
     * later launch is redirected in onCreate.
     */
    RegistrationCallback registerCallback = new RegistrationCallback() {

        @Override
        public void onRegistered() {
            Logger.log("Niki", "Registered");
            progressLayout.setVisibility(View.GONE);
            PreferenceStore.getInstance(NikiRegisterActivity.this).putBoolean("is-niki-sdk-user-logged-in", true);
            startActivity(new Intent(NikiRegisterActivity.this, NikiChatBaseActivity.class));
            finish();
        }

        @Override
        public void onError(String error) {
            try {
                progressLayout.setVisibility(View.GONE);
                Logger.log("Niki", error);
                Toast.makeText(NikiRegisterActivity.this, error, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        Logger.log("******", "Register onDestroy()");
        super.onDestroy();

    }
}
