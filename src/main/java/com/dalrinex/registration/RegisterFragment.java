/*
 * Collects a name and an email address for the phone number stored by the earlier step, then sends
 * a registration request. The email field takes no typing and is filled from the Google account
 * picker, which opens when the page becomes visible, when the field is clicked, or when the field
 * gains focus while empty or invalid. Submitting checks both fields and builds a JSON body from
 * the form, stored preference values and the device's Android ID. It adds a checksum over a sorted
 * key=value string and hands the body to RegisterTask. registerCallback then either marks the user
 * logged in and opens the chat activity, or shows the error.
 */
package com.dalrinex.registration;

import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalrinex.R;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.utils.AppUtils;
import com.dalrinex.utils.Logger;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.utils.RegistrationCallback;
import com.dalrinex.webservices.ApiUrls;
import com.dalrinex.webservices.RegisterTask;
import com.dalrinex.webservices.WebServiceHelper;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class RegisterFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = RegisterFragment.class.getSimpleName();

    private EditText nameEditText;
    private EditText emailEditText;
    private Button submitButton;
    private RegisterTask registerTask;
    private LinearLayout progressLayout;
    private NikiCustomTextView otpOnCallView;
    private NikiCustomTextView wrongNumberView;
    private NikiCustomTextView viewSmsLabel;
    private NikiCustomTextView errorStatusView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; all view lookups and
        // listeners are set up later in onViewCreated.
        View root = inflater.inflate(R.layout.niki_register, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Typeface fontfamily = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedBook.ttf");
        progressLayout = view.findViewById(R.id.niki_progress_layout);
        nameEditText = view.findViewById(R.id.editTxtName);
        emailEditText = view.findViewById(R.id.editTxtEmail);
        // This listener is replaced below by an anonymous one, so clicks on the email field open
        // the account picker and never reach this fragment's onClick.
        emailEditText.setOnClickListener(this);
        emailEditText.setTypeface(fontfamily);
        nameEditText.setTypeface(fontfamily);
        Typeface fontfamilyButton = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/GothamRoundedMedium.ttf");
        submitButton = view.findViewById(R.id.btnSubmit);
        submitButton.setTypeface(fontfamilyButton);
        submitButton.setOnClickListener(this);
        // TYPE_NULL keeps the soft keyboard from editing this field, so its text comes only from
        // the account picker result in onActivityResult.
        emailEditText.setInputType(InputType.TYPE_NULL);
        errorStatusView = view.findViewById(R.id.errorStatusRegister);
        otpOnCallView = view.findViewById(R.id.tvOTPOncall);
        otpOnCallView.setOnClickListener(this);
        wrongNumberView = view.findViewById(R.id.tvWrongNumber);
        wrongNumberView.setOnClickListener(this);
        viewSmsLabel = view.findViewById(R.id.tvViewSMSLabel);
        emailEditText.setInputType(InputType.TYPE_NULL);
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && (emailEditText.getText().toString().trim().length() == 0 || (emailEditText.getText().toString().trim().length() > 0 && !isValidEmail(emailEditText.getText().toString())))) {
                    showAccountPicker();
                    // The keyboard is hidden because the field cannot be typed into and the picker
                    // takes over input.
                    InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                }
            }

        });
        emailEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountPicker();
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {


                if (arg0.length() >= 1) {
                    nameEditText.setError(null);
                    if (emailEditText.getText().toString().length() > 3) {
                        submitButton.setEnabled(true);
                    }
                }

                // Clearing the name always disables the button, whatever the email holds.
                if (arg0.length() < 1) {
                    submitButton.setEnabled(false);
                }


            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {


            }

            @Override
            public void afterTextChanged(Editable arg0) {


            }
        });

        // The offline banner is checked once, when the view is created; nothing here hides it
        // again.
        if (!AppUtils.isInternetAvailable(getActivity())) {
            errorStatusView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            submitRegistration();
        } else if (v.getId() == R.id.tvWrongNumber) {
            // Removing the stored number before going back to page 0 means the phone step starts
            // without a prefilled number.
            PreferenceStore.getInstance(getActivity()).remove("niki-sdk-registered-phone-number");
            ((NikiRegisterActivity) getActivity()).setPage(0);
        } else if (v.getId() == R.id.tvOTPOncall) {
            // The label keeps this text unless the request fails; the task then resets it and shows
            // the error.
            otpOnCallView.setText(getString(R.string.Calling));
            // Each tap starts a new task, so repeated taps send repeated call requests.
            new OtpCallTask().execute();
        }
    }

    private void showAccountPicker() {
        // Show the dialog by calling startActivityForResult(), and check the
        // result in onActivityResult().
        try {
            GoogleApiAvailability googleAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleAvailability.isGooglePlayServicesAvailable(getActivity());
            Logger.log("NikiRegisterActivity", "googleplay available returns " + resultCode);

            // When Play services are not usable, a system error notification is shown instead of
            // the picker.
            if (resultCode != ConnectionResult.SUCCESS) {
                googleAvailability.showErrorNotification(getActivity(), resultCode);
            } else {


                // The picker offers only accounts of the two listed types and does not force a
                // prompt. Request code 1 must match the check in onActivityResult.
                Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null,
                        new String[]{"com.google", "com.google.android.gm.legacyimap"},
                        false, null, null, null, null);
                startActivityForResult(googlePicker, 1);

            }


        } catch (Exception e) {
            // Any failure is only printed, so the picker simply does not appear.
            e.printStackTrace();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker (any result other than RESULT_OK) leaves the email field unchanged.
        // Clearing the error removes a message left by a failed submit.
        if (requestCode == 1 && resultCode == getActivity().RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            emailEditText.setText(accountName);
            emailEditText.setError(null);
        }
    }

    private void submitRegistration() {
        try {
            // The name must be at least 2 characters after trimming; " A " trims to "A" and is
            // rejected. Failed checks return before the progress view is shown.
            if (nameEditText.getText().toString().trim().length() < 2) {
                nameEditText.setError("Enter name");
                return;
            }

            if (!isValidEmail(emailEditText.getText().toString().trim())) {
                emailEditText.setError("Enter valid email");
                return;
            }

            progressLayout.setVisibility(View.VISIBLE);
            JSONObject params = new JSONObject();
            // The device id, phone number, merchant key and token are read from PreferenceStore,
            // where earlier steps stored them; the phone number comes from ValidatePhoneFragment.
            params.put("regId", PreferenceStore.getInstance(getActivity()).getString(
                    "niki-sdk-device-id"));
            params.put("name", nameEditText.getText().toString().trim());
            params.put("email", emailEditText.getText().toString().trim());
            params.put(
                    "phoneNumber",
                    PreferenceStore.getInstance(getActivity()).getString(
                            "niki-sdk-registered-phone-number"));
            params.put("deviceId", Settings.Secure.getString(
                    getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("isRegistered", false);
            params.put("version", "2.27");
            params.put("merchantId", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
            params.put("token", PreferenceStore.getInstance(getActivity()).getString("Token"));
            JSONObject nikiMetaDataObject = new JSONObject();
            nikiMetaDataObject.put("merchant", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-merchant-name"));
            nikiMetaDataObject.put("accessToken", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
            params.put("metaData", nikiMetaDataObject);
            // TreeMap sorts keys, so the string is always deviceId, then phoneNumber, then token.
            // For example d1, 9876543210 and t give "deviceId=d1&phoneNumber=9876543210&token=t".
            // A missing value is joined as the text "null".
            Map<String, String> checksumMap = new TreeMap<>();
            checksumMap.put("phoneNumber", PreferenceStore.getInstance(getActivity()).getString(
                    "niki-sdk-registered-phone-number"));
            checksumMap.put("deviceId", Settings.Secure.getString(
                    getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
            checksumMap.put("token", PreferenceStore.getInstance(getActivity()).getString("Token"));
            StringBuffer buffer = new StringBuffer();
            for (Map.Entry<String, String> entry : checksumMap.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                buffer.append(key + "=" + val + "&");
            }
            // The loop leaves one trailing '&', which is removed here.
            if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '&') {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            // The checksum covers only these three values, the same ones also sent as plain fields
            // in params.
            String checksumString = AppUtils.generateChecksum(getActivity(), buffer.toString());

            params.put("checksum", checksumString);

            Logger.log("generated checksum", checksumString);
            // String.valueOf turns the JSON object into its JSON text, which RegisterTask receives
            // with the callback.
            registerTask = new RegisterTask(getActivity(),
                    registerCallback, String.valueOf(params));
            registerTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both callbacks check getActivity() because the result can arrive after the fragment is
     * detached, when the views and activity are gone.
     */
    RegistrationCallback registerCallback = new RegistrationCallback() {
        @Override
        public void onRegistered() {
            if (getActivity() != null) {
                Logger.log(TAG, "Registered");
                progressLayout.setVisibility(View.GONE);
                // The logged-in flag is saved before the chat activity starts. finish() then
                // removes the registration activity from the back stack.
                PreferenceStore.getInstance(getActivity()).putBoolean("is-niki-sdk-user-logged-in", true);
                getActivity().startActivity(new Intent(getActivity(), NikiChatBaseActivity.class));
                getActivity().finish();
            }
        }

        @Override
        public void onError(String msg) {
            if (getActivity() != null) {
                progressLayout.setVisibility(View.GONE);
                Logger.log(TAG, msg);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Null gives false. Otherwise the whole sequence must match Android's EMAIL_ADDRESS pattern,
     * with no partial match.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
                    .matches();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The picker opens each time the page is shown to the user, for example when the register
        // activity moves to this page.
        if (isVisibleToUser) {
            showAccountPicker();
        }
    }

    /**
     * Requests a voice call for the OTP to the stored number. The response is ignored; an error
     * resets the label and is shown.
     */
    private class OtpCallTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("phoneNumber", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                WebServiceHelper.call(ApiUrls.OTP_CALL_URL, params);
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            // On success the label keeps the calling text set in onClick.
            if (error != null && getActivity() != null) {
                otpOnCallView.setText(getString(R.string.OTPOncall));
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
