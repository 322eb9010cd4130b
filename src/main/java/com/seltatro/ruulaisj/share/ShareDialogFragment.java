/*
 * Full-screen share dialog with four image buttons: two send the stored share text through
 * SocialBridge's WeChat call, and two through its QQ call. onCreateView inflates the layout and
 * sizes the title and buttons in proportion to the screen height. It also wires each button to a
 * touch handler that darkens it while pressed and runs the share on release. The text comes from
 * setShareContent and is read when a button is released, so it must be set before then; if it is
 * null, a toast is shown instead. Tapping the background dismisses the dialog.
 */
package com.seltatro.ruulaisj.share;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.seltatro.ruulaisj.R;
import com.seltatro.ruulaisj.bridge.SocialBridge;

import org.cocos2dx.javascript.AppActivity;

public class ShareDialogFragment extends DialogFragment {

    public static final String TAG = ShareDialogFragment.class.getSimpleName();

    private ImageView titleView;
    private ImageButton wechatSessionButton;
    private ImageButton wechatTimelineButton;
    private ImageButton qqButton;
    private ImageButton qzoneButton;

    /**
     * Null until setShareContent is called; every button checks it at release time and shows a
     * failure toast when it is still null.
     */
    private String shareContent;

    /**
     * Returns one shared instance, so content set through setShareContent stays for later showings
     * until it is replaced.
     */
    public static ShareDialogFragment getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is loaded, and the fragment built, only on the first getInstance call.
     */
    static class SingletonHolder{
        static ShareDialogFragment INSTANCE =  new ShareDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.app_style);
        // Turns off dismissal by the back key and by touches outside the dialog; the background
        // click listener below is the only way this class closes it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.sharedialog, container, false);
        titleView = view.findViewById(R.id.shareTitle);
        wechatSessionButton = view.findViewById(R.id.shareWechatSession);
        wechatTimelineButton = view.findViewById(R.id.shareWechatTimeline);
        qqButton = view.findViewById(R.id.shareQQ);
        qzoneButton = view.findViewById(R.id.shareQZone);

        DisplayMetrics display = getResources().getDisplayMetrics();
        // Sizes are laid out for a 640px-high screen and scaled to the real height.
        float scaleForHeight = display.heightPixels / 640F;

        // The casts assume each view sits inside a LinearLayout in the sharedialog layout; another
        // parent type would throw ClassCastException here.
        LinearLayout.LayoutParams buttonLP = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        // Example: on a 1280px-high screen the scale is 2, so the title becomes 140px high and
        // each button 1120 by 160px. Widths also use the height scale, so buttons keep their shape
        // on any aspect ratio.
        buttonLP.height = (int) (70F * scaleForHeight);
        titleView.setLayoutParams(buttonLP);

        buttonLP = (LinearLayout.LayoutParams) wechatSessionButton.getLayoutParams();
        buttonLP.width = (int) (560 * scaleForHeight);
        buttonLP.height = (int) (80 * scaleForHeight);
        bindPressEffect(wechatSessionButton, new Runnable() {
            @Override
            public void run() {
                if(ShareDialogFragment.this.shareContent != null){
                    // The session button passes 0 and the timeline button passes 1 as the first
                    // argument; the rest of the call is the same for both.
                    SocialBridge.getInstance().shareToWechat(0, shareContent, "share");
                }else{
                    ((AppActivity)AppActivity.getContext()).showToast("分享数据失败");
                }
            }
        });
        wechatSessionButton.setLayoutParams(buttonLP);

        buttonLP = (LinearLayout.LayoutParams) wechatTimelineButton.getLayoutParams();
        buttonLP.width = (int) (560 * scaleForHeight);
        buttonLP.height = (int) (80 * scaleForHeight);
        bindPressEffect(wechatTimelineButton, new Runnable() {
            @Override
            public void run() {
                if(ShareDialogFragment.this.shareContent != null){
                    SocialBridge.getInstance().shareToWechat(1, shareContent, "share");
                }else{
                    ((AppActivity)AppActivity.getContext()).showToast("分享数据失败");
                }
            }
        });
        wechatTimelineButton.setLayoutParams(buttonLP);

        buttonLP = (LinearLayout.LayoutParams) qqButton.getLayoutParams();
        buttonLP.width = (int) (560 * scaleForHeight);
        buttonLP.height = (int) (80 * scaleForHeight);
        bindPressEffect(qqButton, new Runnable() {
            @Override
            public void run() {
                if(ShareDialogFragment.this.shareContent != null){
                    // The two QQ buttons differ only in the boolean: false here and true for the
                    // QZone button.
                    SocialBridge.getInstance().shareToQq(false, shareContent, "share");
                }else{
                    ((AppActivity)AppActivity.getContext()).showToast("分享数据失败");
                }
            }
        });
        qqButton.setLayoutParams(buttonLP);

        buttonLP = (LinearLayout.LayoutParams) qzoneButton.getLayoutParams();
        buttonLP.width = (int) (560 * scaleForHeight);
        buttonLP.height = (int) (80 * scaleForHeight);
        bindPressEffect(qzoneButton, new Runnable() {
            @Override
            public void run() {
                if(ShareDialogFragment.this.shareContent != null){
                    SocialBridge.getInstance().shareToQq(true, shareContent, "share");
                }else{
                    ((AppActivity)AppActivity.getContext()).showToast("分享数据失败");
                }
            }
        });
        qzoneButton.setLayoutParams(buttonLP);

        // Clicks land here only outside the buttons, because each button's touch listener consumes
        // all of its own events.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // A transparent window background lets the inflated layout alone decide what is drawn
        // behind the buttons.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        // Asks for the dialog window to span the whole screen in both directions.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Handles presses by hand: returning true consumes every event, so the button's own click and
     * pressed-state handling never run.
     */
    private void bindPressEffect(final ImageButton button, final Runnable action){
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_UP:
                        // Runs on every lift, even when the finger has slid off the button before
                        // lifting.
                        action.run();
                        // falls through to clear the pressed tint
                    case MotionEvent.ACTION_CANCEL:
                        ((ImageButton) view).getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        ((ImageButton) view).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Only stores the reference; the buttons read it when released, so a later call changes what
     * the next tap shares.
     */
    public void setShareContent(String shareContent){
        this.shareContent = shareContent;
    }
}
