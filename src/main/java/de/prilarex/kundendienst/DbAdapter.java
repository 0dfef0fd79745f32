/*
 * Opens the SQLite database "VBDB" and keeps its schema at version 30. The constructor only stores
 * a Context. open() builds the nested DatabaseHelper and exposes the writable handle as mDb.
 * sqlquery() runs raw SQL text against mDb, and close() releases the helper. The helper either
 * creates every table, seed row and unique index in onCreate for a new file, or walks onUpgrade
 * one step at a time from the stored version up to 30, so the DATABASE_CREATE_* strings and the
 * upgrade steps must end in the same schema.
 */
package de.prilarex.kundendienst;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.UUID;

/*
            6        company_info.logo
            8        hourly_rates
            9        services.statuslastchange
            10       customers.notes
            11       locations contry building floor room info1
            12       locationslinks
            13       services.creator
            16       equipment
            18       services.syncstate
            19       services.completiondate
            20       services.externalnumber
            21       services.lock_type,lock_deviceId,lock_user,lock_time
            22       services.lock_unlock
            23       media_Services.sync
            24       cloudURL
            25       media_services.priority
            26       company_info neu
            27       services.project,projectcnr
            28       users.permissions
            29       Printoptions Pritn_Limitlongtext
            30       GPS Erfassung
 */
public class DbAdapter {
    /**
     * Written into the settings row keyed 'license' only when a database is first created;
     * changing it later does not touch existing databases, because onCreate never runs for them
     * again.
     */
    private static final String license="DEMO-LIZENZ";

    private static final String TAG = "DbAdapter";
    /**
     * Replaced by each open() and null before the first one, which is why close() checks it.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Filled by open(); sqlquery() and any caller writing through this field need open() to have
     * run first, otherwise mDb is null and the call throws NullPointerException.
     */
    public SQLiteDatabase mDb;
    private final Context mCtx;
    private static final String DATABASE_NAME = "VBDB";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; a lower stored value
     * runs onUpgrade for steps oldVersion+1 through 30. Raising it needs a matching case in
     * onUpgrade and the same change in the create strings, or new and upgraded databases end up
     * with different tables.
     */
    private static final int DATABASE_VERSION = 30;
    /**
     * Columns with no declared type, such as lastuser and password, get BLOB affinity in SQLite
     * and keep values exactly as inserted.
     */
    private static final String DATABASE_CREATE_OVERVIEW = "CREATE TABLE if not exists Overview (_id integer PRIMARY KEY autoincrement,client text NOT NULL DEFAULT '', mitcnr text NOT NULL DEFAULT '', mitname text NOT NULL DEFAULT '', newupdate integer,lastuser NOT NULL DEFAULT '',password NOT NULL DEFAULT '',savepassword integer);";
    /**
     * SQLite reads 'text KEY' as a two-word type name with TEXT affinity, so client is not a key;
     * uid is the only key. Every column is NOT NULL with a default, so inserts may omit any of
     * them. Text timestamps default to the all-zero string in the layout 'yyyy-MM-dd HH:mm:ss'.
     * This string already holds the columns that upgrade steps 5 to 27 add, such as the lock_*
     * columns from step 21.
     */
    private static final String DATABASE_CREATE_SERVICES = "CREATE TABLE if not exists services (client text KEY NOT NULL DEFAULT '', uid text PRIMARY KEY NOT NULL DEFAULT '', cnr text NOT NULL DEFAULT '', status integer NOT NULL DEFAULT '0', statuslastchange text NOT NULL DEFAULT '0000-00-00 00:00:00',matchCode text NOT NULL DEFAULT '', customerCnr text NOT NULL DEFAULT '', customer text NOT NULL DEFAULT '',projectCnr text NOT NULL DEFAULT '', project text NOT NULL DEFAULT '',employerCnr text NOT NULL DEFAULT '', employer text NOT NULL DEFAULT '',contactName text NOT NULL DEFAULT '',locationCnr text NOT NULL DEFAULT '',location text NOT NULL DEFAULT '',personResponsible text NOT NULL DEFAULT '',facilityCnr text NOT NULL DEFAULT '',facilityName text NOT NULL DEFAULT '',telephone text NOT NULL DEFAULT '',notes text NOT NULL DEFAULT '',date text NOT NULL DEFAULT '',time1 text NOT NULL DEFAULT '',time2 text NOT NULL DEFAULT '',jobcnr text NOT NULL DEFAULT '',jobdescr text NOT NULL DEFAULT '',creator text NOT NULL DEFAULT '',externalnumber text NOT NULL DEFAULT '',lastedit text NOT NULL DEFAULT '0000-00-00 00:00:00', syncstate integer NOT NULL DEFAULT 0, lock_type integer NOT NULL DEFAULT 0,lock_deviceId text NOT NULL DEFAULT '',lock_user text NOT NULL DEFAULT '',lock_time text NOT NULL DEFAULT '0000-00-00 00:00:00',lock_unlock integer NOT NULL DEFAULT 0,completiondate text NOT NULL DEFAULT '0000-00-00 00:00:00');";
    /**
     * DECIMAL(10,5) only gives NUMERIC affinity in SQLite; precision and scale are not enforced.
     * Positions point to their voucher through voucherType and voucherUid, not through a foreign
     * key, so deleting a service does not delete its positions.
     */
    private static final String DATABASE_CREATE_SERVICES_POSITIONS = "CREATE TABLE if not exists services_positions (_id integer PRIMARY KEY autoincrement,client text KEY NOT NULL DEFAULT '', voucherType text NOT NULL DEFAULT '', voucherUid text NOT NULL DEFAULT '', posUid text NOT NULL DEFAULT '', posType text NOT NULL DEFAULT '', catalogue integer NOT NULL DEFAULT '', mark text NOT NULL DEFAULT '',anr text NOT NULL DEFAULT '',canr text NOT NULL DEFAULT '',name1 text NOT NULL DEFAULT '', name2 text NOT NULL DEFAULT '', longtext text NOT NULL DEFAULT '', unit text NOT NULL DEFAULT '',amount DECIMAL(10,5) NOT NULL DEFAULT 0,mek DECIMAL(10,5) NOT NULL DEFAULT 0,mvk DECIMAL(10,5) NOT NULL DEFAULT 0,lmin DECIMAL(10,5) NOT NULL DEFAULT 0,lek DECIMAL(10,5) NOT NULL DEFAULT 0,lvk DECIMAL(10,5) NOT NULL DEFAULT 0,gek DECIMAL(10,5) NOT NULL DEFAULT 0,gvk DECIMAL(10,5) NOT NULL DEFAULT 0,fek DECIMAL(10,5) NOT NULL DEFAULT 0,fvk DECIMAL(10,5) NOT NULL DEFAULT 0,ep DECIMAL(10,5) NOT NULL DEFAULT 0);";
    /**
     * Measurements hang off a position through voucherUid plus posUid; amount has no NOT NULL, so
     * unlike the other numbers it can hold NULL.
     */
    private static final String DATABASE_CREATE_SERVICES_POSITIONS_MEASURMENTS = "CREATE TABLE if not exists services_positions_measurements (_id integer PRIMARY KEY autoincrement,client text KEY NOT NULL DEFAULT '', voucherType text NOT NULL DEFAULT '', voucherUid text NOT NULL DEFAULT '', posUid text NOT NULL DEFAULT '', uid text NOT NULL DEFAULT '', name text NOT NULL DEFAULT '', lastedit text NOT NULL DEFAULT '0000-00-00 00:00:00', amount DECIMAL(10,5));";
    /**
     * The unique index employeesclientcnr, created in onCreate, rejects a second row with the same
     * client and cnr.
     */
    private static final String DATABASE_CREATE_EMPLOYEES = "CREATE TABLE if not exists employers (_id integer PRIMARY KEY autoincrement,client text NOT NULL DEFAULT '', cnr NOT NULL DEFAULT '', title NOT NULL DEFAULT '',name NOT NULL DEFAULT '',selected integer DEFAULT 0);";
    private static final String DATABASE_CREATE_JOBS = "CREATE TABLE if not exists jobs (_id integer PRIMARY KEY autoincrement,client text NOT NULL DEFAULT '', groupcnr text NOT NULL DEFAULT '', groupname text NOT NULL DEFAULT '', cnr text NOT NULL DEFAULT '', name text NOT NULL DEFAULT '', mc text NOT NULL DEFAULT '');";
    /**
     * uid is the primary key, and the index contactsclientcnr also makes each (client, cnr) pair
     * unique, so an insert must satisfy both.
     */
    private static final String DATABASE_CREATE_CONTACTS = "CREATE TABLE if not exists contacts (client NOT NULL DEFAULT '', uid text PRIMARY KEY NOT NULL DEFAULT '', cnr NOT NULL DEFAULT '', customercnr NOT NULL DEFAULT '', title NOT NULL DEFAULT '',name NOT NULL DEFAULT '',street NOT NULL DEFAULT '',zipcode NOT NULL DEFAULT '',town NOT NULL DEFAULT '',tel NOT NULL DEFAULT '',mobile NOT NULL DEFAULT '');";
    private static final String DATABASE_CREATE_LOCATIONS = "CREATE TABLE if not exists locations (_id integer PRIMARY KEY autoincrement,client NOT NULL DEFAULT '', cnr NOT NULL DEFAULT '', customercnr NOT NULL DEFAULT '', title NOT NULL DEFAULT '',name NOT NULL DEFAULT '',street NOT NULL DEFAULT '',zipcode NOT NULL DEFAULT '',town NOT NULL DEFAULT '',country NOT NULL DEFAULT '',building NOT NULL DEFAULT '',floor NOT NULL DEFAULT '',room NOT NULL DEFAULT '',info1 NOT NULL DEFAULT '',tel NOT NULL DEFAULT '',mobile NOT NULL DEFAULT '');";
    /**
     * Links a location to some other record through locationtype and id; nothing here checks that
     * either side exists.
     */
    private static final String DATABASE_CREATE_LOCATIONS_LINK = "CREATE TABLE if not exists locations_link (_id integer PRIMARY KEY autoincrement,client NOT NULL DEFAULT '', locationtype NOT NULL DEFAULT '', locationid NOT NULL DEFAULT '', id NOT NULL DEFAULT '');";
    private static final String DATABASE_CREATE_CUSTOMERS = "CREATE TABLE if not exists customers (_id integer PRIMARY KEY autoincrement,client NOT NULL DEFAULT '', cnr NOT NULL DEFAULT '', title NOT NULL DEFAULT '',name NOT NULL DEFAULT '',street NOT NULL DEFAULT '',zipcode NOT NULL DEFAULT '',town NOT NULL DEFAULT '',notes NOT NULL DEFAULT '',tel NOT NULL DEFAULT '',tel1 NOT NULL DEFAULT '',tel2 NOT NULL DEFAULT '');";
    private static final String DATABASE_CREATE_USERS = "CREATE TABLE if not exists users (_id integer PRIMARY KEY autoincrement,client text NOT NULL DEFAULT '', cnr text NOT NULL DEFAULT '', uid text NOT NULL DEFAULT '', employeecnr text NOT NULL DEFAULT '', name text NOT NULL DEFAULT '', surname text NOT NULL DEFAULT '', login text NOT NULL DEFAULT '', password text NOT NULL DEFAULT '', permissions text NOT NULL DEFAULT '');";
    /**
     * Holds one set of sync timestamps per client, each starting at the all-zero string.
     */
    private static final String DATABASE_CREATE_CLIENTSDB = "CREATE TABLE if not exists clientsdb (_id integer PRIMARY KEY autoincrement,client text NOT NULL DEFAULT '', clouddb text NOT NULL DEFAULT '', lastsync_media_service text NOT NULL DEFAULT '0000-00-00 00:00:00', lastsync_memos text NOT NULL DEFAULT '0000-00-00 00:00:00', lastsync text NOT NULL DEFAULT '0000-00-00 00:00:00');";
    /**
     * Plain key/value store: v1 is the key and c1 the value. v1 has no unique constraint, so each
     * insert adds a row even if that key is already present.
     */
    private static final String DATABASE_CREATE_SETTINGS = "CREATE TABLE if not exists settings (_id integer PRIMARY KEY autoincrement,v1 text NOT NULL DEFAULT '', c1 text NOT NULL DEFAULT '');";
    /**
     * Keyed by client; upgrade step 26 recreates this table with identical SQL text.
     */
    private static final String DATABASE_CREATE_COMPANY_INFO = "CREATE TABLE if not exists company_info (client text PRIMARY KEY NOT NULL DEFAULT '', name text NOT NULL DEFAULT '', street text NOT NULL DEFAULT '', postalcode text NOT NULL DEFAULT '',town text NOT NULL DEFAULT '', country text NOT NULL DEFAULT '',uidnr text NOT NULL DEFAULT '',logo text NOT NULL DEFAULT '' );";
    /**
     * Has no primary key or index, and the KEY words are parsed as part of type names, so the
     * table itself does not reject a repeated service–employer pair.
     */
    private static final String DATABASE_CREATE_SERVICES_EMPLOYERS = "CREATE TABLE if not exists services_employers (client text KEY NOT NULL DEFAULT '', servicetype text NOT NULL DEFAULT '', serviceuid text KEY NOT NULL DEFAULT '', employercnr text KEY NOT NULL DEFAULT '' );";
    /**
     * syncstate and priority default to 0 for new rows; upgrade steps 23 and 25 give rows that
     * existed before them other values.
     */
    private static final String DATABASE_CREATE_MEDIA_SERVICES = "CREATE TABLE if not exists media_services (_id integer PRIMARY KEY autoincrement,uid text NOT NULL DEFAULT '', client text NOT NULL DEFAULT '',name text NOT NULL DEFAULT '',type text NOT NULL DEFAULT '', filename text NOT NULL DEFAULT '', filepath text NOT NULL DEFAULT '', e_date text NOT NULL DEFAULT '0000-00-00 00:00:00', syncstate integer NOT NULL DEFAULT 0, priority integer NOT NULL DEFAULT 0, lastedit text NOT NULL DEFAULT '0000-00-00 00:00:00' );";
    /**
     * Ties a service (serviceuid) to a media file (fileuid) by uid text, so one file can be linked
     * to several services.
     */
    private static final String DATABASE_CREATE_MEDIA_SERVICES_LINK = "CREATE TABLE if not exists media_services_link (_id integer PRIMARY KEY autoincrement,client text NOT NULL DEFAULT '', serviceuid text NOT NULL DEFAULT '',fileuid text NOT NULL DEFAULT '',name text NOT NULL DEFAULT '');";
    private static final String DATABASE_CREATE_MEMOS = "CREATE TABLE if not exists memos (client text KEY NOT NULL DEFAULT '', uid text PRIMARY KEY NOT NULL DEFAULT '', creator text NOT NULL DEFAULT '', customerCnr text NOT NULL DEFAULT '', customer text NOT NULL DEFAULT '',employerCnr text NOT NULL DEFAULT '', employer text NOT NULL DEFAULT '',contactName text NOT NULL DEFAULT '',locationCnr text NOT NULL DEFAULT '',location text NOT NULL DEFAULT '',telephone text NOT NULL DEFAULT '',jobCnr text NOT NULL DEFAULT '',job text NOT NULL DEFAULT '',jobNotes text NOT NULL DEFAULT '',date text NOT NULL DEFAULT '0000-00-00 00:00:00',time1 text NOT NULL DEFAULT '0000-00-00 00:00:00',time2 text NOT NULL DEFAULT '0000-00-00 00:00:00',status integer NOT NULL DEFAULT '0', lastedit text NOT NULL DEFAULT '0000-00-00 00:00:00' );";
    /**
     * onCreate seeds this table with five rows for client '1'.
     */
    private static final String DATABASE_CREATE_VOUCHERS_TOKEN = "CREATE TABLE if not exists vouchers_token (_id integer PRIMARY KEY autoincrement,client NOT NULL DEFAULT '', type NOT NULL DEFAULT '', token NOT NULL DEFAULT '', name NOT NULL DEFAULT '');";
    /**
     * The unique index hourlyrateclientnumber makes each (client, number) pair unique.
     */
    private static final String DATABASE_CREATE_HOURLY_RATES = "CREATE TABLE if not exists hourly_rates (_id integer PRIMARY KEY autoincrement,client text NOT NULL DEFAULT '', number NOT NULL DEFAULT '', matchcode NOT NULL DEFAULT '',name NOT NULL DEFAULT '',name1 NOT NULL DEFAULT '',unit NOT NULL DEFAULT '',lmin DECIMAL(10,5) NOT NULL DEFAULT 0,lstd DECIMAL(10,5) NOT NULL DEFAULT 0,ek DECIMAL(10,5) NOT NULL DEFAULT 0,vk DECIMAL(10,5) NOT NULL DEFAULT 0);";
    private static final String DATABASE_CREATE_EQUIPMENT = "CREATE TABLE if not exists equipment (_id integer PRIMARY KEY autoincrement,client text NOT NULL DEFAULT '', number NOT NULL DEFAULT '', matchcode NOT NULL DEFAULT '',name NOT NULL DEFAULT '',name1 NOT NULL DEFAULT '',unit NOT NULL DEFAULT '',lmin DECIMAL(10,5) NOT NULL DEFAULT 0,lstd DECIMAL(10,5) NOT NULL DEFAULT 0,lek DECIMAL(10,5) NOT NULL DEFAULT 0,lvk DECIMAL(10,5) NOT NULL DEFAULT 0,gek DECIMAL(10,5) NOT NULL DEFAULT 0,gvk DECIMAL(10,5) NOT NULL DEFAULT 0,ek DECIMAL(10,5) NOT NULL DEFAULT 0,vk DECIMAL(10,5) NOT NULL DEFAULT 0);";
    /**
     * time defaults to SQLite CURRENT_TIMESTAMP, which is UTC text in 'YYYY-MM-DD HH:MM:SS' form;
     * lat and long get NUMERIC affinity, and SQLite accepts long as a column name.
     */
    private static final String DATABASE_CREATE_GPS_DATA = "CREATE TABLE if not exists gps_data (_id integer PRIMARY KEY autoincrement,client text NOT NULL DEFAULT '', uid NOT NULL DEFAULT '',category NOT NULL DEFAULT '', categoryuid NOT NULL DEFAULT '',name1 NOT NULL DEFAULT '',userid NOT NULL DEFAULT '',lat DECIMAL(10,8) NOT NULL DEFAULT 0,long DECIMAL(10,8) NOT NULL DEFAULT 0,time NOT NULL DEFAULT CURRENT_TIMESTAMP,syncstate integer NOT NULL DEFAULT 0);";


    /**
     * Does no database work; nothing is opened until open() is called.
     */
    public DbAdapter(Context ctx) 
    {
        this.mCtx = ctx;
    }
    /**
     * Each call builds a new helper. The helper's own constructor already calls
     * getWritableDatabase, so onCreate or onUpgrade have run by the time this line gets the same
     * open handle. Returning this allows new DbAdapter(ctx).open() in one expression.
     */
    public DbAdapter open() throws SQLException
    {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    /**
     * Closing the helper closes the database behind mDb; using mDb afterwards throws
     * IllegalStateException until open() is called again. Calling this before open() does nothing.
     */
    public void close() 
    {
        if(mDbHelper!=null)
        {
            mDbHelper.close();
        }
    }
    /**
     * Passes null selection arguments, so every value must already be inside the SQL text. The
     * caller owns the returned cursor and must close it.
     */
    public Cursor sqlquery(String sql)
    {
        Cursor mCursor = mDb.rawQuery(sql,null);
        // moveToFirst puts the cursor on row 0; with no rows it returns false and the cursor
        // reports isAfterLast(), so callers should check getCount() before reading columns.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    /**
     * Static nested class, so it reaches the outer class only through its static constants, never
     * through mDb or mCtx.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        SQLiteDatabase db;

        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Opening here creates or upgrades the file as soon as the helper is built, so schema
            // errors are thrown from new DatabaseHelper(...) inside open().
            db = this.getWritableDatabase();
        }
        /**
         * Only delegates; SQLiteOpenHelper hands back the same handle while it stays open.
         */
        @Override
        public SQLiteDatabase getWritableDatabase()
        {
            return super.getWritableDatabase();
        }
        /**
         * Called only when the file has no stored version. SQLiteOpenHelper runs it inside a
         * transaction, so if any statement throws, every table and seed row is rolled back and the
         * next open starts over.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {


            // All statements use IF NOT EXISTS, and every table must exist before the seed inserts
            // and unique indexes below refer to it.
            db.execSQL(DATABASE_CREATE_SERVICES);
            db.execSQL(DATABASE_CREATE_SERVICES_POSITIONS);
            db.execSQL(DATABASE_CREATE_SERVICES_POSITIONS_MEASURMENTS);

            db.execSQL(DATABASE_CREATE_OVERVIEW);
            db.execSQL(DATABASE_CREATE_EMPLOYEES);
            db.execSQL(DATABASE_CREATE_JOBS);
            db.execSQL(DATABASE_CREATE_CONTACTS);
            db.execSQL(DATABASE_CREATE_LOCATIONS);
            db.execSQL(DATABASE_CREATE_LOCATIONS_LINK);
            db.execSQL(DATABASE_CREATE_CUSTOMERS);
            db.execSQL(DATABASE_CREATE_USERS);
            db.execSQL(DATABASE_CREATE_CLIENTSDB);
            // settings must be created before the inserts that follow it.
            db.execSQL(DATABASE_CREATE_SETTINGS);
            db.execSQL(DATABASE_CREATE_COMPANY_INFO);


            // The license constant is spliced straight into the SQL text, so it must not contain a
            // single quote.
            db.execSQL("insert into settings (v1,c1) VALUES ('license','"+license+"')");
            // Client number '1' matches the client column of the vouchers_token seed rows inserted
            // below.
            db.execSQL("insert into settings (v1,c1) VALUES ('clientnr','1')");
            db.execSQL("insert into settings (v1,c1) VALUES ('licensePw','')");
            // A new random UUID is drawn each time a database is created, so clearing app data or
            // reinstalling gives a different deviceId.
            db.execSQL("insert into settings (v1,c1) VALUES ('deviceId','"+ UUID.randomUUID().toString() +"')");
            // New databases get cloudURL here; upgrade step 24 adds the same key to databases
            // created before it.
            db.execSQL("insert into settings (v1,c1) VALUES ('cloudURL','https://cloud.example/webapi/mle/')");
            // Remaining tables; vouchers_token must exist before its seed rows below.
            db.execSQL(DATABASE_CREATE_SERVICES_EMPLOYERS);
            db.execSQL(DATABASE_CREATE_MEDIA_SERVICES);
            db.execSQL(DATABASE_CREATE_MEDIA_SERVICES_LINK);
            db.execSQL(DATABASE_CREATE_MEMOS);
            db.execSQL(DATABASE_CREATE_VOUCHERS_TOKEN);
            db.execSQL(DATABASE_CREATE_HOURLY_RATES);
            // Default voucher token rows for client '1', the same client number stored as clientnr
            // above.
            db.execSQL("insert into vouchers_token (client,type,token,name) VALUES ('1','Auftrag','AU','Auftrag')");
            db.execSQL("insert into vouchers_token (client,type,token,name) VALUES ('1','Auftrag','NA','Nachtragsauftrag')");
            db.execSQL("insert into vouchers_token (client,type,token,name) VALUES ('1','Auftrag','AS','Auftragsstornierung')");
            db.execSQL("insert into vouchers_token (client,type,token,name) VALUES ('1','Auftrag','DA','Dienstleistungsauftrag')");
            db.execSQL("insert into vouchers_token (client,type,token,name) VALUES ('1','Rechnung','DR','Dienstleistungsrechnung')");

            // Created after the seed inserts, but before its unique index at the end of this
            // method.
            db.execSQL(DATABASE_CREATE_EQUIPMENT);

            db.execSQL(DATABASE_CREATE_GPS_DATA);

            // These CREATE UNIQUE INDEX statements lack IF NOT EXISTS; that works because onCreate
            // only runs on an empty file. The names match those used in upgrade steps 14 and 17,
            // so both paths produce the same indexes.
            db.execSQL("CREATE UNIQUE INDEX employeesclientcnr  ON employers(client,cnr);");
            db.execSQL("CREATE UNIQUE INDEX contactsclientcnr   ON contacts(client,cnr);");
            db.execSQL("CREATE UNIQUE INDEX locationsclientcnr  ON locations(client,cnr);");
            db.execSQL("CREATE UNIQUE INDEX customersclientcnr  ON customers(client,cnr);");
            db.execSQL("CREATE UNIQUE INDEX jobsclientcnr       ON jobs(client,cnr);");
            db.execSQL("CREATE UNIQUE INDEX usersclientuid      ON users(client,uid);");
            db.execSQL("CREATE UNIQUE INDEX hourlyrateclientnumber ON hourly_rates(client,number);");
            db.execSQL("CREATE UNIQUE INDEX equipmentclientnumber ON equipment(client,number);");

        }
        /**
         * Also runs inside one SQLiteOpenHelper transaction: if any step throws, all steps roll
         * back and the stored version stays at oldVersion, so the next open retries from there.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {


            // Applies each step in order. Example: oldVersion 27, newVersion 30 gives i = 28, 29,
            // 30, which adds users.permissions, seeds the print setting and creates gps_data. Step
            // numbers without a case, such as 7, do nothing.
            for(int i=oldVersion+1;i<=newVersion;i++)
            {
                // Always logs the starting oldVersion next to the step being run, for example "Von
                // 27 auf 29".
                Log.d("Upgrade","Von "+oldVersion+" auf "+i);
                switch (i)
                {
                    // Adds the cost and price columns; the fresh-install schema already has them.
                    case 3: db.execSQL("Alter TABLE services_positions ADD COLUMN mek DECIMAL(10,5) NOT NULL DEFAULT 0");
                            db.execSQL("Alter TABLE services_positions ADD COLUMN mvk DECIMAL(10,5) NOT NULL DEFAULT 0");
                            db.execSQL("Alter TABLE services_positions ADD COLUMN lek DECIMAL(10,5) NOT NULL DEFAULT 0");
                            db.execSQL("Alter TABLE services_positions ADD COLUMN lvk DECIMAL(10,5) NOT NULL DEFAULT 0");
                            db.execSQL("Alter TABLE services_positions ADD COLUMN gek DECIMAL(10,5) NOT NULL DEFAULT 0");
                            db.execSQL("Alter TABLE services_positions ADD COLUMN gvk DECIMAL(10,5) NOT NULL DEFAULT 0");
                            db.execSQL("Alter TABLE services_positions ADD COLUMN fek DECIMAL(10,5) NOT NULL DEFAULT 0");
                            db.execSQL("Alter TABLE services_positions ADD COLUMN fvk DECIMAL(10,5) NOT NULL DEFAULT 0");
                        break;

                    case 4: db.execSQL("Alter TABLE services_positions ADD COLUMN name2 text NOT NULL DEFAULT ''");
                        break;
                    case 5 :db.execSQL("Alter TABLE services ADD COLUMN jobcnr text NOT NULL DEFAULT ''");
                            db.execSQL("Alter TABLE services ADD COLUMN jobdescr text NOT NULL DEFAULT ''");
                            break;
                    case 6:db.execSQL("Alter TABLE company_info ADD COLUMN logo text NOT NULL DEFAULT ''");
                        break;
                    // Uses the current create string with IF NOT EXISTS, so the table gets its
                    // full present column set.
                    case 8 :db.execSQL(DATABASE_CREATE_HOURLY_RATES);break;
                    case 9 :db.execSQL("Alter TABLE services ADD COLUMN statuslastchange text NOT NULL DEFAULT '0000-00-00 00:00:00'");break;
                    case 10:db.execSQL("Alter TABLE customers ADD COLUMN notes text NOT NULL DEFAULT ''");break;
                    case 11:
                        db.execSQL("Alter TABLE locations ADD COLUMN country text NOT NULL DEFAULT ''");
                        db.execSQL("Alter TABLE locations ADD COLUMN building text NOT NULL DEFAULT ''");
                        db.execSQL("Alter TABLE locations ADD COLUMN floor text NOT NULL DEFAULT ''");
                        db.execSQL("Alter TABLE locations ADD COLUMN room text NOT NULL DEFAULT ''");
                        db.execSQL("Alter TABLE locations ADD COLUMN info1 text NOT NULL DEFAULT ''");
                        break;
                    case 12:db.execSQL(DATABASE_CREATE_LOCATIONS_LINK);break;
                    case 13:db.execSQL("Alter TABLE services ADD COLUMN creator text NOT NULL DEFAULT ''");break;
                    // No IF NOT EXISTS here, so this step needs none of these indexes to exist
                    // yet; an existing one makes execSQL throw and rolls back the whole upgrade.
                    case 14:db.execSQL("CREATE UNIQUE INDEX employeesclientcnr  ON employers(client,cnr);");
                        db.execSQL("CREATE UNIQUE INDEX contactsclientcnr   ON contacts(client,cnr);");
                        db.execSQL("CREATE UNIQUE INDEX locationsclientcnr  ON locations(client,cnr);");
                        db.execSQL("CREATE UNIQUE INDEX customersclientcnr  ON customers(client,cnr);");
                        db.execSQL("CREATE UNIQUE INDEX jobsclientcnr       ON jobs(client,cnr);");
                        db.execSQL("CREATE UNIQUE INDEX usersclientuid      ON users(client,uid);");
                        db.execSQL("CREATE UNIQUE INDEX hourlyrateclientnumber ON hourly_rates(client,number);");
                        break;
                    // Step 15 adds uid as a plain column; the fresh-install string declares it as
                    // the primary key instead.
                    case 15: db.execSQL("Alter TABLE contacts ADD COLUMN uid text NOT NULL DEFAULT ''");break;
                    case 16 : db.execSQL(DATABASE_CREATE_EQUIPMENT);break;
                    // IF NOT EXISTS makes the create a no-op after step 16 ran. Deleting every row
                    // means the unique index cannot fail on duplicate (client, number) pairs, but
                    // all equipment must then be loaded again.
                    case 17 : db.execSQL(DATABASE_CREATE_EQUIPMENT);
                        db.execSQL("Delete from equipment;");
                        db.execSQL("CREATE UNIQUE INDEX equipmentclientnumber ON equipment(client,number);");
                        break;
                    // Every existing service gets syncstate 0, the same value new rows get by
                    // default.
                    case 18 : db.execSQL("Alter TABLE services ADD COLUMN syncstate integer NOT NULL DEFAULT 0");break;
                    case 19 : db.execSQL("Alter TABLE services ADD COLUMN completiondate text NOT NULL DEFAULT '0000-00-00 00:00:00'");break;
                    case 20 : db.execSQL("Alter TABLE services ADD COLUMN externalnumber text NOT NULL DEFAULT ''");break;
                    // The four lock columns start at 0, empty text or the all-zero time for every
                    // existing service.
                    case 21 : db.execSQL("Alter TABLE services ADD COLUMN lock_type integer NOT NULL DEFAULT 0");
                                db.execSQL("Alter TABLE services ADD COLUMN lock_deviceId text NOT NULL DEFAULT ''");
                                db.execSQL("Alter TABLE services ADD COLUMN lock_user text NOT NULL DEFAULT ''");
                                db.execSQL("Alter TABLE services ADD COLUMN lock_time text NOT NULL DEFAULT '0000-00-00 00:00:00'");
                                break;
                    case 22 : db.execSQL("Alter TABLE services ADD COLUMN lock_unlock integer NOT NULL DEFAULT 0");break;
                    // Rows that existed before this step are set to syncstate 1, while rows
                    // inserted later default to 0.
                    case 23 : db.execSQL("Alter TABLE media_services ADD COLUMN syncstate integer NOT NULL DEFAULT 0");
                                db.execSQL("Update media_services set syncstate=1");
                                break;
                    // Adds cloudURL for databases created before step 24; settings has no unique
                    // key, so this always inserts a new row.
                    case 24 : db.execSQL("insert into settings (v1,c1) VALUES ('cloudURL','http://server.example:1082/webapi/kundendienst/')");break;
                    // Existing media rows get priority 9; rows inserted later default to 0.
                    case 25 : db.execSQL("Alter TABLE media_services ADD COLUMN priority integer NOT NULL DEFAULT 0");
                                db.execSQL("Update media_services set priority=9");
                                break;
                    // Dropping the table discards all stored company rows. The settings row keyed
                    // get_company_info_lastsync is removed in the same step, and the table is
                    // recreated with the same SQL as DATABASE_CREATE_COMPANY_INFO.
                    case 26: db.execSQL("DROP TABLE IF EXISTS company_info ");
                             db.execSQL("DELETE FROM settings where v1='get_company_info_lastsync' ");
                             db.execSQL("CREATE TABLE if not exists company_info (client text PRIMARY KEY NOT NULL DEFAULT '', name text NOT NULL DEFAULT '', street text NOT NULL DEFAULT '', postalcode text NOT NULL DEFAULT '',town text NOT NULL DEFAULT '', country text NOT NULL DEFAULT '',uidnr text NOT NULL DEFAULT '',logo text NOT NULL DEFAULT '' );");
                             break;
                    // Both project columns start empty for every existing service.
                    case 27:    db.execSQL("Alter TABLE services ADD COLUMN projectCnr text NOT NULL DEFAULT ''");
                                db.execSQL("Alter TABLE services ADD COLUMN project text NOT NULL DEFAULT ''");
                                break;
                    case 28:    db.execSQL("Alter TABLE users ADD COLUMN permissions text NOT NULL DEFAULT ''");break;
                    // Adds PrintSettings_LimitLongtext with value '1' for upgraded databases.
                    case 29:    db.execSQL("insert into settings (v1,c1) VALUES ('PrintSettings_LimitLongtext','1')");break;
                    // gps_data is created only here and in onCreate, so both paths end with the
                    // same table definition.
                    case 30:    db.execSQL(DATABASE_CREATE_GPS_DATA);break;
                }
            }
        }
    }
}
