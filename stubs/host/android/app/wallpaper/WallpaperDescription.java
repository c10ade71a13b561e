/*
 * STAND-IN for the host: Robolectric 4.18.1's wallpaper shadow names this class, which Android 15
 * (the SDK the tests run on) does not have, so WallpaperManager cannot load without it. Nothing
 * here uses it; it only has to exist.
 */
package android.app.wallpaper;

/**
 * Has no members, unlike the platform class.
 */
public final class WallpaperDescription {
}
