package android.app.wallpaper;

/**
 * Test-only placeholder for the SDK 36 class of this name, which android-all 15 lacks. Robolectric
 * 4.18.1's ShadowWallpaperManager names it in method signatures, so without it WallpaperManager
 * cannot even be loaded on SDK 35 (NoClassDefFoundError). Nothing on SDK 35 uses it.
 */
public final class WallpaperDescription {
}
