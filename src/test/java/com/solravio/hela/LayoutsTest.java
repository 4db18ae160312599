/*
 * Checks every layout against a resource list, layout_ids.txt, in which each line names a layout
 * (or a page inside it, via "/") and the ids the code looks up there, optionally with the class
 * the code casts each to. Each layout is inflated once and cached; every id is found under it and
 * checked against its class, with faults collected rather than thrown so one run reports them all.
 * The set of layouts named must then equal the files in src/main/res/layout, and every activity
 * and service the manifest declares must load as a class.
 */
package com.solravio.hela;

import android.app.Application;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/**
 * Inflates every layout and finds in it each id that the code looks up, of the class that the code
 * casts it to (layout_ids.txt, a line a layout or a page in it: "layout[/page] id[:Class] ...");
 * and loads each activity and service class that the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Prefixes tried in order for a class name from the list: "TextView" resolves to
     * android.widget.TextView, while a fully qualified name only succeeds with the final empty
     * prefix.
     */
    private static final String[] PACKAGES = {"android.widget.", "com.solravio.hela.baseview.", "com.solravio.hela.", ""};

    @Test
    public void layoutsHoldTheViewsTheCodeCastsAndTheManifestsClassesExist() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> faults = new ArrayList<>();
        // A TreeMap, so its sorted keySet can be compared with the TreeSet of layout files at the
        // end.
        Map<String, View> roots = new TreeMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("layout_ids.txt")));
        for (String line; (line = in.readLine()) != null; ) {
            // words[0] is "layout" or "layout/page"; the remaining words are "id" or "id:Class".
            String[] words = line.split(" "), where = words[0].split("/");
            try {
                if (!roots.containsKey(where[0])) {
                    // The key is stored before inflating, so a layout that fails to inflate still
                    // counts as listed. Its later lines then fail on the null root and are
                    // reported one by one.
                    roots.put(where[0], null);
                    // Inflated against a FrameLayout parent without attaching it, so the root's
                    // layout params resolve as they would in the screen.
                    roots.put(where[0], LayoutInflater.from(app).inflate(id(app, "layout", where[0]), new FrameLayout(app), false));
                }
                View root = roots.get(where[0]);
                // A page name narrows every lookup on this line to that subview.
                if (where.length > 1) root = root.findViewById(id(app, "id", where[1]));
                for (int i = 1; i < words.length; i++) {
                    String[] idClass = words[i].split(":");
                    View view = root.findViewById(id(app, "id", idClass[0]));
                    // && binds tighter than ||, so a fault is a missing view, or a view that fails
                    // a class that was given. For example, "Btn_Go:Button" fails when Btn_Go
                    // inflates as an ImageView.
                    if (view == null || idClass.length > 1 && !find(idClass[1]).isInstance(view)) {
                        faults.add(words[0] + " " + words[i] + " is " + view);
                    }
                }
            } catch (Exception e) {
                faults.add(words[0] + ": " + e);
            }
        }
        // Joining into one string makes a failure show every fault at once.
        assertEquals("", String.join("\n", faults));
        Set<String> files = new TreeSet<>();
        // A relative path, resolved from the directory the tests run in. Every layout file must
        // appear in the list and every listed layout must exist.
        for (String name : new File("src/main/res/layout").list()) files.add(name.replace(".xml", ""));
        assertEquals(files, roots.keySet());

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        List<ComponentInfo> parts = new ArrayList<>(Arrays.asList(info.activities));
        parts.addAll(Arrays.asList(info.services));
        // Class.forName throws for a name that does not load, which fails the test.
        for (ComponentInfo part : parts) Class.forName(part.name);
    }

    private static int id(Application app, String type, String name) {
        int id = app.getResources().getIdentifier(name, type, app.getPackageName());
        // getIdentifier returns 0 for an unknown name; the exception is caught by the loop and
        // reported as that line's fault.
        if (id == 0) throw new IllegalArgumentException("no R." + type + "." + name);
        return id;
    }

    private static Class<?> find(String name) throws ClassNotFoundException {
        for (String prefix : PACKAGES) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // A miss under an earlier prefix moves on to the next one; only a miss under the
                // final empty prefix propagates.
                if (prefix.isEmpty()) throw e;
            }
        }
        return null;
    }
}
