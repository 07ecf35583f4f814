/*
 * Each calls-file entry is dispatched by reflection. The module is found by simple class name and
 * the method by jsMethod. Each parameter is filled either with a Printer, for callback types, or
 * with the next args element converted to the parameter's type. After each call the main looper is
 * drained so posted answers print, and a permission request not seen before is granted and passed
 * back to the module.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.providers.calendar.CalendarProvider;
import com.jallavel.snplugin.googlepay5.GooglePayModule;
import com.quanovex.calendar.CalebdarPlug;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the uni-app host's part, with Robolectric as the Android device: loads both modules into an
 * Activity's page, calls their JS methods as a calls file lists them (-Dcalls=..., a JSON array of
 * {"module", "method", "args"}), prints every callback's answer, lets the person allow each
 * permission asked for, and destroys the page at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    /** A JS callback that prints what it gets. */
    private static class Printer implements UniJSCallback, JSCallback {
        /**
         * The module.method label printed before each answer.
         */
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            System.out.println(name + " -> " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Kept-alive answers print like single ones, so every answer of a callback prints its
            // own line.
            invoke(data);
        }
    }

    @Test
    public void run() throws Exception {
        // Registered before any calendar call so the resolver finds a provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePayModule googlePay = new GooglePayModule();
        googlePay.mUniSDKInstance = new UniSDKInstance(activity);
        CalebdarPlug calendar = new CalebdarPlug();
        calendar.mWXSDKInstance = new WXSDKInstance(activity);
        // The keys are GooglePayModule and CalebdarPlug, and an entry's module must match one
        // exactly. An unknown name gives null, and jsMethod then fails with NullPointerException.
        Map<String, Object> modules = new HashMap<>();
        modules.put(GooglePayModule.class.getSimpleName(), googlePay);
        modules.put(CalebdarPlug.class.getSimpleName(), calendar);

        // With no -Dcalls the calendar example runs; the path is relative to the working
        // directory.
        String calls = new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "examples/calendar.json"))), StandardCharsets.UTF_8);
        // getLastRequestedPermission keeps returning the same request after later calls that ask
        // for nothing. The handled request is therefore remembered and compared by identity, so
        // each request is answered once.
        ShadowActivity.PermissionsRequest answered = null;
        for (Object entry : JSON.parseArray(calls)) {
            JSONObject call = (JSONObject) entry;
            Object module = modules.get(call.getString("module"));
            String name = call.getString("module") + "." + call.getString("method");
            Method method = jsMethod(module, call.getString("method"));
            JSONArray args = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // i walks the parameters and next walks the args, advancing only for non-callback
            // parameters. For (JSONObject, UniJSCallback) with args [{...}], i=0 takes args[0] as
            // a JSONObject and i=1 gets a Printer.
            for (int i = 0, next = 0; i < types.length; i++) {
                boolean callback = types[i] == UniJSCallback.class || types[i] == JSCallback.class;
                values[i] = callback ? new Printer(name) : args.getObject(next++, types[i]);
            }
            // An exception thrown by the JS method arrives wrapped in InvocationTargetException
            // and ends the run.
            method.invoke(module, values);
            // Runs main-looper tasks that are already due; delayed ones, such as a 500ms
            // reconnect, stay queued because the clock is not moved.
            shadowOf(Looper.getMainLooper()).idle();

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println(name + " asked for " + String.join(", ", request.requestedPermissions) + ": allowed");
                // Granted in the shadow first, so any check the module makes on resuming finds the
                // permission.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                ((WXModule) module).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                // Drains again so the resumed call's answers print before the next entry.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Ends the billing connection after the last entry.
        googlePay.destroy();
    }

    /**
     * getMethods includes inherited public methods, and the first annotated method with the name
     * wins. Java leaves their order unspecified, so overloads of one name are not told apart.
     */
    private static Method jsMethod(Object module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name)
                    && (method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class))) {
                return method;
            }
        }
        throw new IllegalArgumentException("No JS method " + name + " on " + module.getClass().getSimpleName());
    }
}
