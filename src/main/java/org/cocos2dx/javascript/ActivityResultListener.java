/*
 * Contract through which AppActivity passes each activity result on to every registered listener.
 */
package org.cocos2dx.javascript;

import android.content.Intent;

/**
 * Hears every activity result that AppActivity receives.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
