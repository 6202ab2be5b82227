/*
 * First registration step: takes a ten-digit phone number, stores it and sends it through
 * PhoneValidationTask, whose listener moves NikiRegisterActivity to page 1. If a number is already
 * stored, onCreateView prefills the field and submits at once; otherwise it sets the OTP-required
 * flag. submitPhoneNumber skips the request and goes to page 2 when stored user data holds name,
 * email and phoneNumber. Otherwise it sends either a checksummed body or, with no stored user
 * data, just the number. The text watcher only restyles the submit button and warns on a bad first
 * digit; the length check for submitting is in isPhoneNumberValid.
 */
package com.dalrinex.registration;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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

public class ValidatePhoneFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = ValidatePhoneFragment.class
			.getSimpleName();

	private EditText phoneEditText;
	private EditText countryCodeEditText;

	private ProgressBar progressBar;
	private PhoneValidationTask loginTask;
	private ImageView submitImage;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.niki_validate_registration, container, false);
		phoneEditText = root.findViewById(R.id.edtTxtPhone);
		phoneEditText.requestFocus();
		if (PreferenceStore.getInstance(getActivity()).contains(
				"niki-sdk-registered-phone-number")) {
			// The field must be prefilled before the automatic submit below, because
			// submitPhoneNumber reads the number from this field.
			phoneEditText.setText(PreferenceStore.getInstance(getActivity()).getString(
					"niki-sdk-registered-phone-number"));
		}
		// progressBar is bound before the automatic submit, which shows or hides it.
		progressBar = root.findViewById(R.id.progress);
		submitImage = root.findViewById(R.id.btnSubmit);
		submitImage.setOnClickListener(this);

		countryCodeEditText = root.findViewById(R.id.countryCodeHolder);
		Typeface fontfamily = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRoundedMedium.ttf");
		phoneEditText.setTypeface(fontfamily);
		countryCodeEditText.setTypeface(fontfamily);
		phoneEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					submitPhoneNumber();
				}
				return false;
			}
		});
		// A stored number triggers submission while the view is still being created, before the
		// text watcher is attached.
		if (PreferenceStore.getInstance(getActivity()).getString("niki-sdk-registered-phone-number") != null) {
			submitPhoneNumber();
		} else {
			// Otherwise the OTP-required flag is stored for later steps; this code does not read
			// it.
			PreferenceStore.getInstance(getActivity())
					.putBoolean("niki-sdk-merchant-otp-required", true);
		}
		phoneEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {

				if (arg0 != null) {
					// Exactly 10 characters turns the button blue and spins it once around its
					// centre for 500 ms; any other length turns it grey. clearAnimation stops an
					// earlier spin first.
					if (arg0.length() == 10) {
						submitImage.clearAnimation();
						submitImage.setBackgroundResource(R.drawable.circular_button_blue);
						RotateAnimation rotate = new RotateAnimation(0, 360,
								Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
						rotate.setDuration(500);
						rotate.setRepeatCount(0);
						submitImage.setAnimation(rotate);
					} else {
						submitImage.setBackgroundResource(R.drawable.circular_button_grey);
					}
					// The warning checks only a single-character text: typing "5" warns, while "9"
					// does not. A pasted "5123456789" has length 10 and gets no warning here.
					if (arg0.length() == 1 && (arg0.charAt(0) != '7' && arg0.charAt(0) != '8' && arg0.charAt(0) != '9')) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), "Invalid phone number", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
										  int arg2, int arg3) {

			}
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		focusPhoneField(getActivity());

		return root;
	}

	public void focusPhoneField(Activity activity) {
		try {
			// Nothing happens without an activity or before the field is bound; any exception is
			// only printed.
			if (activity != null && phoneEditText != null) {
				phoneEditText.requestFocus();
				InputMethodManager imgr = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(phoneEditText,
						InputMethodManager.SHOW_IMPLICIT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void submitPhoneNumber() {
		try {
			// No stored user data takes the short request path below. Stored JSON with all three
			// keys skips the request and goes to page 2. JSON lacking any of the keys sends the
			// full request. Unparsable JSON throws and reaches the outer catch, so nothing is
			// sent.
			String userData = PreferenceStore.getInstance(getActivity()).getString("niki-sdk-user-data");
			if (userData != null) {
				JSONObject userDataObject = new JSONObject(userData);
				if (userDataObject != null) {
					if (userDataObject.has("name")
							&& userDataObject.has("email")
							&& userDataObject.has("phoneNumber")) {
						if (getActivity() != null) {
				Logger.log(TAG, "Error");
				progressBar.setVisibility(View.GONE);
								((NikiRegisterActivity) getActivity())
										.setPage(2);
			}
		} else {
						// isPhoneNumberValid shows its own toast on failure, so an invalid number
						// just stops here.
						if (isPhoneNumberValid()) {
							progressBar.setVisibility(View.VISIBLE);
							try {
								if (phoneEditText != null) {
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									// The keyboard is hidden while the request runs; a failure
									// here is printed and does not stop the request.
									imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								JSONObject params = new JSONObject();
								params.put("phoneNumber", phoneEditText.getText()
										.toString().trim());
								params.put("version", "2.27");
								params.put("merchantId", PreferenceStore.getInstance(getActivity()).getString("niki-sdk-unique-key"));
								// With one entry the checksum input is "phoneNumber=" plus the
								// trimmed number, for example "phoneNumber=9876543210".
								Map<String, String> checksumMap = new TreeMap<>();
								checksumMap.put("phoneNumber", phoneEditText.getText()
										.toString().trim());
								StringBuffer buffer = new StringBuffer();
								for (Map.Entry<String, String> entry : checksumMap.entrySet()) {
									String key = entry.getKey();
									String val = entry.getValue();
									buffer.append(key + "=" + val + "&");
								}
								if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '&') {
									buffer.deleteCharAt(buffer.length() - 1);
								}
								String checksumString = AppUtils.generateChecksum(getActivity(), buffer.toString());

								Logger.log("Before checksum", checksumString);
								params.put("checksum", checksumString);
								Logger.log("After checksum", checksumString);
								Logger.log("Checksum string", buffer.toString());
								Logger.log("generated checksum", checksumString);
								// The untrimmed text is stored before the task starts, so later
								// steps (registration and the OTP call) can read it; the request
								// body uses the trimmed number.
								PreferenceStore.getInstance(getActivity()).putString("niki-sdk-registered-phone-number", phoneEditText.getText().toString());
								loginTask = new PhoneValidationTask(loginCallback, String.valueOf(params));
								// THREAD_POOL_EXECUTOR runs the task in parallel instead of
								// queuing it behind other AsyncTasks on the default serial
								// executor.
								loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				if (isPhoneNumberValid()) {
					progressBar.setVisibility(View.VISIBLE);
					try {
						if (phoneEditText != null) {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// This path sends only the phone number, with no version, merchantId or
						// checksum.
						JSONObject params = new JSONObject();
						params.put("phoneNumber", phoneEditText.getText()
								.toString().trim());
						PreferenceStore.getInstance(getActivity()).putString("niki-sdk-registered-phone-number", phoneEditText.getText().toString());

						loginTask = new PhoneValidationTask(loginCallback,
								String.valueOf(params));
						loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	private boolean isPhoneNumberValid() {

		// The trimmed text must be exactly 10 characters; " 98765 43210 " trims to 11 characters
		// and fails, with a long toast.
		if (phoneEditText != null
				&& !phoneEditText.getText().toString().trim().isEmpty()
				&& phoneEditText.getText().toString().trim().length() == 10) {
			return true;
		} else {
			Toast.makeText(getActivity(), "Invalid phone number",
					Toast.LENGTH_LONG).show();
			return false;
		}

	}

	/**
	 * onLoginSuccess and onLoginFailure both move on to fragment 1, but only onLoginSuccess shows the
	 * server message. onLoginError stays on this step.
	 */
	PhoneValidationTask.PhoneValidationListener loginCallback = new PhoneValidationTask.PhoneValidationListener() {

		@Override
		public void onLoginSuccess(String s) {
			if (getActivity() != null) {
				Logger.log(TAG, "success");
				progressBar.setVisibility(View.GONE);
				Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
				((NikiRegisterActivity) getActivity())
						.setPage(1);
			}

		}

		@Override
		public void onLoginError(String errorMessage) {
			if (getActivity() != null) {
				// The server's errorMessage is not shown; the user sees fixed text and stays on
				// this page to retry.
				Toast.makeText(getActivity(), "Error in login",
						Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onLoginFailure() {
			if (getActivity() != null) {
				Logger.log(TAG, "Error");
				progressBar.setVisibility(View.GONE);
				((NikiRegisterActivity) getActivity())
						.setPage(1);
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnSubmit) {
			// When offline, a tap does nothing and shows no message.
			if (AppUtils.isInternetAvailable(getActivity())) {
				submitPhoneNumber();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
