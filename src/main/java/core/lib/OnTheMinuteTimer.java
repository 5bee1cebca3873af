package core.lib;

/**
 * Ticks when started, then at the start of each minute of the wall clock.
 */
public abstract class OnTheMinuteTimer extends Timer
{
	private static final long MINUTE = 60 * 1000;

	public OnTheMinuteTimer()
	{
		super(MINUTE);
	}

	@Override
	protected long getDelay()
	{
		long delay = MINUTE - System.currentTimeMillis() % MINUTE;
		// A tick that ran a little early, just before the boundary, stands for that boundary.
		return delay < 100 ? delay + MINUTE : delay;
	}
}
