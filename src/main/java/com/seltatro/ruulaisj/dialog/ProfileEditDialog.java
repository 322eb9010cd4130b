/*
 * Shared DialogFragment that edits username and gender inside a profile JSON object. setData
 * parses the text into profile, and onCreateView fills the form from it. OK writes the form back
 * into the same object and returns all of it as JSON text to onFinish. The avatar button only
 * calls onAvatarEdit and leaves the dialog open.
 */
package com.seltatro.ruulaisj.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.R;

import org.json.JSONObject;

/**
 * Singleton dialog editing the profile JSON it is given: username, and gender as "1" (male) or
 * "2" (female). The other keys are passed back unchanged.
 */
public class ProfileEditDialog extends DialogFragment implements View.OnClickListener {
	public static final String TAG = ProfileEditDialog.class.getSimpleName();

	/**
	 * Empty at first and after setData gets text that is not JSON; OK edits this object in place,
	 * so edits carry into the next showing until setData replaces it.
	 */
	private JSONObject profile = new JSONObject();
	private EditListener listener;
	private EditText usernameView;
	private RadioGroup genderGroup;

	static class InstanceHolder {
		static ProfileEditDialog instance = new ProfileEditDialog();
	}

	public static ProfileEditDialog getInstance() {
		return InstanceHolder.instance;
	}

	public void setData(String data) {
		try {
			this.profile = new JSONObject(data);
		} catch (Exception e) {
			Logger.log(e);
			this.profile = new JSONObject();
		}
	}

	public void setListener(EditListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.layout_profile_edit, container, false);
		this.usernameView = root.findViewById(R.id.profile_username);
		this.genderGroup = root.findViewById(R.id.profile_gender);
		// optString gives an empty string when username is missing.
		this.usernameView.setText(this.profile.optString("username"));
		String gender = this.profile.optString("gender");
		// Any other value, a missing key included, checks neither button.
		if ("1".equals(gender)) {
			this.genderGroup.check(R.id.profile_male);
		} else if ("2".equals(gender)) {
			this.genderGroup.check(R.id.profile_female);
		}
		root.findViewById(R.id.profile_avatar).setOnClickListener(this);
		root.findViewById(R.id.profile_ok).setOnClickListener(this);
		root.findViewById(R.id.profile_cancel).setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.profile_avatar) {
			if (this.listener != null) {
				this.listener.onAvatarEdit();
			}
		} else if (v.getId() == R.id.profile_ok) {
			try {
				this.profile.put("username", this.usernameView.getText().toString());
				// With neither button checked, gender keeps its earlier value or stays absent.
				int checked = this.genderGroup.getCheckedRadioButtonId();
				if (checked == R.id.profile_male) {
					this.profile.put("gender", "1");
				} else if (checked == R.id.profile_female) {
					this.profile.put("gender", "2");
				}
			} catch (Exception e) {
				Logger.log(e);
			}
			// Dismissed after the edits; example: {"username":"a","level":5} with male checked
			// returns both keys plus "gender":"1".
			dismiss();
			if (this.listener != null) {
				this.listener.onFinish(this.profile.toString());
			}
		} else if (v.getId() == R.id.profile_cancel) {
			dismiss();
			if (this.listener != null) {
				this.listener.onCancel();
			}
		}
	}

	/**
	 * The back key cancels like the cancel button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (this.listener != null) {
			this.listener.onCancel();
		}
	}
}
