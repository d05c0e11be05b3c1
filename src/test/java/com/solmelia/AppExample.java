/*
 * Drives the app by hand from a script. runCalls reads the file named by the calls system
 * property, skips blank and # lines, echoes each line and hands it to run. run matches the line
 * against the four patterns and forwards it to one JsHost. The result or error is printed under
 * the line, followed by any events the host collected since the previous line, so each event
 * appears once, next to the call that caused it.
 */
package com.solmelia;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start for a person: starts the app through MainApplication and runs a file of
 * JavaScript-style calls (-Dcalls=FILE), printing each result, callback, event or error.
 * Lines: Module.method(json, ...) | view TAG = Manager(width, height) | view TAG.prop = json |
 * view TAG.command(json, ...) | # comment.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * The number in each view pattern is the tag used to reach that view again; arguments are a
     * JSON list written without its brackets.
     */
    private static final Pattern CREATE = Pattern.compile("view (\\d+) = (\\w+)\\((.*)\\)");
    private static final Pattern PROP = Pattern.compile("view (\\d+)\\.(\\w+) = (.+)");
    private static final Pattern COMMAND = Pattern.compile("view (\\d+)\\.(\\w+)\\((.*)\\)");
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");

    @Test
    public void runCalls() throws Exception {
        JsHost host = new JsHost();
        // Index of the first event not yet printed; events keep accumulating in the host across
        // lines.
        int shownEvents = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                System.out.println("  " + run(host, line));
            } catch (Exception e) {
                // Prints the cause when there is one, so a wrapped failure shows the underlying
                // exception rather than its wrapper.
                System.out.println("  error: " + (e.getCause() != null ? e.getCause() : e));
            }
            while (shownEvents < host.events.size()) {
                System.out.println("  event " + show(host.events.get(shownEvents++)));
            }
        }
    }

    private static String run(JsHost host, String line) throws Exception {
        Matcher m;
        if ((m = CREATE.matcher(line)).matches()) {
            Object[] size = args(m.group(3));
            // Width and height must be JSON integers: 60.5 parses as a Double, the cast fails and
            // the line prints an error.
            host.createView(Integer.parseInt(m.group(1)), m.group(2), (Integer) size[0], (Integer) size[1]);
            return "view " + m.group(1) + " created";
        }
        if ((m = PROP.matcher(line)).matches()) {
            host.prop(Integer.parseInt(m.group(1)), m.group(2), JsHost.js(args(m.group(3))[0]));
            return "prop set";
        }
        if ((m = COMMAND.matcher(line)).matches()) {
            host.command(Integer.parseInt(m.group(1)), m.group(2), args(m.group(3)));
            return "command sent";
        }
        if ((m = CALL.matcher(line)).matches()) {
            JsHost.Reply reply = host.call(m.group(1), m.group(2), args(m.group(3)));
            // A reply with no kind means nothing answered; otherwise its kind is printed with the
            // arguments it carried.
            return reply.kind == null ? "done" : reply.kind + " " + show(reply.args);
        }
        throw new IllegalArgumentException("not a call: " + line);
    }

    private static Object[] args(String json) throws Exception {
        // Wrapping in brackets turns text such as 1, 2 into a two-item JSON array, and empty text
        // into an empty one.
        JSONArray array = new JSONArray("[" + json + "]");
        Object[] args = new Object[array.length()];
        for (int i = 0; i < args.length; i++) args[i] = array.opt(i);
        return args;
    }

    /** Bridge values as plain Java ones, long strings cut short. */
    private static Object show(Object value) {
        if (value instanceof ReadableMap) value = ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) value = ((ReadableArray) value).toArrayList();
        if (value instanceof Object[]) value = Arrays.asList((Object[]) value);
        // A TreeMap prints keys in sorted order, so the output is stable across runs; the keys
        // must be comparable with each other.
        if (value instanceof java.util.Map) {
            java.util.Map<Object, Object> shown = new java.util.TreeMap<>();
            ((java.util.Map<?, ?>) value).forEach((k, v) -> shown.put(k, show(v)));
            return shown;
        }
        if (value instanceof List) {
            List<Object> shown = new ArrayList<>();
            for (Object item : (List<?>) value) shown.add(show(item));
            return shown;
        }
        if (value instanceof String && ((String) value).length() > 60) {
            // A 100-character data URL prints as its first 40 characters followed by ... (100
            // chars).
            return ((String) value).substring(0, 40) + "... (" + ((String) value).length() + " chars)";
        }
        return value;
    }
}
