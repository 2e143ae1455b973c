package ir.sls.android.slspush;

/**
 * Stand-in for the push SDK's init callback (the SDK itself can't be had here).
 */
public interface IFinishedInit {
	void finishedInit(int initResult);
}
