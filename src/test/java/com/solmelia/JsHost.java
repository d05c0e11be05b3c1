/*
 * Stands in for the host side of React Native in tests. The constructor reads the app's package
 * list through reflection, builds a context that records events and runs UI blocks, and starts an
 * activity that the context is resumed on. module and viewManager find native code by JS name.
 * call converts JS-style arguments, fills any Promise or Callback with a proxy that writes into a
 * Reply, and idles the main looper until that reply arrives. createView registers views by tag,
 * and view, command and prop then act on them, as do UI blocks posted through the context's
 * UIManager.
 */
package com.solmelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part of React Native, which cannot run here: it takes the packages from the app's own
 * ReactNativeHost, finds modules and view managers by their JS names and calls them as JavaScript
 * would, recording what their Promise, Callback or event emitter receives.
 */
public class JsHost {
    public final MainApplication app;
    public final ReactApplicationContext context;
    /**
     * Read through ReactNativeHost's protected getPackages, so exactly the app's own packages are
     * searched.
     */
    public final List<ReactPackage> packages;
    public final HostActivity activity;
    /** Each event as {name, data}. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Modules cached by JS name, so repeated calls reach the same instance and its state. A lookup
     * that finds nothing stores no entry, because computeIfAbsent keeps no null, so the packages
     * are searched again next time.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * The manager each tag was made with, so command and prop reach the same instance that created
     * the view.
     */
    private final Map<Integer, ViewManager> managers = new HashMap<>();
    /**
     * Holds the views made by createView. Its registry is empty because managers are tracked per
     * tag in managers instead.
     */
    private final NativeViewHierarchyManager views = new NativeViewHierarchyManager(new ViewManagerRegistry(new ArrayList<ViewManager>()));

    @SuppressWarnings("unchecked")
    public JsHost() {
        // The cast requires Robolectric's application to be a MainApplication, such as the test
        // subclass.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        context = new HostContext(app);
        try {
            // getPackages is protected, so it is opened by reflection on the declaring class and
            // invoked on the app's real host.
            Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
            getPackages.setAccessible(true);
            packages = (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // setup() takes the activity through creation to resumed and visible, as a foreground app
        // activity would be.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Resuming the context on this activity makes it the current activity, which modules reach
        // through the context, for example to request permissions.
        context.onHostResume(activity);
    }

    public NativeModule module(String name) {
        // A Turbo package answers directly by name. If getModule returns null, the search goes on
        // to the next package.
        return modules.computeIfAbsent(name, n -> {
            for (ReactPackage reactPackage : packages) {
                if (reactPackage instanceof TurboReactPackage) {
                    NativeModule module = ((TurboReactPackage) reactPackage).getModule(n, context);
                    if (module != null) return module;
                    continue;
                }
                // Other packages create all their modules at once, and the first whose getName
                // matches wins. If two packages give the same name, the earlier package in the
                // list wins.
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    if (module.getName().equals(n)) return module;
                }
            }
            return null;
        });
    }

    /**
     * Not cached: each lookup creates fresh managers from every non-Turbo package, so two calls
     * return distinct instances. Turbo packages are skipped.
     */
    public ViewManager viewManager(String name) {
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof TurboReactPackage) continue;
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                if (manager.getName().equals(name)) return manager;
            }
        }
        return null;
    }

    /** Calls a @ReactMethod with JS values; a Promise or Callback parameter is filled in and awaited. */
    public Reply call(String moduleName, String methodName, Object... jsArgs) {
        NativeModule module = module(moduleName);
        // Overloads are not told apart: the first public @ReactMethod with this name, in
        // getMethods order, is used whatever its parameter count.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            Reply reply = new Reply();
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean waits = false;
            // i walks the Java parameters and j walks jsArgs. Promise and Callback parameters use
            // up no JS argument, so for (String, Promise) the single jsArgs value fills position
            // 0. Fewer jsArgs than other parameters throws ArrayIndexOutOfBoundsException.
            for (int i = 0, j = 0; i < types.length; i++) {
                if (types[i] == Promise.class || types[i] == Callback.class) {
                    // Any call on the proxy goes to reply.add, which keeps only the first.
                    // Callback.invoke takes its varargs as one array, and that array is unpacked
                    // so args hold the callback's values. resolve and reject keep their own
                    // argument list.
                    args[i] = Proxy.newProxyInstance(types[i].getClassLoader(), new Class<?>[]{types[i]},
                            (proxy, m, a) -> reply.add(m.getName(), m.getName().equals("invoke") ? (Object[]) a[0] : a));
                    // Only when such a parameter exists is the reply awaited. A method without one
                    // returns at once with kind still null.
                    waits = true;
                } else {
                    args[i] = convert(jsArgs[j++], types[i]);
                }
            }
            try {
                method.invoke(module, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the test sees the method's own exception as
                // the cause.
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Waits up to 30 seconds for resolve, reject or invoke, which may come from a
            // background thread. On timeout, kind stays null.
            if (waits) await(() -> reply.kind != null);
            // One more idle runs main-looper work the method posted, even when it answered
            // synchronously.
            idle();
            return reply;
        }
        // Also reached when the name exists only without @ReactMethod.
        throw new IllegalArgumentException(moduleName + "." + methodName + " is no @ReactMethod");
    }

    /** Makes a view with the named manager under the given tag, sized as a layout pass would. */
    public void createView(int tag, String managerName, int width, int height) {
        ViewManager manager = viewManager(managerName);
        // The three nulls are the initial props, state and responder handler, so no props are
        // applied while the view is created.
        View view = manager.createView(tag, new ThemedReactContext(context, activity), null, null, null);
        // No layout pass runs here, so the view gets its bounds directly: from (0,0) to width by
        // height.
        view.layout(0, 0, width, height);
        // Registered as a root so resolveView finds it by tag without any parent.
        views.addRootView(tag, view);
        managers.put(tag, manager);
    }

    public View view(int tag) {
        return views.resolveView(tag);
    }

    @SuppressWarnings("unchecked")
    public void command(int tag, String name, Object... args) {
        ViewManager manager = managers.get(tag);
        // The name is mapped to its numeric id through getCommandsMap. The args go through js, so
        // numbers arrive as doubles.
        manager.receiveCommand(view(tag), (Integer) manager.getCommandsMap().get(name), (ReadableArray) js(new JSONArray(List.of(args))));
    }

    @SuppressWarnings("unchecked")
    public void prop(int tag, String name, Object value) {
        // Sets one prop per call. The value is passed as given, without js conversion, so a nested
        // map must already be a bridge map.
        managers.get(tag).updateProperties(view(tag), new ReactStylesDiffMap(JavaOnlyMap.of(name, value)));
    }

    /** Idles the main looper until the condition holds, for at most 30 seconds. */
    public void await(BooleanSupplier condition) {
        // A 30000 ms budget. The condition is checked before each idle, so one that already holds
        // returns without idling.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            try {
                // Sleeping lets background threads make progress between idles. The 5 ms step
                // bounds how late a met condition is noticed.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and returns even though the condition may not hold.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void idle() {
        // Runs every task on the main looper that is due now. Robolectric's main looper runs
        // nothing on its own in between.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object convert(Object value, Class<?> type) {
        // JSON null and Java null both become null. For a primitive parameter, reflection then
        // refuses the call.
        if (value == null || value == JSONObject.NULL) return null;
        // A JS number may be any Number, such as Integer 400 or Double 1.5, and is narrowed to the
        // parameter type, so 1.5 for an int becomes 1.
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == ReadableMap.class || type == ReadableArray.class) return js(value);
        // Other types, such as String or Boolean, pass through unchanged.
        return value;
    }

    /** JSON values, maps and lists become the bridge's Java-only maps and arrays. */
    @SuppressWarnings("unchecked")
    public static Object js(Object value) {
        // Maps and lists are first turned into JSON so that one recursive path handles every
        // container.
        if (value instanceof Map) value = new JSONObject((Map<String, Object>) value);
        if (value instanceof List) value = new JSONArray((List<Object>) value);
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JavaOnlyMap map = new JavaOnlyMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is converted recursively, and JSON null comes back as Java null.
                Object item = js(object.opt(key));
                if (item == null) map.putNull(key);
                else if (item instanceof ReadableMap) map.putMap(key, (ReadableMap) item);
                else if (item instanceof ReadableArray) map.putArray(key, (ReadableArray) item);
                else if (item instanceof Boolean) map.putBoolean(key, (Boolean) item);
                else if (item instanceof Number) map.putDouble(key, ((Number) item).doubleValue());
                else map.putString(key, item.toString());
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JavaOnlyArray list = new JavaOnlyArray();
            for (int i = 0; i < array.length(); i++) {
                Object item = js(array.opt(i));
                if (item == null) list.pushNull();
                else if (item instanceof ReadableMap) list.pushMap((ReadableMap) item);
                else if (item instanceof ReadableArray) list.pushArray((ReadableArray) item);
                else if (item instanceof Boolean) list.pushBoolean((Boolean) item);
                else if (item instanceof Number) list.pushDouble(((Number) item).doubleValue());
                else list.pushString(item.toString());
            }
            return list;
        }
        // Scalars pass through, and a JSON null at the top level becomes null.
        return value == JSONObject.NULL ? null : value;
    }

    /** What a Promise or Callback received first: the method ("resolve", "reject", "invoke") and its arguments. */
    public static class Reply {
        /**
         * kind is written last in add, after args, and both are volatile, so a thread that sees
         * kind non-null also sees args.
         */
        public volatile String kind;
        public volatile Object[] args;

        /**
         * Synchronized so that only the first of several answers, even from different threads, is
         * kept; later ones are ignored. The null return serves as the proxy's result for void
         * methods.
         */
        synchronized Object add(String method, Object[] values) {
            if (kind == null) {
                // A proxy call with no arguments arrives with null arguments and is stored as an
                // empty array.
                args = values == null ? new Object[0] : values;
                kind = method;
            }
            return null;
        }

        public Object value() {
            // The resolved value, the rejection's first argument or the callback's first value,
            // and null when there was none. Call it only after a reply arrived, since args is null
            // until then.
            return args.length > 0 ? args[0] : null;
        }

        /** The error code of a rejection. */
        public String code() {
            // For reject(code, ...) the first argument is the code. For reject(Throwable) this
            // gives the throwable's string form.
            return "reject".equals(kind) ? String.valueOf(args[0]) : null;
        }

        @Override
        public String toString() {
            // For example resolve[true].
            return kind + java.util.Arrays.deepToString(args);
        }
    }

    /** Stands for React Native's activity, which is a PermissionAwareActivity. */
    public static class HostActivity extends Activity implements PermissionAwareActivity {
        /**
         * Only the latest listener is held, so a new request replaces the earlier one.
         */
        private PermissionListener permissionListener;

        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            permissionListener = listener;
            // Goes through Activity's own request so that Robolectric records it as the last
            // requested permission.
            requestPermissions(permissions, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The listener is dropped once it reports the result as handled. Otherwise it stays
            // for later results.
            if (permissionListener != null && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                permissionListener = null;
            }
        }
    }

    /** A context whose JS event emitter records events and whose UIManager runs UI blocks against the views made here. */
    private class HostContext extends ReactApplicationContext {
        /**
         * Returned for UIManagerModule lookups, so modules' UI blocks reach the views made here.
         */
        private final UIManagerModule uiManager;

        HostContext(android.content.Context base) {
            super(base);
            uiManager = new UIManagerModule(this, new ArrayList<ViewManager>(), 0) {
                @Override
                public void addUIBlock(UIBlock block) {
                    // Blocks run on the main looper, which tests drive with idle, against the
                    // views map, so they resolve the tags given to createView.
                    new Handler(Looper.getMainLooper()).post(() -> block.execute(views));
                }
            };
            // no frame loop runs here: the UIManager need not follow the activity's life
            removeLifecycleEventListener(uiManager);
            // The event dispatcher is detached from the activity's life in the same way.
            removeLifecycleEventListener((LifecycleEventListener) uiManager.getEventDispatcher());
        }

        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
            // Each call builds a new proxy. Every interface method call on it, for example an emit
            // with a name and data, is recorded as its raw argument array.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
                // Object methods such as toString are not recorded as events.
                if (m.getDeclaringClass() != Object.class) events.add(a);
                return null;
            }));
        }

        @Override
        public <T extends NativeModule> T getNativeModule(Class<T> type) {
            // No other native module exists here, so modules asking for one get null.
            return type == UIManagerModule.class ? type.cast(uiManager) : null;
        }
    }
}
