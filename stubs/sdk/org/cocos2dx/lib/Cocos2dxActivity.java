// Stand-in for the Cocos2d-x engine's activity (the engine is not served here and is not rebuilt):
// a plain Activity whose full-screen frame stands where the game view would be, and which keeps
// the running activity as the engine's context.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;
    protected FrameLayout mFrameLayout;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        // A plain frame stands where the engine's game view would be; no game runs.
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setBackgroundColor(0xFF101820);
        setContentView(mFrameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
