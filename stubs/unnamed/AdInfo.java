/*
 * Stand-in for the ad SDK's AdInfo (one advertised app). A plain stand-in: the real SDK is not
 * rebuilt; the apps come from the bundled asset hotapps.cfg (see ReviewManager).
 */
package unnamed;

/**
 * One hot app: its package, name, store score ("0".."5", e.g. "3.5") and icon URL (may be null).
 */
public class AdInfo {
    private final String packageName;
    private final String name;
    private final String score;
    private final String iconUrl;

    public AdInfo(String packageName, String name, String score, String iconUrl) {
        this.packageName = packageName;
        this.name = name;
        this.score = score;
        this.iconUrl = iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public String getScore() {
        return score;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
