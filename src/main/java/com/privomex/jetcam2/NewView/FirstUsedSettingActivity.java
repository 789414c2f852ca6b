/*
 * Drives the DVR's first-run Wi-Fi setup. It asks the device for its current SSID, lets the user
 * enter a network name and a password typed twice, and sends them to the device over HTTP. Each
 * request goes out through one HttpRequestManager with an action code, and requestFinish
 * dispatches on that code. A name change is chained into a password change, and the password
 * change triggers a device reboot, a local record of the password against the phone's current
 * BSSID, and a return to LogoActivity. Cancelling leads to MainActivity through a confirmation
 * dialog, and any stop before either exit makes onStop forget the DVR network.
 */
package com.privomex.jetcam2.NewView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.privomex.jetcam2.DVRServer.DVRServerDataManager;
import com.privomex.jetcam2.DVRStatus.DVRDatabaseManager;
import com.privomex.jetcam2.DVRStatus.DVRService;
import com.privomex.jetcam2.ExtendComponent.MyToast;
import com.privomex.jetcam2.HttpApi.HttpRequestCommand;
import com.privomex.jetcam2.HttpApi.HttpRequestManager;
import com.privomex.jetcam2.HttpApi.HttpRequestSetting;
import com.privomex.jetcam2.HttpApi.HttpRequestSystem;
import com.privomex.jetcam2.HttpApi.HttpResponseCommand;
import com.privomex.jetcam2.R;
import com.privomex.jetcam2.Tools.WifiControllerV2;
import com.privomex.jetcam2.View.Activity.DVRBaseActivity;
import com.privomex.jetcam2.View.Activity.LogoActivity;
import com.privomex.jetcam2.View.Activity.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirstUsedSettingActivity extends DVRBaseActivity implements
		View.OnClickListener, HttpRequestManager.requestCallback {
	private String TAG = getClass().getSimpleName();

	private EditText mEditWifiName, mEditPassword, mEditPasswordConfig;
	private CheckBox mCheckBoxShowPW;
	private Button mBtnCancel, mBtnOK;
	private ImageView mImageCheckPW, mImageCheckPWConfig;
	private Dialog mNeverRemindDialog;

	/**
	 * mSSID holds the SSID reported by the device and stays empty until that reply arrives;
	 * mCurrentBSSID is the access point the phone is joined to when the screen opens.
	 */
	private String mSSID = "", mWifiPw = "", mWifiPwConfig = "",
			mCurrentBSSID = "";

	// when still set on stop, the DVR wifi is forgotten
	private boolean mIsLeaveApp = true;

	/**
	 * Static and replaced on each onCreate; it reports back through this activity's requestFinish
	 * and requestFail.
	 */
	private static HttpRequestManager mRequestManager;

	/**
	 * Each action code is sent with its request and comes back in requestFinish to choose how the
	 * reply is handled.
	 */
	private static final int ACTION_GET_WIFI_SSID = 1001;
	private static final int ACTION_SET_WIFI_SSID = 1002;
	private static final int ACTION_SET_WIFI_PASSWORD = 1003;

	/**
	 * Points at the live screen from onCreate until onDestroy, and is null otherwise.
	 */
	public static FirstUsedSettingActivity sInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_used_setting);

		sInstance = this;

		mEditWifiName = (EditText) findViewById(R.id.edit_wifi_name);
		mEditPassword = (EditText) findViewById(R.id.edit_new_pw_1);
		mEditPasswordConfig = (EditText) findViewById(R.id.edit_new_pw_2);
		mCheckBoxShowPW = (CheckBox) findViewById(R.id.cb_show_password);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(this);
		mBtnOK = (Button) findViewById(R.id.btn_ok);
		mBtnOK.setOnClickListener(this);

		mImageCheckPW = (ImageView) findViewById(R.id.iv_check_pw_1);
		mImageCheckPWConfig = (ImageView) findViewById(R.id.iv_check_pw_2);

		mEditWifiName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The name field allows letters, digits and underscore; any other character is
				// stripped as it is typed.
				formatEditText(mEditWifiName, false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mEditPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The password fields allow only letters and digits, with no underscore.
				formatEditText(mEditPassword, true);

				// The icon lights once the current text length reaches the same 8-character
				// minimum that OK enforces.
				if (mEditPassword.getText().length() >= 8) {
					mImageCheckPW
							.setImageResource(R.drawable.icon_firstpage_check_ok);
				} else {
					mImageCheckPW
							.setImageResource(R.drawable.icon_firstpage_check_ok_disable);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mEditPasswordConfig.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				formatEditText(mEditPasswordConfig, true);
				// Gives the confirmation field the same 8-character indicator as the first
				// password field.
				if (mEditPasswordConfig.getText().length() >= 8) {
					mImageCheckPWConfig
							.setImageResource(R.drawable.icon_firstpage_check_ok);
				} else {
					mImageCheckPWConfig
							.setImageResource(R.drawable.icon_firstpage_check_ok_disable);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mCheckBoxShowPW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Both password fields switch together between plain and masked text, and each
				// cursor is put back at the end of its text after the switch.
				if (isChecked) {
					mEditPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());

					mEditPassword.setSelection(mEditPassword.getText()
							.length());

					mEditPasswordConfig
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());

					mEditPasswordConfig.setSelection(mEditPasswordConfig
							.getText().length());
				} else {
					mEditPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					mEditPassword.setSelection(mEditPassword.getText()
							.length());

					mEditPasswordConfig
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					mEditPasswordConfig.setSelection(mEditPasswordConfig
							.getText().length());
				}
			}
		});

		mRequestManager = new HttpRequestManager(this);
		// The SSID arrives later in requestFinish, where it becomes the name field's hint.
		getWifiSSid();
		// Captured once here, so the password saved after reboot is keyed to the network the phone
		// was on when the screen opened.
		mCurrentBSSID = getWifiBssid();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mIsLeaveApp) {
			// Runs on every stop unless backToLogo or gotoMain has cleared the flag first.
			WifiControllerV2.getInstance(getApplicationContext()).forgetWifi(true);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sInstance = null;
	}

	/**
	 * Removes every character outside the allowed set, then trims. If that changed anything, the
	 * field is rewritten, the cursor moved to the end and a format toast shown. setText fires the
	 * watcher again, but that second pass finds nothing to strip, so it stops there. Example:
	 * typing "ab c!" into a password field leaves "abc".
	 */
	private void formatEditText(EditText editText, boolean isPwEdit) {
		String str = editText.getText().toString();

		Pattern pattern;

		if (isPwEdit) {
			pattern = Pattern.compile("[^a-zA-Z0-9]");
		} else {
			pattern = Pattern.compile("[^a-zA-Z0-9_]");
		}

		Matcher matcher = pattern.matcher(str);
		String trimStr = matcher.replaceAll("").trim();

		if (!str.equals(trimStr)) {
			editText.setText(trimStr);
			editText.setSelection(trimStr.length());
			MyToast.show(this, getResources().getString(R.string.first_use_page_input_format_error_msg));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			// Cancel does not leave at once; the dialog decides whether first use is recorded, and
			// both of its buttons end in gotoMain.
			showNeverRemindDialog();
		} else if (v.getId() == R.id.btn_ok) {
			checkAndRequestDVRSetWifiInfo();
		}
	}

	private void backToLogo() {
		// Cleared before finish so that onStop keeps the DVR Wi-Fi network.
		mIsLeaveApp = false;
		Intent intent = new Intent(this, LogoActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing LogoActivity in the back stack is brought
		// forward and the activities above it are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void gotoMain() {
		Log.d(TAG, "gotoMain");
		mIsLeaveApp = false;
		DVRService.mResumeAfterPause = false;
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void getWifiSSid() {
		mRequestManager.request(ACTION_GET_WIFI_SSID, HttpRequestCommand.getWifiSsid());
	}

	private String getWifiBssid() {
		WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		return wifiInfo.getBSSID();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, each with its own toast: both
	 * passwords filled, equal, at least 8 characters, then a non-empty name. The hint does not
	 * count as input, so the name must be typed even when it is unchanged.
	 */
	private void checkAndRequestDVRSetWifiInfo() {
		if (mEditPassword.getText().toString().equals("")
				|| mEditPasswordConfig.getText().toString().equals("")) {
			MyToast.show(this, getResources().getString(
							R.string.first_use_page_password_not_null_msg));
			return;
		}

		mWifiPw = mEditPassword.getText().toString();
		mWifiPwConfig = mEditPasswordConfig.getText().toString();

		if (!mWifiPw.equals(mWifiPwConfig)) {
			MyToast.show(this, getResources().getString(
							R.string.first_use_page_password_not_same_msg));
			return;
		}

		if (mWifiPw.length() < 8 || mWifiPwConfig.length() < 8) {
			MyToast.show(this, getResources().getString(R.string.first_use_page_sup_tips));
			return;
		}

		boolean isReady = false;
		String cameraSsid = "";

		if (!mEditWifiName.getText().toString().equals("")) {
			cameraSsid = mEditWifiName.getText().toString();
			isReady = true;
		} else {
			MyToast.show(this, getResources().getString(R.string.first_use_page_ssid_not_null_msg));
		}

		if (isReady) {

			// A typed name that differs from the device's SSID is sent first, and the password
			// follows from requestFinish. An equal name goes straight to the password request.
			// Example: the device reports "CAM_1" and the user types "CAM_1", so only the password
			// is sent.
			if (!mSSID.equals(cameraSsid)) {
				Log.d(TAG, "checkAndRequestDVRSetWifiInfo, request mSSID = " + mSSID);
				Log.d(TAG, "checkAndRequestDVRSetWifiInfo, request cameraSsid = " + cameraSsid);
				mRequestManager.request(ACTION_SET_WIFI_SSID, HttpRequestSetting.getWifiSsidUrl(cameraSsid));
			} else {
				mRequestManager.request(ACTION_SET_WIFI_PASSWORD, HttpRequestSetting.getWifiPasswordUrl(mWifiPw));
			}
		}

	}

	private void showNeverRemindDialog() {
		Log.d(TAG, "showNeverRemindDialog");
		// The dialog is built once and reused; setCancelable(false) stops Back from dismissing it,
		// so one of the two buttons must be pressed.
		if (mNeverRemindDialog == null) {
			AlertDialog.Builder neverRemindDialog = new AlertDialog.Builder(FirstUsedSettingActivity.this);
			neverRemindDialog
					.setMessage(getResources().getString(R.string.first_use_page_not_remind_title));
			neverRemindDialog.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "showNeverRemindDialog, don't remind again");

							// Only this button records first use as done; the negative button goes
							// to the main screen without recording it.
							DVRServerDataManager.getInstance(getApplicationContext()).updateFirstUsed();

							gotoMain();
						}
					});

			neverRemindDialog.setNegativeButton(
					getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Dropping the reference makes the next showNeverRemindDialog build a
							// fresh dialog.
							mNeverRemindDialog = null;

							gotoMain();
						}
					});
			mNeverRemindDialog = neverRemindDialog.create();
			mNeverRemindDialog.setCancelable(false);
		}

		if (!mNeverRemindDialog.isShowing())
			mNeverRemindDialog.show();
	}

	public void getWifiSsidResponse(HttpResponseCommand response) {
		Log.d(TAG, "getWifiSsidResponse = " + response.getData());
		// The reported name is trimmed so that comparing it with the typed name in
		// checkAndRequestDVRSetWifiInfo ignores surrounding whitespace.
		mSSID = response.getWifiSsid().trim();
	}

	@Override
	public void requestFinish(int action, String result) {
		Log.d(TAG, "requestFinish action = " + action + ", response = " + result);

		HttpResponseCommand response = new HttpResponseCommand(result);

		switch (action) {
		case ACTION_GET_WIFI_SSID:
			getWifiSsidResponse(response);
			mEditWifiName.setHint(mSSID);
			break;
		case ACTION_SET_WIFI_SSID:
			// After the device accepts the new name, it is stored for the current device id; with
			// no break, this case falls through into the password branch below.
			DVRServerDataManager.getInstance(getApplicationContext()).updateDeviceSSID(
					DVRServerDataManager.getInstance(getApplicationContext()).getCurrentDeviceId(),
					mEditWifiName.getText().toString());
		case ACTION_SET_WIFI_PASSWORD:

			// Only the name reply starts the password request; the password reply skips this step
			// and runs the finishing steps.
			if (action == ACTION_SET_WIFI_SSID) {
				mRequestManager.request(ACTION_SET_WIFI_PASSWORD, HttpRequestSetting.getWifiPasswordUrl(mWifiPw));
			}

			if (action == ACTION_SET_WIFI_PASSWORD) {
				Log.d(TAG, "reset password finish reboot dvr, mCurrentWifiBssid = " + mCurrentBSSID);
				MyToast.show(this, getResources().getString(R.string.first_use_page_reboot_msg));

				// Action -1 matches no case, so the reboot reply falls to the default branch and
				// is ignored.
				mRequestManager.request(-1, HttpRequestSystem.rebootDVRDevice());

				DVRDatabaseManager manager = new DVRDatabaseManager(getApplicationContext(), null);
				// Stores the new password against the BSSID captured in onCreate.
				manager.insertOrUpdateWifi(mCurrentBSSID, mWifiPw);

				DVRServerDataManager.getInstance(
						getApplicationContext()).updateFirstUsed();

				// backToLogo clears mIsLeaveApp, so the stop that follows does not forget the
				// Wi-Fi network.
				backToLogo();
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void requestFail(int action, String result) {

	}
}
