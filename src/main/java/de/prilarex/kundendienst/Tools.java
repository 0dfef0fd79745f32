package de.prilarex.kundendienst;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens and sync tasks: the settings table, user rights, XML escaping,
 * notifications, pictures, media rows and GPS rows.
 */
public class Tools {
    /**
     * Set by the caller before ShowNotification.
     */
    Context context;

    /**
     * The value stored under key in the settings table (v1 key, c1 value), or "" when there is none.
     */
    public String getSettings(String key, Context ctx) {
        DbAdapter db = new DbAdapter(ctx);
        db.open();
        Cursor c = db.mDb.rawQuery("Select c1 from settings where v1=? order by _id limit 1", new String[]{key});
        String value = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        db.close();
        return value;
    }

    /**
     * Stores value under key, adding the key when it is not there yet, and returns the stored value.
     */
    public String updateSettings(String key, String value, Context ctx) {
        DbAdapter db = new DbAdapter(ctx);
        db.open();
        ContentValues row = new ContentValues();
        row.put("c1", value);
        if (db.mDb.update("settings", row, "v1=?", new String[]{key}) == 0) {
            row.put("v1", key);
            db.mDb.insert("settings", null, row);
        }
        db.close();
        return value;
    }

    /**
     * The level of right (e.g. "R0209") that users.permissions of the user userCnr in the current
     * client holds as "KEY=VALUE" pairs separated by ';' or ','; 0 when the user or right is missing.
     */
    public int CheckRights(String userCnr, String right) {
        DbAdapter db = new DbAdapter(MainActivity.context);
        db.open();
        Cursor c = db.mDb.rawQuery("Select permissions from users where cnr=? and client=? limit 1",
                new String[]{userCnr, getSettings("clientnr", MainActivity.context)});
        String permissions = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        db.close();
        for (String pair : permissions.split("[;,]")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].trim().equals(right)) {
                try {
                    return Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Escapes text for an XML element. Characters outside printable ASCII become numeric references,
     * so they survive the request body, which keeps only the low byte of each char.
     */
    public String encode2Xml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if ((ch >= 0x20 && ch < 0x7f) || ch == '\n' || ch == '\r' || ch == '\t') {
                        sb.append(ch);
                    } else {
                        int codePoint = text.codePointAt(i);
                        sb.append("&#").append(codePoint).append(';');
                        i += Character.charCount(codePoint) - 1;
                    }
            }
        }
        return sb.toString();
    }

    public void ShowNotification(String channelId, String channelName, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.vb)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        manager.notify((channelId + title + text).hashCode(), builder.build());
    }

    /**
     * Scales the picture down so that its longer side is at most maxImageSize; smaller pictures stay.
     */
    public Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        if (ratio >= 1) {
            return realImage;
        }
        return Bitmap.createScaledBitmap(realImage, Math.round(ratio * realImage.getWidth()),
                Math.round(ratio * realImage.getHeight()), filter);
    }

    /**
     * Registers a file of a service: a media_services row (syncstate 0, so the media sync uploads it)
     * and the media_services_link row that the service's media list shows.
     */
    public void insertMediaService(Context ctx, String uid, String name, String serviceUid, String filename, String filepath, String type, int priority) {
        String client = getSettings("clientnr", ctx);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date());
        DbAdapter db = new DbAdapter(ctx);
        db.open();
        db.mDb.execSQL("Insert into media_services (uid,client,name,type,filename,filepath,e_date,syncstate,priority,lastedit) VALUES (?,?,?,?,?,?,?,0,?,?)",
                new Object[]{uid, client, name, type, filename, filepath, now, priority, now});
        db.mDb.execSQL("Insert into media_services_link (client,serviceuid,fileuid,name) VALUES (?,?,?,?)",
                new Object[]{client, serviceUid, uid, name});
        db.close();
    }

    /**
     * Logs the device's last known position for a service as a gps_data row of category 'Einsätze'
     * under the service's uid (0/0 when no position is known), which SyncGPSWithCloud sends.
     */
    public static void ServiceLocation2DB(Context ctx, String serviceUid, String text) {
        Tools tools = new Tools();
        double lat = 0, lon = 0;
        Location location = null;
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }
        DbAdapter db = new DbAdapter(ctx);
        db.open();
        db.mDb.execSQL("Insert into gps_data (client,uid,category,categoryuid,name1,userid,lat,long,time,syncstate) VALUES (?,?,?,?,?,?,?,?,?,0)",
                new Object[]{tools.getSettings("clientnr", ctx), serviceUid, "Einsätze", serviceUid, text,
                        tools.getSettings("currentUser", ctx), lat, lon,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(new Date())});
        db.close();
    }

    /**
     * Opens the file in a viewer app through the app's FileProvider.
     */
    public static void openFile(Context ctx, File file) {
        Uri uri = FileProvider.getUriForFile(ctx, "de.prilarex.kundendienst.provider", file);
        String name = file.getName();
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime != null ? mime : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "Keine App zum Öffnen gefunden", Toast.LENGTH_SHORT).show();
        }
    }
}
