/*
 * Runs one passcode dialogue, chosen by the "type" extra, as a small step machine: step 0 checks
 * the current code, step 1 takes a new code, and step 2 asks for that code again. Each OK press
 * reads a four-character entry, moves the step on and works on the AppLock held by LockManager,
 * which the superclass onCreate has already created. Success sets RESULT_OK and finishes, and the
 * unlock screen cannot be left with Back.
 */
package com.brivonor.chat.lock;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivonor.chat.R;

/**
 * Passcode screen. The "type" extra: 0 set, 1 remove, 2 change, 3 unlock; "message" is the first prompt.
 */
public class AppLockActivity extends PinLockActivity {

	public static final int SET = 0;
	public static final int REMOVE = 1;
	public static final int CHANGE = 2;
	public static final int UNLOCK = 3;

	private int type;
	// 0: old code, 1: new code, 2: new code again
	private int step;
	private String newCode;

	private TextView txtMessage;
	private EditText editPasscode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_lock);

		type = getIntent().getIntExtra("type", UNLOCK);
		// SET has no old code to check, so it starts at step 1; every other type starts by
		// verifying the current code.
		step = (type == SET) ? 1 : 0;

		txtMessage = (TextView) findViewById(R.id.txtLockMessage);
		editPasscode = (EditText) findViewById(R.id.editPasscode);

		String message = getIntent().getStringExtra("message");
		if (message != null)
			txtMessage.setText(message);
		else
			txtMessage.setText(step == 1 ? R.string.enter_new_passcode : R.string.enter_passcode);

		Button btnOk = (Button) findViewById(R.id.btnLockOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOk();
			}
		});
	}

	private void onOk() {
		String code = editPasscode.getText().toString();
		// An entry of any other length is ignored and stays in the field.
		if (code.length() != 4) {
			return;
		}
		editPasscode.setText("");
		AppLock appLock = LockManager.getInstance().getAppLock();

		if (step == 0) {
			if (!appLock.checkPasscode(code)) {
				txtMessage.setText(R.string.wrong_passcode);
				return;
			}
			if (type == CHANGE) {
				step = 1;
				txtMessage.setText(R.string.enter_new_passcode);
				return;
			}
			// UNLOCK and REMOVE both end here, and only REMOVE clears the stored code first.
			if (type == REMOVE) {
				appLock.removePasscode();
			}
			done();
		} else if (step == 1) {
			newCode = code;
			step = 2;
			txtMessage.setText(R.string.reenter_passcode);
		} else if (code.equals(newCode)) {
			appLock.setPasscode(code);
			done();
		} else {
			step = 1;
			txtMessage.setText(R.string.passcode_mismatch);
		}
	}

	private void done() {
		// Leaving any other way, by Back for the non-unlock types, keeps the default result,
		// RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The unlock screen cannot be backed out of: the app goes to the background instead.
		if (type == UNLOCK)
			moveTaskToBack(true);
		else
			super.onBackPressed();
	}
}
