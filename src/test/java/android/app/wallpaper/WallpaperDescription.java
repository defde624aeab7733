package android.app.wallpaper;

/**
 * Host fix for the tests: Robolectric 4.18.1's ShadowWallpaperManager names this class, which
 * SDK 35's android-all does not have; without it WallpaperManager cannot load under Robolectric.
 */
public final class WallpaperDescription {
}
