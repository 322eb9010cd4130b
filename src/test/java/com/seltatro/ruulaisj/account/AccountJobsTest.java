/*
 * Robolectric tests that drive account commands as the script does. NativeCalls.call sends plain
 * commands, and NativeCalls.acall sends commands that answer a callback id. Before each test the
 * app is launched with the api up, taken through app.init and app.ready until the start script
 * appears, and then the recorded scripts are cleared. That way only the test's own output is
 * searched. Dialogs are driven by clicking views by id name, and pending activity requests are
 * answered through App.answer.
 */
package com.seltatro.ruulaisj.account;

import static org.cocos2dx.lib.ShadowNativeCalls.scripts;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.seltatro.ruulaisj.R;
import com.seltatro.ruulaisj.dialog.AvatarPickerDialog;
import com.seltatro.ruulaisj.dialog.CommentDialog;
import com.seltatro.ruulaisj.dialog.ProfileEditDialog;

import org.cocos2dx.javascript.NativeCalls;
import org.cocos2dx.lib.ShadowNativeCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.App;
import standin.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Waiting for the start script ensures startup has finished before any test command runs;
     * clearing afterwards keeps startup scripts from matching later searches.
     */
    @Before
    public void launch() {
        App.launch();
        App.api.down = false;
        NativeCalls.call("app.init", "");
        NativeCalls.call("app.ready", "1");
        assertTrue(App.awaitScript("ruulaisj.start", 5000));
        ShadowNativeCalls.clear();
    }

    @After
    public void finish() {
        App.finish();
    }

    /**
     * Waits for the id's callback script and returns its argument text: everything after the first
     * comma and one space, without the closing parenthesis. For example,
     * runtime.async.callback('c1', {'result':'x'}) gives {'result':'x'}, and an error gives a text
     * such as null, 'cancel'. SocialJobsTest reuses this helper.
     */
    public static String answer(String id) {
        assertTrue(App.awaitScript("callback('" + id + "'", 5000));
        for (String s : scripts) {
            if (s.contains("callback('" + id + "'")) {
                return s.substring(s.indexOf(',') + 2, s.length() - 1);
            }
        }
        return null;
    }

    @Test
    public void userReplaceLogsInUnderTheUuidAndReloads() {
        // The given id becomes the local uuid sent in the latest request, and account.userid later
        // reports it as a quoted script string.
        NativeCalls.call("account.user.replace", "u-7");
        assertTrue(App.awaitScript("ruulaisj.account.reload()", 5000));
        assertTrue(App.api.requests.get(App.api.requests.size() - 1).contains("\"local_uuid\":\"u-7\""));
        NativeCalls.acall("account.userid", "1", "");
        assertEquals("'u-7'", answer("1"));
    }

    @Test
    public void profileReachesTheDeviceButBadJsonDoesNot() {
        // The device must register before any profile is sent. The malformed JSON sent first must
        // not reach it, so the profile the device reports is the valid one.
        NativeCalls.call("devices.connect", DeviceHost.endpoint());
        assertTrue(App.await(() -> DeviceHost.got("register") != null, 5000));
        NativeCalls.call("account.profile", "{bad");
        NativeCalls.call("account.profile", "{\"username\":\"bob\"}");
        assertTrue(App.await(() -> DeviceHost.got("profile") != null, 5000));
        assertEquals("{\"username\":\"bob\"}", DeviceHost.got("profile").optString("detail"));
    }

    @Test
    public void infoEditAnswersTheEditedProfileOrCancel() throws Exception {
        // Three rounds. Editing the name and choosing female answers the changed JSON with gender
        // 2. Cancel answers cancel. Cancelling the gallery pick from the avatar chooser answers
        // cancel while the profile dialog stays shown.
        NativeCalls.acall("account.info.edit", "5", "{\"username\":\"a\",\"gender\":\"1\",\"avatar\":\"x\"}");
        App.idle();
        ((EditText) ProfileEditDialog.getInstance().getDialog().findViewById(R.id.profile_username)).setText("b");
        App.click("profile_female", 0);
        App.click("profile_ok", 0);
        assertEquals("{\"username\":\"b\",\"gender\":\"2\",\"avatar\":\"x\"}", answer("5"));
        NativeCalls.acall("account.info.edit", "6", "{}");
        App.idle();
        App.click("profile_cancel", 0);
        assertEquals("null, 'cancel'", answer("6"));
        NativeCalls.acall("account.info.edit", "7", "{}");
        App.idle();
        App.click("profile_avatar", 0);
        assertTrue(AvatarPickerDialog.getInstance().isAdded());
        App.click("listView_select", 0);
        App.answer(Activity.RESULT_CANCELED, null);
        assertEquals("null, 'cancel'", answer("7"));
        assertTrue(ProfileEditDialog.getInstance().isAdded());
    }

    private static Intent image() {
        // Crop result carrying a 300x300 bitmap in its data extra.
        return new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void avatarGalleryAndCameraPathsUploadTheCrop() throws Exception {
        // Gallery path: item 0 answers with a file Uri, then the crop answers with a bitmap.
        // Camera path: item 1 answers a capture with no intent, then the crop. Both must end in an
        // uploaded avatar.
        NativeCalls.acall("account.avatar.edit", "8", "");
        App.idle();
        App.click("listView_select", 0);
        App.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/cat.jpg")));
        App.answer(Activity.RESULT_OK, image());
        String url = new JSONObject(answer("8")).getString("avatar");
        // The stored files are keyed by the last path segment of the answered avatar url.
        assertTrue(App.api.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));
        NativeCalls.acall("account.avatar.edit", "9", "");
        App.idle();
        App.click("listView_select", 1);
        App.answer(Activity.RESULT_OK, null);
        App.answer(Activity.RESULT_OK, image());
        assertTrue(answer("9").contains("\"result\":\"done\""));
    }

    @Test
    public void avatarCancelAtEachStepAndAFailedUploadReachTheScript() throws Exception {
        // Step 0 cancels the picker, step 1 cancels the crop, step 2 returns no bitmap, and step 3
        // uploads while the api is down. Each step needs its own id.
        String[] ids = {"c1", "c2", "c3", "c4"};
        for (int step = 0; step < 4; step++) {
            // The api is down only on the last step, so earlier steps fail through their own
            // cancel rather than through the upload.
            App.api.down = step == 3;
            NativeCalls.acall("account.avatar.edit", ids[step], "");
            App.idle();
            App.click("listView_select", 0);
            if (step == 0) {
                App.answer(Activity.RESULT_CANCELED, null);
                continue;
            }
            App.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/cat.jpg")));
            // step 2: the crop answers OK without a bitmap
            App.answer(step == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, step == 1 ? null : step == 2 ? new Intent() : image());
        }
        // Answers are checked after the loop, so every id must still be findable among all the
        // scripts recorded.
        assertEquals("null, 'cancel'", answer("c1"));
        assertEquals("null, 'cancel'", answer("c2"));
        assertEquals("null, 'cancel'", answer("c3"));
        assertTrue(answer("c4").contains("503"));
    }

    @Test
    public void commentShowsTheGameAndAnswersTheTextOrCancel() throws Exception {
        // The game name from the JSON argument is shown in the dialog. A non-JSON argument still
        // opens it, and cancelling answers the fixed comment-cancel message.
        NativeCalls.acall("account.comment.game", "10", "{\"name\":\"赛车\"}");
        App.idle();
        assertEquals("赛车", ((TextView) CommentDialog.getInstance().getDialog().findViewById(R.id.comment_game)).getText().toString());
        ((EditText) CommentDialog.getInstance().getDialog().findViewById(R.id.comment_text)).setText("好玩");
        App.click("comment_ok", 0);
        assertEquals("{\"comment\":\"好玩\"}", answer("10"));
        NativeCalls.acall("account.comment.game", "11", "g");
        App.idle();
        App.click("comment_cancel", 0);
        assertEquals("null, '取消评论'", answer("11"));
    }
}
