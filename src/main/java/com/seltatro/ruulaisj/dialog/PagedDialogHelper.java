/*
 * Abstract base for one page of a dialog built on a ViewPager. It holds the pager, the content
 * view, the page position, the owning DialogFragment and an ActionListener, and subclasses build
 * their page in createView. handleResult turns a destination into one of three outcomes: close and
 * reject, close and accept, or move to another page. dismissDialog needs setDialog to have been
 * called first.
 */
package com.seltatro.ruulaisj.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagedDialogHelper {
	ViewPager pager;
	View contentView;
	int position;
	DialogFragment dialogFragment;

	public interface ActionListener {
		void onAccept();
		void onReject();
		void onClose();
	}

	ActionListener listener;
	Context context;

	public PagedDialogHelper(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	protected void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public View getContentView() {
		return this.contentView;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public DialogFragment getDialog() {
		return this.dialogFragment;
	}

	public void setDialog(DialogFragment fragment) {
		this.dialogFragment = fragment;
	}

	public ViewPager getPager() {
		return this.pager;
	}

	public void setPager(ViewPager pager) {
		this.pager = pager;
	}

	/**
	 * -1 dismisses and calls onReject, and 10 dismisses and calls onAccept; any other value is
	 * used as a page index, so destination 2 shows page 2 and page 10 cannot be reached this way.
	 */
	protected void handleResult(DialogFragment dialog, ViewPager pager, int destination) {

		if (destination == -1) {
			dialog.dismiss();
			if (this.listener != null) {
				this.listener.onReject();
			}
		} else if (destination == 10) {
			dialog.dismiss();
			if (this.listener != null) {
				this.listener.onAccept();
			}
		} else {
			pager.setCurrentItem(destination);
		}
	}

	/**
	 * Needs setDialog to have been called first; unlike handleResult, this reports onClose rather
	 * than accept or reject.
	 */
	protected void dismissDialog() {
		this.dialogFragment.dismiss();

		if (this.listener != null) {
			this.listener.onClose();
		}
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public abstract View createView(ViewGroup container);
}
