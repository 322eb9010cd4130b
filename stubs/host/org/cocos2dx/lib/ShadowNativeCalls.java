// Stand-in for the native side of NativeCalls (the Cocos2d-x engine and its script runtime are not
// here): a Robolectric shadow that records every script and call the app sends to the engine, for
// tests to read, and prints it.
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.javascript.NativeCalls;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeCalls.class)
public class ShadowNativeCalls {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void clear() {
        scripts.clear();
        calls.clear();
    }

    @Implementation
    protected static void jniRunJsScript(String code) {
        scripts.add(code);
        System.out.println("js: " + code);
    }

    @Implementation
    protected static void jniCall(String name, String arg) {
        calls.add(name + " " + arg);
        System.out.println("jni: " + name + " " + arg);
    }

    @Implementation
    protected static void jniFireEvent(int type) {
        calls.add("event " + type);
        System.out.println("jni: event " + type);
    }
}
