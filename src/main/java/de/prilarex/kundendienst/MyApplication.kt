/*
 * Sets up process-wide behaviour when the app starts. attachBaseContext runs before onCreate and
 * sets up ACRA crash reporting: it builds the mail, notification and limiter plugin configurations
 * and puts the stored license value in the mail body. onCreate then registers a logging broadcast
 * receiver for several system actions. It also starts an endless loop on a single worker thread
 * that calls Sync.getPushMessages every 60 seconds. The nested receiver only writes log lines
 * tagged with the companion's TAG.
 */
package de.prilarex.kundendienst

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.acra.ACRA
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.LimiterConfigurationBuilder
import org.acra.config.MailSenderConfigurationBuilder
import org.acra.config.NotificationConfigurationBuilder
import org.acra.data.StringFormat

class MyApplication:Application()
{
    /**
     * The polling loop started in onCreate holds this single worker thread, so other tasks sent
     * here wait as long as the loop runs.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool (1)
    val executorAutoSync: ExecutorService = Executors.newFixedThreadPool (2)
    /**
     * Runs after attachBaseContext, so crash reporting is already active when the receivers and
     * the polling loop start.
     */
    override fun onCreate()
    {
        super.onCreate()
        Log.d(TAG, "The app just started.")
        // Each action gets its own MyBroadcastReceiver instance, so each registration receives
        // only that one action.
        var intentFilter = IntentFilter (Intent.ACTION_SCREEN_ON)
        registerReceiver(MyBroadcastReceiver (), intentFilter)
        intentFilter = IntentFilter (Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(MyBroadcastReceiver (), intentFilter)
        intentFilter = IntentFilter (Intent.ACTION_TIME_CHANGED)
        registerReceiver(MyBroadcastReceiver (), intentFilter)
        intentFilter = IntentFilter (Intent.ACTION_TIME_TICK)
        registerReceiver(MyBroadcastReceiver (), intentFilter)
        intentFilter = IntentFilter (Intent.ACTION_BOOT_COMPLETED)
        registerReceiver(MyBroadcastReceiver (), intentFilter)
        // The loop captures this one Sync instance and reuses it for every poll.
        val sync = Sync ()
        // poll push messages once a minute for the lifetime of the process
        executor.execute(Runnable {
            // The loop has no exit condition. Only an exception from getPushMessages or sleep
            // would end it, and polling would then stop.
            while (true)
            {
                sync.getPushMessages(applicationContext)
                Log.d(TAG, "I will log this line every 60 seconds forever")
                // 60 * 1000 = 60000 ms, counted from the end of each poll, so the start times
                // drift by however long getPushMessages takes.
                Thread.sleep(60 * 1000.toLong())
            }
        })

    }

    /**
     * Sets up crash reporting before onCreate runs, and reads the license setting through the
     * passed base context.
     */
    override fun attachBaseContext(base: Context)
    {
        super.attachBaseContext(base)
        val t = Tools ()
        // The license value goes into the report mail body, so each report shows which license
        // sent it.
        val license = t.getSettings("license", base)

        val mailSender = MailSenderConfigurationBuilder ()
        // Reports are sent by mail, with the report attached as a file named Crash.txt.
        mailSender.    withMailTo("crashreports@mailhost.example")
                .withReportAsFile(true)
                .withReportFileName("Crash.txt")
                .withSubject("Bugreport: MLKD")
                .withBody ("Lizenz: $license\nErläuterungen des Anwenders:\n")

        val notification = NotificationConfigurationBuilder ()
        notification.withChannelName("Fehler")
        notification.withText("Die App wurde unerwartet beendet.\nMöchten Sie den Fehler an die Entwickler senden?")
        notification.withTitle("Nordwerk Arbeitseinsätze")
        notification.withSendButtonText("Senden")
        notification.withDiscardButtonText("Verwerfen")
        notification.withResIcon(R.drawable.vb)
        // With send-on-click turned off, the user chooses between the separate send and discard
        // buttons.
        notification.withSendOnClick(false)

        val limiter = LimiterConfigurationBuilder ()
        // Stored report limits are reset when the app is updated.
        limiter.withResetLimitsOnAppUpdate(true)

        val core = CoreConfigurationBuilder ()
        // BuildConfig supplies the build fields for the reports, which are written as key-value
        // text.
        core.    withBuildConfigClass(BuildConfig::class.java)
                .withReportFormat(StringFormat.KEY_VALUE_LIST)
                .withPluginConfigurations(notification.build (), mailSender.build (), limiter.build ())

        // Installs the crash handler for this process, using only the three plugin configurations
        // built above.
        ACRA.init(this, core)
    }

    class MyBroadcastReceiver: BroadcastReceiver ()
    {
        /**
         * Compares the action with each constant and logs a line for each match. A null intent or
         * an unknown action logs nothing.
         */
        override fun onReceive(context: Context?, intent: Intent?)
        {
            if (Intent.ACTION_BOOT_COMPLETED == intent?.action)
            {
                Log.d(TAG, "The phone just booted.")
            }
            if (Intent.ACTION_SCREEN_ON == intent?.action)
            {
                Log.d(TAG, "ACTION_SCREEN_ON.")
            }
            if (Intent.ACTION_BATTERY_CHANGED == intent?.action)
            {
                Log.d(TAG, "ACTION_BATTERY_CHANGED.")
            }
            if (Intent.ACTION_TIME_CHANGED == intent?.action)
            {
                Log.d(TAG, "ACTION_TIME_CHANGED.")
            }
            if (Intent.ACTION_TIME_TICK == intent?.action)
            {
                Log.d(TAG, "ACTION_TIME_TICK.")
            }
            if (Intent.ACTION_BOOT_COMPLETED == intent?.action)
            {
                Log.d(TAG, "ACTION_BOOT_COMPLETED.")
            }
            if (Intent.ACTION_MY_PACKAGE_SUSPENDED == intent?.action)
            {
                Log.d(TAG, "ACTION_MY_PACKAGE_SUSPENDED.")
            }
        }
    }

    companion object
    {
        // Log tag used by both the application and the nested receiver.
        val TAG = "NW Arbeitseinsätze"
    }

}
