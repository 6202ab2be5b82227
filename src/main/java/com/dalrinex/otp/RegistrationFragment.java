/*
 * Registration screen that collects a name, an email picked from the device's Google accounts and,
 * when required, an OTP, then registers the user through RegisterTask. On view creation
 * prefillForm reads stored user data from PreferenceStore: complete data is sent for registration
 * at once, and partial data prefills the form. submitRegistration validates the form and builds a
 * request with the same sorted-key checksum scheme. registrationListener then either marks the
 * user logged in and opens NikiChatBaseActivity, or shows the error. The phone number and OTP flag
 * it reads are written by PhoneVerificationFragment, and the host must be a NikiRegisterActivity.
 */
package com.dalrinex.otp;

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

public class RegistrationFragment extends Fragment implements View.OnClickListener{

    private static final String TAG=RegistrationFragment.class.getSimpleName();

    private Button submitButton;
    private LinearLayout progressLayout;
    private EditText nameInput, emailInput, otpInput;
    /**
     * errorStatusView reports a missing connection, otpOnCallView requests the code by phone call,
     * wrongNumberView returns to phone entry, and smsLabelView shows where the code was sent.
     */
    private NikiCustomTextView errorStatusView, otpOnCallView, wrongNumberView, smsLabelView;
    private LinearLayout mainContainer, otpOnCallLayout;

    /**
     * Holds the most recent registration request; prefillForm and submitRegistration each replace
     * it.
     */
    private RegisterTask registerTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.niki_register,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((NikiRegisterActivity)getActivity()).setScreenTitle("Login to Niki");

        Typeface fontfamily = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedBook.ttf");

        progressLayout=view.findViewById(R.id.niki_progress_layout);
        nameInput=view.findViewById(R.id.editTxtName);
        emailInput=view.findViewById(R.id.editTxtEmail);
        // This listener is replaced further down by the one that opens the account picker, so a
        // click on the email field never reaches this fragment's onClick.
        emailInput.setOnClickListener(this);
        otpInput=view.findViewById(R.id.nikiOtp);

        emailInput.setTypeface(fontfamily);
        nameInput.setTypeface(fontfamily);
        otpInput.setTypeface(fontfamily);

        Typeface fontfamilyButton = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedMedium.ttf");

        submitButton=view.findViewById(R.id.btnSubmit);
        submitButton.setTypeface(fontfamilyButton);
        submitButton.setOnClickListener(this);

        // The email is chosen from the device's Google accounts, not typed
        emailInput.setInputType(InputType.TYPE_NULL);

        mainContainer=view.findViewById(R.id.nikiRegisterMainContainer);
        errorStatusView=view.findViewById(R.id.errorStatusRegister);

        otpOnCallLayout=view.findViewById(R.id.nikiOTPOncallLayout);
        otpOnCallView=view.findViewById(R.id.tvOTPOncall);
        otpOnCallView.setOnClickListener(this);
        wrongNumberView=view.findViewById(R.id.tvWrongNumber);
        wrongNumberView.setOnClickListener(this);
        smsLabelView=view.findViewById(R.id.tvViewSMSLabel);

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    if(emailInput.getText().toString().trim().length()==0 || (emailInput.getText().toString().trim().length() > 0 && !isValidEmail(emailInput.getText().toString()))) {
                        pickGoogleAccount();
                    }
                }
            }
        });

        emailInput.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                pickGoogleAccount();
            }
        });

        // Clears the "Enter name" error as soon as any text is typed; it does not re-check the
        // two-character minimum.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() >= 1){
                    nameInput.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Without a connection prefillForm, the only step that makes the main container visible,
        // is skipped, and only the error status is shown.
        if(AppUtils.isInternetAvailable(getActivity())){
            prefillForm(PreferenceStore.getInstance(getActivity()).getString("niki-sdk-merchant-name"));
        }else{
            errorStatusView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSubmit){
            submitRegistration();
        }else if(view.getId()==R.id.tvWrongNumber){
            // Forgets the saved number so the phone page does not auto-submit it again, then
            // switches the host to page 0.
            PreferenceStore.getInstance(getActivity()).remove("niki-sdk-registered-phone-number");
            ((NikiRegisterActivity)getActivity()).setPage(0);
        }else if(view.getId()==R.id.tvOTPOncall){
            // The label keeps this text unless the request fails; the task then resets it and shows
            // the error.
            otpOnCallView.setText(getString(R.string.Calling));
            new OtpRequestTask().execute();
        }
    }

    /**
     * Called by RegisterTask; the getActivity() checks skip the result if the fragment has been
     * detached in the meantime.
     */
    RegistrationCallback registrationListener = new RegistrationCallback() {
        @Override
        public void onRegistered() {
            if(getActivity()!=null) {
                Logger.log(TAG, "Registered");
                progressLayout.setVisibility(View.GONE);

                // The logged-in flag is stored before the chat activity starts and this activity
                // finishes.
                PreferenceStore.getInstance(getActivity()).putBoolean("is-niki-sdk-user-logged-in", true);

                getActivity().startActivity(new Intent(getActivity(), NikiChatBaseActivity.class));
                getActivity().finish();
            }
        }

        @Override
        public void onError(String error) {
            if(getActivity()!=null){
                progressLayout.setVisibility(View.GONE);

                // The error is logged and shown, and the form stays as it is for another attempt.
                Logger.log(TAG,error);
                Toast.makeText(getActivity(),error,Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Opens the account chooser for the two listed account types when Play Services report
     * SUCCESS; otherwise it shows Play Services' error notification for the returned code. Request
     * code 1 must match the case handled in onActivityResult.
     */
    private void pickGoogleAccount(){
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
            Logger.log("NikiRegisterActivity", "googleplay available returns "+resultCode);
            if (resultCode == ConnectionResult.SUCCESS) {
                startActivityForResult(AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.gm.legacyimap"}, false, null, null, null, null), 1);
            } else {
                googleApiAvailability.showErrorNotification(getActivity(), resultCode);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (1):
                // Only a confirmed pick fills the field; on cancel the field and any error stay as
                // they were.
                if (resultCode == getActivity().RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    emailInput.setText(accountName);
                    emailInput.setError(null);
                }
                break;
        }
    }

    /**
     * Null counts as invalid. Otherwise the whole text must match Android's EMAIL_ADDRESS pattern,
     * so leading or trailing spaces make it fail unless the caller trims them.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Sets the form's initial state from stored preferences. When the OTP flag is set, it shows
     * the OTP field and a label ending in "+91 " and the saved number. Stored user data with name,
     * email and phoneNumber is sent for registration at once without showing the form. Partial
     * data fills name and email, and no data shows the empty form with the call option. Errors,
     * including malformed JSON, are printed and swallowed.
     */
    private void prefillForm(String merchantName){
        try {
            String userDataJSON=PreferenceStore.getInstance(getActivity()).getString("niki-sdk-user-data");
            if(PreferenceStore.getInstance(getActivity()).getBoolean("niki-sdk-merchant-otp-required")){
                otpInput.setVisibility(View.VISIBLE);
                smsLabelView.setText(getString(R.string.sentSMSCode)+" +91 "+PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                otpOnCallLayout.setVisibility(View.VISIBLE);
            }
            if(userDataJSON!=null) {
                JSONObject userJSON=new JSONObject(userDataJSON);
                if(userJSON!=null){
                    if(userJSON.has("name") && userJSON.has("email") && userJSON.has("phoneNumber")){
                        progressLayout.setVisibility(View.VISIBLE);

                        // The request reuses the stored JSON and adds the device ID, registration
                        // flag, metaData, version and merchantId. The stored phoneNumber is sent
                        // unchanged, while the checksum below uses the registered-number
                        // preference.
                        userJSON.put("deviceId", Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID));
                        userJSON.put("isRegistered", false);

                        JSONObject metaJSON = new JSONObject();
                        metaJSON.put("merchant",merchantName);
                        metaJSON.put("accessToken",PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
                        userJSON.put("metaData", metaJSON);
                        userJSON.put("version", "2.22");
                        userJSON.put("merchantId",PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));

                        // The signature covers deviceId and phoneNumber in TreeMap key order. A
                        // device ID "d1" and number 1234567890 give
                        // "deviceId=d1&phoneNumber=1234567890" once the trailing '&' is removed.
                        Map<String, String> params = new TreeMap<String, String>();
                        params.put("deviceId",Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID));
                        params.put("phoneNumber",PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
                        StringBuffer signatureString = new StringBuffer();
                        for (Map.Entry<String, String> entry: params.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            signatureString.append(
                                    key + "=" + value + "&"
                            );
                        }
                        if (signatureString.length() > 0) {
                            if(signatureString.charAt(signatureString.length()-1)=='&'){
                                signatureString.deleteCharAt(signatureString.length() - 1);
                            }
                        }
                        String checksum=AppUtils.generateChecksum(getActivity(),signatureString.toString());
                        userJSON.put("checksum",checksum);

                        Logger.log("Checksum string", signatureString.toString());
                        Logger.log("generated checksum",checksum);

                        // execute() runs the task on AsyncTask's default executor, unlike the
                        // thread-pool launch used for PhoneValidationTask.
                        registerTask=new RegisterTask(getActivity(),registrationListener, String.valueOf(userJSON));
                        registerTask.execute();

                    }else{
                        if(userJSON.has("name")){
                            nameInput.setText(userJSON.getString("name"));
                        }
                        if(userJSON.has("email")){
                            emailInput.setText(userJSON.getString("email"));
                        }
                        progressLayout.setVisibility(View.GONE);
                        mainContainer.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                // With no stored user data the form is shown together with the call option, even
                // when the OTP flag is not set.
                mainContainer.setVisibility(View.VISIBLE);
                otpOnCallLayout.setVisibility(View.VISIBLE);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to deliver the OTP by phone call. An exception is returned rather than
     * thrown, so onPostExecute can reset the label and show the message on the main thread. A null
     * result means the request went through, and the label keeps its calling text.
     */
    private class OtpRequestTask extends AsyncTask<Void,Void,Exception>{

        @Override
        protected Exception doInBackground(Void... voids) {
            try{
                HashMap<String,String> params=new HashMap<>();
                params.put("phoneNumber", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));

                WebServiceHelper.call(ApiUrls.OTP_CALL_URL,params);
            }catch(Exception e){
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            if(error!=null && getActivity()!=null){
                otpOnCallView.setText(getString(R.string.OTPOncall));
                Toast.makeText(getActivity(),error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Validates name, then email, then OTP, and stops at the first failure with an error on that
     * field; for example, name "A" fails and "Al" passes. The OTP must have at least four trimmed
     * characters, but only when the OTP flag is set.
     */
    private void submitRegistration(){
        try {
            if (nameInput.getText().toString().trim().length() < 2) {
                nameInput.setError("Enter name");
                return;
            }

            if (!isValidEmail(emailInput.getText().toString().trim())) {
                emailInput.setError("Enter valid email");
                return;
            }

            if(PreferenceStore.getInstance(getActivity()).getBoolean("niki-sdk-merchant-otp-required") && otpInput.getText().toString().trim().length()<4){
                otpInput.setError("Enter correct OTP");
                Toast.makeText(getActivity(),"Enter correct OTP",Toast.LENGTH_SHORT).show();
                return;
            }
            progressLayout.setVisibility(View.VISIBLE);

            JSONObject userJSON=new JSONObject();
            // regId comes from the stored device-id preference and is separate from the Android ID
            // sent as deviceId.
            userJSON.put("regId",PreferenceStore.getInstance(getActivity()).getString("niki-sdk-device-id"));
            userJSON.put("name",nameInput.getText().toString().trim());
            userJSON.put("email",emailInput.getText().toString().trim());
            userJSON.put("phoneNumber",PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
            userJSON.put("deviceId", Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID));
            userJSON.put("isRegistered", false);

            // The OTP is added to both body and signature under the same condition the validation
            // enforced. The untrimmed text is sent, although the length was checked after
            // trimming.
            if(PreferenceStore.getInstance(getActivity()).getBoolean("niki-sdk-merchant-otp-required") && otpInput.getText().toString().trim().length()>=4) {
                userJSON.put("otp", otpInput.getText().toString());
            }

            JSONObject metaJSON = new JSONObject();
            metaJSON.put("merchant",PreferenceStore.getInstance(getActivity()).getString("niki-sdk-merchant-name"));
            metaJSON.put("accessToken",PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
            userJSON.put("metaData", metaJSON);
            userJSON.put("version", "2.22");
            userJSON.put("merchantId",PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));

            // Keys are sorted, so insertion order does not matter. With an OTP the signature is
            // "deviceId=d1&otp=1234&phoneNumber=1234567890"; without one the otp pair is simply
            // absent.
            Map<String, String> params = new TreeMap<String, String>();
            params.put("phoneNumber",PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
            if(PreferenceStore.getInstance(getActivity()).getBoolean("niki-sdk-merchant-otp-required") && otpInput.getText().toString().trim().length()>=4) {
                params.put("otp", otpInput.getText().toString());
            }
            params.put("deviceId",Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID));
            StringBuffer signatureString = new StringBuffer();
            for (Map.Entry<String, String> entry: params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                signatureString.append(
                        key + "=" + value + "&"
                );
            }
            if (signatureString.length() > 0) {
                if(signatureString.charAt(signatureString.length()-1)=='&'){
                    signatureString.deleteCharAt(signatureString.length() - 1);
                }
            }
            // The body and the signature are built separately, so any field they share must be
            // changed in both places.
            String checksum=AppUtils.generateChecksum(getActivity(),signatureString.toString());
            userJSON.put("checksum",checksum);

            Logger.log("Checksum string", signatureString.toString());
            Logger.log("generated checksum",checksum);

            registerTask=new RegisterTask(getActivity(),registrationListener, String.valueOf(userJSON));
            registerTask.execute();

        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
