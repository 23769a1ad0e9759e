/*
 * Reads the app's bundled asset configuration files into model objects: wallpapers from wp.cfg,
 * ringtones from ringtone.cfg, recommendations from recommend.cfg and a share message from
 * share.cfg. Each loader opens its file, parses it line by line and, on any read or parse error,
 * prints the stack trace and returns what it collected so far, so callers get a partial or empty
 * result rather than an exception. Wallpaper entries get a preview URL suffixed for the screen
 * width and prefer bundled full images over downloads. hasRingtoneConfig lets callers test for
 * ringtone.cfg before loading it.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.talrevel.superpage.model.Recommend;
import com.talrevel.superpage.model.Ringtone;
import com.talrevel.superpage.model.Wallpaper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AssetConfigLoader {

    public static String selectImageUrl(String url, int width) {
        // Picks the smallest of three sizes that covers the width: 600 gives _720x.webp, 1200
        // gives _1080x.webp, and zero or negative widths give _480x.webp.
        if (width <= 480) {
            url += "_480x.webp";
        } else if (width <= 720) {
            url += "_720x.webp";
        } else {
            url += "_1080x.webp";
        }
        return url;
    }

    /**
     * Each wp.cfg line needs three comma-separated fields: an image id and two URLs. The URL comes
     * from the second field, or from the third in China (see isNotChineseLocale). The last field
     * may itself contain commas, and lines with fewer fields are skipped.
     */
    public static ArrayList loadWallpapers(Context context) {
        ArrayList<Wallpaper> wallpapers = new ArrayList<>();
        Resources res = context.getResources();
        // The locale check runs once per load, so every line in one call uses the same URL column.
        boolean notChina = isNotChineseLocale(res);
        // widthPixels follows the current orientation, so the same device can get a different
        // preview size in landscape.
        int width = res.getDisplayMetrics().widthPixels;

        AssetManager am = context.getAssets();
        List<String> bundledFiles = null;
        try {
            // Lists the full-size images bundled under wp. If the listing fails or is empty, this
            // stays null and every item falls back to downloadUrl.
            String[] list = am.list("wp");
            if (list != null && list.length > 0) {
                bundledFiles = Arrays.asList(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedReader br = null;
        try {
            // A missing wp.cfg throws into the catch below, and the method returns the empty list.
            InputStream is = am.open("wp.cfg", AssetManager.ACCESS_STREAMING);
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                // Trimming first means lines of only whitespace are skipped as empty.
                line = line.trim();
                if (!TextUtils.isEmpty(line)) {
                    String[] tokens = line.split(",", 3);
                    if (tokens.length == 3) {
                        String id = tokens[0].trim();
                        String url = tokens[1].trim();
                        if (!notChina) {
                            url = tokens[2].trim();
                        }
                        Wallpaper item = new Wallpaper();
                        // The width suffix is appended even when the full image is bundled, so
                        // previewUrl is always set.
                        item.previewUrl = selectImageUrl(url, width);
                        item.thumbnailUrl = "file:///android_asset/wp/s" + id;
                        // Exactly one of srcPath and downloadUrl is set, depending on whether an
                        // asset named after the id exists.
                        if (bundledFiles != null && bundledFiles.contains(id)) {
                            item.srcPath = "file:///android_asset/wp/" + id;
                        } else {
                            item.downloadUrl = url;
                        }
                        wallpapers.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // br stays null when opening the file failed, and then there is nothing to close.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return wallpapers;
    }

    private static boolean isNotChineseLocale(Resources res) {
        Locale current = res.getConfiguration().locale;
        // Only the country code is compared, case-insensitively, with that of Locale.CHINA;
        // language is ignored, so en_CN counts as China and zh_SG does not.
        String country = current.getCountry().toLowerCase(Locale.ENGLISH);
        Log.d("log", "current locale: " + current.getLanguage() + "_" + country);
        return !Locale.CHINA.getCountry().equalsIgnoreCase(country);
    }

    public static boolean hasRingtoneConfig(Context context) {
        boolean has = false;

        AssetManager am = context.getAssets();
        try {
            // The stream is opened only to test for the file and is closed at once; any exception,
            // not just a missing file, makes the result false.
            am.open("ringtone.cfg", AssetManager.ACCESS_STREAMING).close();
            has = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return has;
    }

    public static ArrayList loadRingtones(Context context) {
        AssetManager am = context.getAssets();
        ArrayList<Ringtone> ringtones = new ArrayList<>();
        BufferedReader br = null;
        try {
            InputStream is = am.open("ringtone.cfg", AssetManager.ACCESS_STREAMING);
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                // These lines are not trimmed before splitting, but the fields are trimmed below,
                // so surrounding spaces do not reach the names.
                if (!TextUtils.isEmpty(line)) {
                    // Limit 2 keeps further commas in the display name: a.mp3,Rain, soft gives
                    // fileName a.mp3 and name Rain, soft.
                    String[] tokens = line.split(",", 2);
                    if (tokens.length == 2) {
                        Ringtone item = new Ringtone();
                        item.state = 0;
                        item.fileName = tokens[0].trim();
                        item.name = tokens[1].trim();
                        long size = DownloadManager.getFileSize(context, item.fileName);
                        // Bytes are shown in kilobytes with two decimals, so 2048 becomes 2.00k;
                        // the default locale formats the number, so the decimal separator may be a
                        // comma.
                        item.fileSize = String.format("%.2fk", size / 1024f);
                        ringtones.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ringtones;
    }

    /**
     * Each recommend.cfg line is "iconName,title,link", and the link may contain commas. iconUrl
     * is set only when an icon with that name is bundled under recommend.
     */
    public static ArrayList loadRecommends(Context context) {
        AssetManager am = context.getAssets();
        List<String> bundledFiles = null;
        try {
            // As with wp, a failed or empty listing leaves bundledFiles null, so no item gets an
            // iconUrl.
            String[] list = am.list("recommend");
            if (list != null && list.length > 0) {
                bundledFiles = Arrays.asList(list);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<Recommend> recommends = new ArrayList<>();
        BufferedReader br = null;
        try {
            InputStream is = am.open("recommend.cfg", AssetManager.ACCESS_STREAMING);
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                if (!TextUtils.isEmpty(line)) {
                    String[] tokens = line.split(",", 3);
                    if (tokens.length == 3) {
                        String iconName = tokens[0].trim();
                        Recommend item = new Recommend();
                        item.title = tokens[1].trim();
                        item.url = tokens[2].trim();
                        // The match is on the exact file name, so the name in the config must
                        // include any extension the asset has.
                        if (bundledFiles != null && bundledFiles.contains(iconName)) {
                            item.iconUrl = "file:///android_asset/recommend/" + iconName;
                        }
                        recommends.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return recommends;
    }

    public static String loadShareText(Context context) {
        AssetManager am = context.getAssets();
        String shareMessage = null;
        BufferedReader br = null;
        try {
            InputStream is = am.open("share.cfg", AssetManager.ACCESS_STREAMING);
            br = new BufferedReader(new InputStreamReader(is));
            // Only the first line is read; an empty file or a blank first line leaves the result
            // null.
            String line = br.readLine();
            if (line != null) {
                line = line.trim();
                if (!TextUtils.isEmpty(line)) {
                    shareMessage = line;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return shareMessage;
    }

}
