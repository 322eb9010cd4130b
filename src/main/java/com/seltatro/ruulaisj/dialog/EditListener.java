/*
 * Callbacks of the edit dialogs; CommentDialog never calls onAvatarEdit.
 */
package com.seltatro.ruulaisj.dialog;

/**
 * Answers of the edit dialogs (ProfileEditDialog, CommentDialog).
 */
public interface EditListener {
	void onFinish(String result);

	void onCancel();

	void onAvatarEdit();
}
