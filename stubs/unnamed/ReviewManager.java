/*
 * Stand-in for the ad SDK's ReviewManager (hot apps and the review prompt). A plain stand-in: the
 * real SDK is not rebuilt; the hot apps come from the bundled asset hotapps.cfg, and no review
 * prompt is ever shown.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Holds the hot apps. Each hotapps.cfg line is "packageName,name,score,icon", with the icon file
 * under the asset folder hotapps/. Loads run on their own thread and end with a ResultEvent of
 * type 1 on EventBus.
 */
public class ReviewManager {
    private static final String CONFIG = "hotapps.cfg";
    private static final String ICON_PREFIX = "file:///android_asset/hotapps/";
    private static ReviewManager instance;

    private volatile List<AdInfo> apps = Collections.emptyList();
    /**
     * The config lines behind apps, to tell whether a reload brought anything new.
     */
    private List<String> loadedLines = Collections.emptyList();

    public static synchronized ReviewManager getInstance() {
        if (instance == null) {
            instance = new ReviewManager();
        }
        return instance;
    }

    /**
     * The apps of the last load; empty before the first load finishes.
     */
    public List<AdInfo> getApps() {
        return apps;
    }

    /**
     * Loads the hot apps and posts ResultEvent(1) when done.
     */
    public void loadApps(Context context) {
        load(context, true);
    }

    /**
     * Reloads the hot apps and posts ResultEvent(1) only when they changed. Callers refresh again
     * on that event, so an unchanged reload must stay quiet.
     */
    public void refresh(Context context) {
        load(context, false);
    }

    /**
     * The stand-in has no review to apply.
     */
    public void apply(Activity activity, boolean force) {
    }

    /**
     * The stand-in has no review UI, so nothing is shown.
     */
    public boolean showIfNeeded(Activity activity) {
        return false;
    }

    /**
     * The stand-in keeps no pending review.
     */
    public void setPending(Context context, boolean pending) {
    }

    private void load(Context context, final boolean alwaysPost) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> lines = readLines(appContext);
                boolean changed;
                synchronized (ReviewManager.this) {
                    changed = !lines.equals(loadedLines);
                    if (changed) {
                        loadedLines = lines;
                        apps = parse(lines);
                    }
                }
                if (changed || alwaysPost) {
                    EventBus.getDefault().post(new ResultEvent(1));
                }
            }
        }, "ReviewManager").start();
    }

    /**
     * The non-blank lines of the config; a missing config gives none.
     */
    private static List<String> readLines(Context context) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                context.getAssets().open(CONFIG)))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Lines with fewer than four fields are skipped. An empty icon field leaves the icon URL null.
     */
    private static List<AdInfo> parse(List<String> lines) {
        List<AdInfo> result = new ArrayList<>();
        for (String line : lines) {
            String[] tokens = line.split(",", 4);
            if (tokens.length == 4) {
                String icon = tokens[3].trim();
                result.add(new AdInfo(tokens[0].trim(), tokens[1].trim(), tokens[2].trim(),
                        icon.isEmpty() ? null : ICON_PREFIX + icon));
            }
        }
        return Collections.unmodifiableList(result);
    }
}
