/*
 * Routes named calls from the JavaScript layer to native account actions: replacing the logged-in
 * user, pushing a profile to the device manager, returning the device uuid, and opening the
 * profile-edit, avatar-pick and comment dialogs. handle serves calls that need no answer, and it
 * always returns null. handleWithArgs carries a callback id, which it stores in the shared
 * callbackId field so that dialog listeners can answer later through NativeCalls.acallback.
 * Because one field holds the id, a newer call that opens a dialog replaces the id an earlier open
 * dialog would answer to.
 */
package com.seltatro.ruulaisj.bridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.seltatro.common.Callback;
import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.RuulaiSjApi;
import com.seltatro.ruulaisj.dialog.AvatarPickerDialog;
import com.seltatro.ruulaisj.dialog.CommentDialog;
import com.seltatro.ruulaisj.dialog.EditListener;
import com.seltatro.ruulaisj.dialog.ProfileEditDialog;
import com.seltatro.ruulaisj.device.connection.DeviceManager;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeCalls;
import org.json.JSONObject;

public class JsAccountBridge implements NativeCalls.CallHandler {
	private static final String TAG = JsAccountBridge.class.getSimpleName();
	/**
	 * Written by handleWithArgs before a dialog opens and read later by the listeners; only the
	 * comment listeners reset it to null.
	 */
	private String callbackId = null;

	@Override
	public String handle(String method, String arg) {
		if (method.equals("user.replace")) {
			replaceUser(arg);
		} else if (method.equals("profile")) {
			pushProfile(arg);
		}
		// Unknown method names fall through silently; any answer goes out asynchronously, never
		// through this return value.
		return null;
	}

	@Override
	public String handleWithArgs(String method, String id, String arg) {
		if ("info.edit".equals(method)) {
			callbackId = id;
			editInfo(arg);
		} else if ("avatar.edit".equals(method)) {
			callbackId = id;
			editAvatar();
		} else if ("userid".equals(method)) {
			// Answered at once rather than through callbackId; the uuid is wrapped in single
			// quotes, so abc is sent as 'abc'.
			NativeCalls.acallback(id, String.format("'%s'", RuulaiSjApi.getOrCreateUuid(AppActivity.getContext())));
		} else if ("comment.game".equals(method)) {
			callbackId = id;
			commentGame(arg);
		}
		return null;
	}

	@Override
	public void onResume() {
		// nop
	}

	private void editInfo(String arg) {
		ProfileEditDialog.getInstance().setData(arg);
		// The dialog is a singleton, so each call replaces the previous listener; only the newest
		// one receives the result.
		ProfileEditDialog.getInstance().setListener(new EditListener() {
			@Override
			public void onFinish(String result) {
				Log.d("JSBAccount", "Edit Info:" + result);
				NativeCalls.acallback(JsAccountBridge.this.callbackId, result);
			}

			@Override
			public void onCancel() {
				Log.d("JSBAccount", "Cancel Edit Info");
				NativeCalls.acallback(JsAccountBridge.this.callbackId, null, "cancel");
			}

			@Override
			public void onAvatarEdit() {
				// The avatar button inside the profile dialog opens the picker, whose result goes
				// to the same callbackId.
				JsAccountBridge.this.editAvatar();
			}
		});
		// Data and listener are refreshed even when the dialog is already showing; this guard only
		// prevents adding the singleton fragment twice.
		if (!ProfileEditDialog.getInstance().isAdded()) {
			ProfileEditDialog.getInstance().
					show(((Activity) AppActivity.getContext()).getFragmentManager(), ProfileEditDialog.TAG);
		}
	}


	private void editAvatar() {
		if (!AvatarPickerDialog.getInstance().isAdded()) {
			// The callback is replaced only when the picker is not already showing, so an open
			// picker keeps answering its earlier callback.
			AvatarPickerDialog.getInstance().setCallback(new Callback<Bitmap>() {
				@Override
				public void onResult(final Bitmap result, Exception e) {
					// A cancel arrives here as an exception, sent by the picker's onDestroy when
					// no bitmap was uploaded.
					if (e != null) {
						NativeCalls.acallback(callbackId, null, e.getLocalizedMessage());
					} else {
						// The picked bitmap is uploaded, and the server's JSON or the error
						// message is forwarded to the script.
						RuulaiSjApi.postImage("account/avatar", "avatar.jpg", result, new Callback<JSONObject>() {
							@Override
							public void onResult(JSONObject result, Exception e) {
								NativeCalls.acallback(callbackId, result == null ? null : result.toString(), e == null ? null : e.getLocalizedMessage());
							}
						});
					}
				}
			});
			AvatarPickerDialog.getInstance().show(((Activity) AppActivity.getContext()).getFragmentManager(), AvatarPickerDialog.TAG);
		}
	}


	private void replaceUser(String userId) {
		RuulaiSjApi.loginWithUuid(userId, new Callback<JSONObject>() {
			@Override
			public void onResult(JSONObject result, Exception e) {
				// The script reloads whether the login succeeded or failed; result and e are not
				// inspected.
				NativeCalls.jniRunJsScript("ruulaisj.account.reload()");
			}
		});
	}

	private void pushProfile(String arg) {
		try {
			// Malformed JSON is logged and leaves the device profile unchanged.
			JSONObject profile = new JSONObject(arg);
			DeviceManager.getInstance().setProfile(profile);
		} catch (Exception e) {
			Logger.log(e);
		}
	}

	private void commentGame(String arg) {

		CommentDialog.getInstance().setData(arg);
		CommentDialog.getInstance().setListener(new EditListener() {
			@Override
			public void onFinish(String comment) {
				Logger.log("finish comment");
				// The result is sent as an object with a single comment key; if put fails, the
				// error is logged and the object is sent without it.
				JSONObject json = new JSONObject();
				try {
					json.put("comment", comment);
				} catch (Exception e) {
					Logger.log("parse comment error", e);
				}
				NativeCalls.acallback(JsAccountBridge.this.callbackId, json.toString());
				JsAccountBridge.this.callbackId = null;
			}

			@Override
			public void onCancel() {
				Logger.log("cancel comment");
				// A cancel is reported with a fixed message in the error slot and no result.
				NativeCalls.acallback(JsAccountBridge.this.callbackId, null, "取消评论");
				JsAccountBridge.this.callbackId = null;
			}

			@Override
			public void onAvatarEdit() {
				// The comment dialog has no avatar step, so this request is only logged.
				Logger.log("not avatar support", "No Support");

			}
		});
		if (!CommentDialog.getInstance().isAdded()) {
			CommentDialog.getInstance().
					show(((Activity) AppActivity.getContext()).getFragmentManager(), CommentDialog.TAG);
		}

	}
}
