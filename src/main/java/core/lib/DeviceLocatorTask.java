package core.lib;

/**
 * Starts location updates and blocks the background thread until the first update arrives.
 */
public class DeviceLocatorTask extends ActivityTask<Void, DeviceLocator> {

    private final DeviceLocator mDeviceLocator = new DeviceLocator();

    private boolean mLocated = false;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Registered before start() so the first update reaches this handler.
        mDeviceLocator.EvLocationUpdated
                .add(new Event.Handler<DeviceLocator>() {
                    @Override
                    public void handle(DeviceLocator deviceLocation) {
                        synchronized (mDeviceLocator) {

                            // Wake the background thread waiting for a location update. The flag
                            // keeps an update that comes before the wait from being lost.

                            mLocated = true;
                            mDeviceLocator.notify();
                        }
                    }
                });

        mDeviceLocator.start();
    }

    @Override
    protected DeviceLocator doInBackground(Void... params) {
        try {
            showProgress(App.I().getString(R.string.task_device_locator));

            synchronized (mDeviceLocator) {

                // Block until the location update handler calls notify()

                while (!mLocated)
                    mDeviceLocator.wait();
            }
        } catch (InterruptedException e) {
            mLog.W("Waiting on location update was interrupted");
            return null;
        } finally {
            // Updates stop whether the wait ends by notify or by interruption.
            mDeviceLocator.stop();
        }

        // A cancelled task yields null even if a location arrived.
        return isCancelled() ? null : mDeviceLocator;
    }
}
