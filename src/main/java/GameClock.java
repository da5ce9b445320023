// Time of the current frame, set by App.run.
public final class GameClock
{
	/**
	 * Written once per frame, so every reader in that frame sees the same value.
	 */
	public static long frameTime;
}
