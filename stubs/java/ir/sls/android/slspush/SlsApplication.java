package ir.sls.android.slspush;

/**
 * Stand-in for the push SDK's base Application (the SDK itself can't be had here).
 */
public class SlsApplication extends android.app.Application {
}
