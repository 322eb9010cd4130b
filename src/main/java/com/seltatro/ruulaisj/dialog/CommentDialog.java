/*
 * One shared DialogFragment that shows a game label and collects a comment through EditListener.
 * Callers set data and listener on the single instance before showing it; both persist between
 * showings, and onCreateView rebuilds the view from data each time. OK sends the typed text to
 * onFinish, and the cancel button calls onCancel.
 */
package com.seltatro.ruulaisj.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seltatro.ruulaisj.R;

import org.json.JSONObject;

/**
 * Singleton dialog showing the game it is given (its "name" when the data is JSON, else the
 * text itself) and a text box for the comment.
 */
public class CommentDialog extends DialogFragment implements View.OnClickListener {
	public static final String TAG = CommentDialog.class.getSimpleName();

	private String data;
	private EditListener listener;
	private EditText commentView;

	static class InstanceHolder {
		/**
		 * Created on first use of getInstance, so all callers share one fragment and its state.
		 */
		static CommentDialog instance = new CommentDialog();
	}

	public static CommentDialog getInstance() {
		return InstanceHolder.instance;
	}

	public void setData(String data) {
		this.data = data;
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
		View root = inflater.inflate(R.layout.layout_comment, container, false);
		String game = this.data;
		try {
			// Example: {"name":"Chess"} shows Chess, while {"id":3} with no name shows the whole
			// JSON text.
			game = new JSONObject(this.data).optString("name", this.data);
		} catch (Exception e) {
			// not JSON: the text is the game
		}
		((TextView) root.findViewById(R.id.comment_game)).setText(game);
		this.commentView = root.findViewById(R.id.comment_text);
		root.findViewById(R.id.comment_ok).setOnClickListener(this);
		root.findViewById(R.id.comment_cancel).setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) {
		// Dismissed first, so the dialog closes even with no listener set.
		dismiss();
		if (this.listener == null) {
			return;
		}
		if (v.getId() == R.id.comment_ok) {
			this.listener.onFinish(this.commentView.getText().toString());
		} else {
			this.listener.onCancel();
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
