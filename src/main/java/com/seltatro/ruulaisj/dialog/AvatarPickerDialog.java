/*
 * Singleton dialog that lets the user take an avatar from the gallery or the camera, crops it in
 * the system crop activity, redraws it at 320x320 and passes the bitmap to a Callback. Each step
 * starts an activity for result on the host activity. Results return through resultListener, which
 * the constructor registers with AppActivity, and the request code picks the next step: gallery,
 * document and camera results lead to startCrop, and the crop result leads to upload. A cancelled
 * step dismisses the dialog, and onDestroy then reports a cancel exception unless upload has set
 * uploaded.
 */
package com.seltatro.ruulaisj.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.seltatro.common.Callback;
import com.seltatro.util.UriUtils;
import com.seltatro.ruulaisj.R;

import java.io.File;

import org.cocos2dx.javascript.ActivityResultListener;
import org.cocos2dx.javascript.AppActivity;

public class AvatarPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = AvatarPickerDialog.class.getSimpleName();

	/**
	 * These request codes tell the result listener which step finished; a result with any other
	 * code falls into the default branch and is ignored.
	 */
	private static final int ALBUM_REQUEST_CODE = 160;
	private static final int CAMERA_REQUEST_CODE = 161;
	private static final int CROP_REQUEST_CODE = 162;
	private static final int DOCUMENT_REQUEST_CODE = 176;

	/**
	 * Set by takePhoto as the camera's output target; it is read and cleared when the camera
	 * result arrives.
	 */
	private File imageFile;

	private Callback<Bitmap> callback;
	private ListView listView;

	/**
	 * Reset in onCreate, set by upload and checked in onDestroy to decide whether to report a
	 * cancel.
	 */
	private boolean uploaded;

	private ActivityResultListener resultListener = new ActivityResultListener() {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Backing out of any step dismisses the dialog, and onDestroy then sends the cancel
			// callback.
			if (resultCode == Activity.RESULT_CANCELED) {
				dismiss();
				return;
			}
			switch (requestCode) {
				case ALBUM_REQUEST_CODE:
                    startCrop(data.getData());
					break;
				case CAMERA_REQUEST_CODE: {
					// A null imageFile means takePhoto found no mounted storage and set no output
					// file, so no crop starts.
					if (isSdCardMounted()) {
						File tempfile = getImageFile();
						if (tempfile != null) {
							startCrop(Uri.fromFile(tempfile));
						}
						// Cleared so that a later camera result cannot reuse this path.
						setImageFile(null);
					} else {
						Toast.makeText(AppActivity.getContext(), "没有SDCard!", Toast.LENGTH_LONG)
								.show();
					}

					break;
				}
				case CROP_REQUEST_CODE: {
					// The crop intent asked for return-data, so the cropped image comes back
					// inline in the data extra.
					if (data != null && data.getParcelableExtra("data") != null) {
						Bitmap photoBmp = data.getParcelableExtra("data");
						// A null source rect draws the whole image into the full 320x320 target,
						// so a crop returned at 300x300 is stretched to 320x320.
						Bitmap cropBmp = Bitmap.createBitmap(320, 320, photoBmp.getConfig());
						Canvas canvas = new Canvas(cropBmp);
						canvas.drawBitmap(photoBmp, null, new Rect(0, 0, cropBmp.getWidth(), cropBmp.getHeight()), null);
						canvas.save();

						AvatarPickerDialog.this.upload(cropBmp);
					}
					// The dialog is dismissed whether or not a bitmap came back; without one,
					// uploaded stays false and onDestroy reports a cancel.
					if (AvatarPickerDialog.this.isAdded()) {
						AvatarPickerDialog.this.dismiss();
					}
					break;
				}
				case DOCUMENT_REQUEST_CODE: {
					// The document uri is resolved to a file path and then turned into a file uri
					// for the crop.
					String path = UriUtils.getPath(AvatarPickerDialog.this.getActivity(), data.getData());
					Uri uri = Uri.fromFile(new File(path));
					AvatarPickerDialog.this.startCrop(uri);
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Holder idiom: the instance is built on the first getInstance call, and AppActivity's context
	 * must already exist because the constructor uses it.
	 */
	static class InstanceHolder {
		static AvatarPickerDialog instance = new AvatarPickerDialog();
	}

	public static AvatarPickerDialog getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Each instance adds its own listener to AppActivity.
	 */
	public AvatarPickerDialog() {
		((AppActivity) AppActivity.getContext()).addActivityResultListener(this.resultListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.uploaded = false;

		this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View root = inflater.inflate(R.layout.layout_select, container, false);
		this.listView = root.findViewById(R.id.listView_select);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// The item order must match onItemClick: position 0 is the gallery and position 1 is the
		// camera.
		this.listView.setAdapter(new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_list_item_1, new String[]{"从照片库中选择", "拍照"}));
		this.listView.setOnItemClickListener(this);

		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestory");
		super.onDestroy();
		// Covers every exit in which no bitmap arrived, such as a dismissal or a cancelled step.
		if (!this.uploaded) {
			cancelUpload();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
			case 0:
				pickFromGallery();
				break;
			case 1:
				takePhoto();
				break;
			default:
				break;
		}
	}

	private void pickFromGallery() {
		// Before KitKat the album picker returns a uri that is cropped directly; from KitKat the
		// document picker is used, and its uri is resolved to a file path first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// 显示选择相册dialog
			Intent pickIntent = new Intent();
			pickIntent.setAction(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("image/*");
			((Activity) AppActivity.getContext()).startActivityForResult(pickIntent, ALBUM_REQUEST_CODE);
			return;
		} else {
			// 4.4 及以上直接打开文档
			Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
			pickIntent.setType("image/*");
			((Activity) AppActivity.getContext()).startActivityForResult(pickIntent, DOCUMENT_REQUEST_CODE);
		}
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 跳转到相机Activity
		// The output file is set only when storage is mounted; otherwise the camera runs without
		// EXTRA_OUTPUT.
		if (this.isSdCardMounted()) {
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// A fixed name, so each capture overwrites the previous file.
			imageFile = new File(dir, "avatar.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile)); // 告诉相机拍摄完毕输出图片到指定的Uri
		}
		((Activity) AppActivity.getContext()).startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	/**
	 * Requests a 1:1 crop at 320x320, returned inline to the CROP_REQUEST_CODE branch.
	 */
	public void startCrop(Uri uri) {
		// 裁切头像图片
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		((Activity) AppActivity.getContext()).startActivityForResult(intent, CROP_REQUEST_CODE);
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public File getImageFile() {
		return this.imageFile;
	}

	public void upload(Bitmap bitmap) {
		// A null bitmap is ignored and leaves uploaded false, so onDestroy still reports a cancel.
		if (bitmap != null) {
			Log.d(TAG, "upload");
			this.uploaded = true;
			if (this.callback != null) {
				this.callback.onResult(bitmap, null);
			}
		}
	}

	private void cancelUpload() {
		Log.d(TAG, "cancel upload");
		if (this.callback != null) {
			// The bitmap is null here; callers look only at the exception.
			this.callback.onResult(null, new Exception("cancel"));
		}
	}

	public void setCallback(Callback<Bitmap> callback) {
		this.callback = callback;
	}

	public boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
