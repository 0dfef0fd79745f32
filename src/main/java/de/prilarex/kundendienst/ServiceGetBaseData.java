package de.prilarex.kundendienst;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Fetches the base data in the background the way the cloud icon on the login screen does
 * (GetCloudDataAll), without messages, and stops itself when done.
 */
public class ServiceGetBaseData extends Service {
    Tools tools = new Tools();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainActivity.isServiceUpdateRunning = true;
        tools.updateSettings("ServicesUpdateRunning", "1", this);
        GetCloudDataAll task = new GetCloudDataAll() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                MainActivity.isServiceUpdateRunning = false;
                tools.updateSettings("ServicesUpdateRunning", "0", ServiceGetBaseData.this);
                stopSelf(startId);
            }
        };
        task.context = this;
        task.license = tools.getSettings("license", this);
        task.licensePw = tools.getSettings("licensePw", this);
        task.execute("get");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
