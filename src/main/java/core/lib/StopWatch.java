package core.lib;

/**
 * Times from its creation, or from the last start().
 */
public class StopWatch
{
	private long mStartTime;

	public StopWatch()
	{
		start();
	}

	public void start()
	{
		mStartTime = System.currentTimeMillis();
	}

	/**
	 * Milliseconds since creation or the last start().
	 */
	public long getElapsedTime()
	{
		return System.currentTimeMillis() - mStartTime;
	}
}
