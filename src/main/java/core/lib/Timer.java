package core.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onTick on the main thread: once as soon as it is started, then after each delay, until
 * stopped. Starting a running timer restarts it.
 */
public abstract class Timer
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final long mPeriod;

	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			// Scheduled before onTick, so a stop() from inside onTick holds.
			mHandler.postDelayed(this, getDelay());
			onTick();
		}
	};

	protected Timer(long periodMillis)
	{
		mPeriod = periodMillis;
	}

	public abstract void onTick();

	public void start()
	{
		mHandler.removeCallbacks(mTick);
		mHandler.post(mTick);
	}

	public void stop()
	{
		mHandler.removeCallbacks(mTick);
	}

	/**
	 * Milliseconds from now to the next tick.
	 */
	protected long getDelay()
	{
		return mPeriod;
	}
}
