/*
 * Routes script calls named "scope.method" to handlers registered per scope, and sends async
 * results back into the JS runtime. call and acall split the name, look up the shared static
 * handler map and pass on the rest; acall also passes a funcID the handler later gives to
 * acallback, which runs a runtime.async.callback script.
 */
package org.cocos2dx.javascript;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生调用逻辑
 * 脚本主动调用类
 */
public final class NativeCalls {
    public interface CallHandler {
        void onResume();
        String handle(String method, String args);
        String handleWithArgs(String method, String id, String args);
    }
    private static Map<String, CallHandler> handlers = new HashMap<String, CallHandler>();

    /**
     * The first handler for a scope wins; later ones are ignored until unregister removes it.
     */
    public static void register(String scope, CallHandler handler) {
        if (!handlers.containsKey(scope))
            handlers.put(scope, handler);
    }

    public static void unregister(String scope) {
        handlers.remove(scope);
    }

    public static String call(String name, String args) {
        // Splits at the first dot: "a.b.c" gives scope "a" and method "b.c"; a name with no dot
        // throws StringIndexOutOfBoundsException.
        int idx = name.indexOf('.');
        String scope = name.substring(0, idx);
        String result = null;
        if (handlers.containsKey(scope))
            result = handlers.get(scope).handle(name.substring(idx +1), args);
        // An unknown scope or a null result both become "", so the script always gets a string.
        return result == null ? "" : result;
    }

    public static String acall(String name, String funcID, String args) {
        int idx = name.indexOf('.');
        String scope = name.substring(0, idx);
        String result = null;
        if (handlers.containsKey(scope))
            result = handlers.get(scope).handleWithArgs(name.substring(idx +1), funcID, args);
        return  result == null ? "" : result;
    }

    public static void resume() {
        for (CallHandler handler:handlers.values())
            handler.onResume();
    }

    public static void acallback(String funcID, String data) {
        acallback(funcID, data, null);
    }

    public static void acallback(String funcID, String data, String error) {
        // escape funcID and error so they stay inside the single-quoted JS string literals
        String id = escapeJsString(funcID);
        // The success path inserts data unquoted, so data must already be valid JS text such as
        // JSON; the error path sends null data.
        if (error != null) {
            String escaped = escapeJsString(error);
            jniRunJsScript(String.format("runtime.async.callback('%s', null, '%s')", id, escaped));
        }
        else
            jniRunJsScript(String.format("runtime.async.callback('%s', %s)", id, data));
    }

    private static String escapeJsString(String value) {
        // Backslashes are doubled first so the ones added for quotes and line breaks are not
        // doubled again; a null value becomes "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Runs a piece of JavaScript in the native script engine.
     * @param script JS代码
     */
    public static native void jniRunJsScript(String script);

    public static native void jniCall(String name, String args);

    public static native void jniFireEvent(int type);

    /**
     * Key events reach script by running fixed expressions, with no result returned.
     */
    public static void notifyBack(){
        jniRunJsScript("ruulaisj.keys.back()");
    }
    public static void notifyMenu(){
        jniRunJsScript("ruulaisj.keys.menu()");
    }
}
