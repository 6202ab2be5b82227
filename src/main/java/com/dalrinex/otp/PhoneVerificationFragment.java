/*
 * Lets the user enter a ten-digit phone number and send it to the server through
 * PhoneValidationTask, or resends a number saved earlier in PreferenceStore as soon as the view is
 * built. submitPhone picks the request shape from stored user data, saves the number and starts
 * the task. If stored user data already holds name, email and phoneNumber, it sends nothing and
 * moves the host to page 2. loginCallback receives the outcome and moves the host to page 1 or 2,
 * or on an error shows the entry controls again. The host must be a NikiRegisterActivity, because
 * the callbacks and onResume cast to it.
 */
package com.dalrinex.otp;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrinex.R;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.utils.AppUtils;
import com.dalrinex.utils.Logger;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.PhoneValidationTask;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class PhoneVerificationFragment extends Fragment implements View.OnClickListener{

    /**
     * Log tag for the success and failure messages written by the callbacks.
     */
    private static final String TAG = PhoneVerificationFragment.class.getSimpleName();

    private Button submitButton;
    private EditText phoneInput, countryCodeInput;
    /**
     * Holds the most recently started request; each submit replaces it with a new task.
     */
    private PhoneValidationTask loginTask;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.niki_validate_registration,container,false);

        phoneInput=view.findViewById(R.id.edtTxtPhone);
        phoneInput.requestFocus();

        // Prefills the field with the number saved by an earlier submit; that saved text is the
        // untrimmed field content, as stored in submitPhone.
        if(PreferenceStore.getInstance(getActivity()).contains("niki-sdk-registered-phone-number")) {
            phoneInput.setText(PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number"));
        }
        progressBar=view.findViewById(R.id.progress);

        submitButton=view.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);

        countryCodeInput=view.findViewById(R.id.countryCodeHolder);

        Typeface fontfamily = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedMedium.ttf");
        submitButton.setTypeface(fontfamily);

        // The keyboard's Done key submits just like the button, but without the connection check
        // that onClick makes. Returning false leaves the event unconsumed, so the editor's default
        // Done handling still runs.
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {submitPhone();}
                return false;
            }
        });

        // With a number already stored it is submitted at once and the entry controls are hidden
        // until an error answer shows them again; submitPhone reads the prefilled text, so hiding
        // afterwards does not affect it.
        if(PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number")!=null){
            submitPhone();
            phoneInput.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            countryCodeInput.setVisibility(View.GONE);
        }else{
            // Reached only when no number is stored; it marks that the registration page must ask
            // for an OTP, a flag RegistrationFragment reads in prefillForm and submitRegistration.
            PreferenceStore.getInstance(getActivity()).putBoolean("niki-sdk-merchant-otp-required",true);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NikiRegisterActivity)getActivity()).setScreenTitle("Your phone");
    }

    /**
     * Receives the three outcomes of PhoneValidationTask. Each handler first checks getActivity()
     * because the answer can arrive after the fragment has been detached, when the host and views
     * are no longer usable.
     */
    PhoneValidationTask.PhoneValidationListener loginCallback = new PhoneValidationTask.PhoneValidationListener() {
        @Override
        public void onLoginSuccess(String message) {
            if(getActivity()!=null) {
                Logger.log(TAG, "success");
                progressBar.setVisibility(View.GONE);

                // On success the server's message is shown and the host advances to page 1.
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                ((NikiRegisterActivity) getActivity()).setPage(1);
            }
        }

        @Override
        public void onLoginError(String message) {
            if(getActivity()!=null){
                // On an error a fixed text is shown; the message passed in is not displayed.
                Toast.makeText(getActivity(), "Error in login", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                // Shows the entry again after a failed auto-submit, so the number can be resent
                // or changed.
                phoneInput.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                countryCodeInput.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onLoginFailure() {
            if(getActivity()!=null) {
                Logger.log(TAG,"Error");
                // On failure the spinner is hidden and the host jumps to page 2, the same page
                // submitPhone picks when stored user data is complete.
                progressBar.setVisibility(View.GONE);
                ((NikiRegisterActivity)getActivity()).setPage(2);
            }
        }
    };

    /**
     * Sends the phone number for verification, choosing one of two request shapes by whether user
     * data is stored in preferences. Any exception, including malformed stored JSON, is printed
     * and swallowed.
     */
    private void submitPhone(){
        try {
            String userData=PreferenceStore.getInstance(getActivity()).getString("niki-sdk-user-data");
            if(userData!=null){
                JSONObject userJSON=new JSONObject(userData);
                if(userJSON!=null){
                    // Stored user data with all three keys means the details are already known, so
                    // no request is sent and the host goes straight to page 2.
                    if(userJSON.has("name") && userJSON.has("email") && userJSON.has("phoneNumber")){
                        if(getActivity()!=null) {
                            Logger.log(TAG,"Error");
                            progressBar.setVisibility(View.GONE);
                            ((NikiRegisterActivity)getActivity()).setPage(2);
                        }
                    }else{
                        // With partial user data the field is validated, then phoneNumber, version
                        // and merchantId are sent together with a checksum.
                        if(validatePhone()){
                            progressBar.setVisibility(View.VISIBLE);

                            try {
                                if (phoneInput != null) {
                                    // Hides the soft keyboard. Failures here are caught on their
                                    // own so they do not stop the request below.
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject params=new JSONObject();
                                params.put("phoneNumber", phoneInput.getText().toString().trim());
                                params.put("version", "2.22");
                                params.put("merchantId", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));

                                // The signature covers only phoneNumber, and the TreeMap keeps
                                // keys sorted so the string is built in a fixed order. For input
                                // 1234567890 the loop yields "phoneNumber=1234567890&", and the
                                // trailing '&' is then removed, giving "phoneNumber=1234567890".
                                Map<String, String> finalParams = new TreeMap<String, String>();
                                finalParams.put("phoneNumber",phoneInput.getText().toString().trim());
                                StringBuffer signatureString = new StringBuffer();
                                for (Map.Entry<String, String> entry: finalParams.entrySet()) {
                                    String key = entry.getKey();
                                    String value = entry.getValue();
                                    signatureString.append(
                                            key + "=" + value + "&"
                                    );
                                }
                                // The length check keeps charAt from running on an empty buffer.
                                if (signatureString.length() > 0) {
                                    if(signatureString.charAt(signatureString.length()-1)=='&'){
                                        signatureString.deleteCharAt(signatureString.length() - 1);
                                    }
                                }
                                // AppUtils computes the checksum from that string, and it is sent
                                // next to the plain fields.
                                String checksum=AppUtils.generateChecksum(getActivity(),signatureString.toString());
                                Logger.log("Before checksum",checksum);
                                params.put("checksum",checksum);
                                Logger.log("After checksum",checksum);

                                Logger.log("Checksum string", signatureString.toString());
                                Logger.log("generated checksum", checksum);

                                // The number is saved before the request finishes, so a reopened
                                // screen auto-submits it even if this attempt fails. The saved
                                // value is not trimmed, unlike the one sent.
                                PreferenceStore.getInstance(getActivity()).putString("niki-sdk-registered-phone-number", phoneInput.getText().toString());
                                // The request body is the JSON object's string form. The task runs
                                // on the shared thread pool, so it can run alongside other
                                // AsyncTasks.
                                loginTask= new PhoneValidationTask(loginCallback, String.valueOf(params));
                                loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }catch(Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                }

            }else{
                // With no stored user data the request carries only phoneNumber, with no
                // merchantId or checksum.
                if(validatePhone()){
                    progressBar.setVisibility(View.VISIBLE);

                    try {
                        if (phoneInput != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject params=new JSONObject();
                        params.put("phoneNumber", phoneInput.getText().toString().trim());

                        PreferenceStore.getInstance(getActivity()).putString("niki-sdk-registered-phone-number", phoneInput.getText().toString());
                        loginTask= new PhoneValidationTask(loginCallback, String.valueOf(params));
                        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks only the length after trimming, which must be exactly ten characters. For example, "
     * 1234567890 " passes, while "12345" or an empty field fails and shows a toast. The length
     * test already covers the emptiness test.
     */
    private boolean validatePhone(){
        if (phoneInput == null || phoneInput.getText().toString().trim().isEmpty()
                || phoneInput.getText().toString().trim().length() != 10) {
            Toast.makeText(getActivity(), "Invalid phone number", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.btnSubmit){
            // With no connection the click does nothing; AppUtils decides whether a connection is
            // available.
            if(AppUtils.isInternetAvailable(getActivity())) {
                submitPhone();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
