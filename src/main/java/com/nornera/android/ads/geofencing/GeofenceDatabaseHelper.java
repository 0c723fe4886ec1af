/*
 * Stores geofences, the retail ids each one monitors and the visits recorded in them in a local
 * SQLite database of three tables, linked only by the text column geofence_id. Writers get the
 * database from openDatabase, usually wrap their inserts or deletes in a transaction, and call
 * closeDatabase afterwards. Readers query the geofences table and, for each row, run a second
 * query on the retail table before building a SimpleGeofence through its Builder. A visit can be
 * stored only for a fence already saved, and loadVisits joins visit rows back to their fences by
 * id. Each method that touches the database catches any Throwable and passes it to handleException
 * instead of throwing.
 */
package com.nornera.android.ads.geofencing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.nornera.android.exception.GeofenceException;
import com.nornera.android.private_.BaseDatabaseHelper;
import com.nornera.android.private_.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class GeofenceDatabaseHelper extends BaseDatabaseHelper {

    /**
     * The table names and column keys below are shared by the CREATE statements, the ContentValues
     * mappers and the cursor readers, so all three must change together.
     */
    private static final String TABLE_GEOFENCES = "geofences";

    private static final String TABLE_MONITORED_RETAILS = "monitored_retails";

    private static final String TABLE_VISITING_GEOFENCES = "visiting_geofences";

    private static final String DATABASE_NAME = "nornera_bxxuif";

    /**
     * Any change to this number runs onUpgrade or onDowngrade, which drop and rebuild all tables,
     * so every stored fence, retail id and visit is lost.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Autoincrement primary key in each table; rows are linked across tables by geofence_id, not
     * by this key.
     */
    private static final String KEY_ROWID = "_id";

    private static final String KEY_TYPE = "type";

    private static final String KEY_CATEGORY = "category";

    private static final String KEY_GEOFENCE_ID = "geofence_id";

    private static final String KEY_LATITUDE = "latitude";

    private static final String KEY_LONGITUDE = "longitude";

    private static final String KEY_RADIUS = "radius";

    private static final String KEY_EXPIRATION_DATE = "expiration_date";

    private static final String KEY_IN_POLL_RATE = "in_poll_rate";

    private static final String KEY_OUT_POLL_RATE = "out_poll_rate";

    private static final String KEY_TRANSITION_TYPES = "transition_types";

    private static final String KEY_INITIAL_TRIGGER = "initial_trigger";

    private static final String KEY_MONITORED_TRANSITION = "monitored_transition";

    private static final String KEY_TRACK_TRANSITION = "track_transition";

    private static final String KEY_REGISTER_TRANSITION_URL = "register_transition_url";

    private static final String KEY_LOITERING_DELAY = "loitering_delay";

    private static final String KEY_RESPONSIVENESS_DELAY = "resp_delay";

    private static final String KEY_RETAIL_ID = "retail_id";

    private static final String KEY_VISITING_TIMESTAMP = "visit_timestamp";

    private static final String KEY_LAST_POLLING_TIMESTAMP = "last_polling_timestamp";

    private static final String KEY_TRIGGERED_DWELL = "triggered_dwell";

    GeofenceDatabaseHelper(Context context, Thread.UncaughtExceptionHandler exceptionHandler) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, exceptionHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            // expiration_date holds the epoch millisecond value that SimpleGeofence compares with
            // System.currentTimeMillis, and track_transition holds 1 or 0.
            String GEOFENCES_TABLE_CREATE = "CREATE TABLE " + TABLE_GEOFENCES + "("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_CATEGORY + " TEXT, "
                    + KEY_TYPE + " INTEGER, "
                    + KEY_GEOFENCE_ID + " TEXT, "
                    + KEY_LATITUDE + " REAL, "
                    + KEY_LONGITUDE + " REAL, "
                    + KEY_RADIUS + " REAL, "
                    + KEY_EXPIRATION_DATE + " INTEGER, "
                    + KEY_IN_POLL_RATE + " INTEGER, "
                    + KEY_OUT_POLL_RATE + " INTEGER, "
                    + KEY_TRANSITION_TYPES + " INTEGER, "
                    + KEY_INITIAL_TRIGGER + " INTEGER, "
                    + KEY_MONITORED_TRANSITION + " INTEGER, "
                    + KEY_TRACK_TRANSITION + " INTEGER, "
                    + KEY_REGISTER_TRANSITION_URL + " TEXT, "
                    + KEY_LOITERING_DELAY + " INTEGER, "
                    + KEY_RESPONSIVENESS_DELAY + " INTEGER"
                    + ");";
            db.execSQL(GEOFENCES_TABLE_CREATE);

            // One row per pair of geofence_id and retail_id, so a fence with three retail ids has
            // three rows here. No foreign key links this table to the geofences table, so removals
            // must delete from both.
            String MONITORED_RETAILS_TABLE_CREATE = "CREATE TABLE " + TABLE_MONITORED_RETAILS + "("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_GEOFENCE_ID + " TEXT, "
                    + KEY_RETAIL_ID + " TEXT"
                    + ");";
            db.execSQL(MONITORED_RETAILS_TABLE_CREATE);

            // loadVisits reads the two timestamps with getLong and the dwell flag with getInt,
            // leaving any conversion of the stored values to the cursor.
            String VISITS_TABLE_CREATE = "CREATE TABLE " + TABLE_VISITING_GEOFENCES + "("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_GEOFENCE_ID + " TEXT,"
                    + KEY_LAST_POLLING_TIMESTAMP + " TEXT, "
                    + KEY_VISITING_TIMESTAMP + " TEXT, "
                    + KEY_TRIGGERED_DWELL + " TEXT"
                    + ");";
            db.execSQL(VISITS_TABLE_CREATE);

        } catch (Throwable t) {
            // Errors while creating the schema go to handleException instead of propagating to
            // whoever opened the database.
            handleException(t);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drops every table whatever oldVersion and newVersion are, then rebuilds the current
            // schema, so no data is migrated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MONITORED_RETAILS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_VISITING_GEOFENCES);
            onCreate(db);
        } catch (Throwable t) {
            handleException(t);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Same drop-and-rebuild as onUpgrade, so opening with a lower version also clears all
            // data instead of failing.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MONITORED_RETAILS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_VISITING_GEOFENCES);
            onCreate(db);
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * Inserts every fence row, then one retail row per retail id, all in one transaction so both
     * tables commit together. An empty collection returns without opening the database. Existing
     * rows with the same geofence_id are not checked, so each call adds new rows.
     */
    protected void insertGeofences(Collection<SimpleGeofence> geofences) {

        try {
            if (geofences.size() > 0) {
                SQLiteDatabase db = openDatabase();
                db.beginTransaction();

                for (SimpleGeofence geofence : geofences) {
                    db.insert(TABLE_GEOFENCES, null, toContentValues(geofence));
                }

                // This pass runs after all fence rows are in; a fence whose retailIds list is
                // empty adds no rows here.
                for (SimpleGeofence geofence : geofences) {
                    for (String retailId : geofence.retailIds) {
                        ContentValues values = new ContentValues();
                        values.put(KEY_GEOFENCE_ID, geofence.geofenceId);
                        values.put(KEY_RETAIL_ID, retailId);
                        db.insert(TABLE_MONITORED_RETAILS, null, values);
                    }
                }

                // Marking the transaction successful before endTransaction commits the inserts;
                // without it endTransaction rolls them back.
                db.setTransactionSuccessful();
                db.endTransaction();

                closeDatabase();
            }
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * Stores one visit row per entry, but only when loadGeofencesById returns exactly as many
     * fences as there are visits. For example, 3 visits whose ids match only 2 saved fences raise
     * GeofenceException, which goes to handleException, and no visit rows are written. No visits
     * at all does nothing.
     */
    protected void insertVisits(GeofenceVisits geofenceVisits) {
        try {
            if (geofenceVisits.getVisitCount() > 0) {

                Collection<SimpleGeofence> savedGeofences = loadGeofencesById(GeofenceUtils.getFenceIds(geofenceVisits));

                if (savedGeofences != null && savedGeofences.size() == geofenceVisits.getVisitCount()) {

                    SQLiteDatabase db = openDatabase();
                    db.beginTransaction();
                    // Each insert adds a row and keeps any earlier visit row for the same fence;
                    // loadVisits then keeps whichever of those rows it reads last.
                    for (Map.Entry<SimpleGeofence, GeofenceVisit> visitEntry : geofenceVisits.getVisitEntries()) {
                        db.insert(TABLE_VISITING_GEOFENCES, null, visitToContentValues(visitEntry.getKey(), visitEntry.getValue()));
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    closeDatabase();
                } else {
                    throw new GeofenceException("Trying to register a geofence visit but the geofence was not saved on the database");
                }

            }
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * Deletes visit rows, then fence rows and their retail id rows, for the given fences.
     */
    protected void removeGeofences(Collection<SimpleGeofence> geofencesToRemove) {
        // Each call runs its own transaction and catches its own errors, so the three deletes are
        // not atomic: a failure on one table still lets the other deletes run.
        deleteByGeofenceIds(TABLE_VISITING_GEOFENCES, geofencesToRemove);
        deleteByGeofenceIds(TABLE_GEOFENCES, geofencesToRemove);
        deleteByGeofenceIds(TABLE_MONITORED_RETAILS, geofencesToRemove);
    }

    /**
     * Deletes only the stored visits of these fences; the fence rows and their retail rows stay.
     */
    protected void removeVisits(Collection<SimpleGeofence> geofencesToRemove) {
        deleteByGeofenceIds(TABLE_VISITING_GEOFENCES, geofencesToRemove);
    }

    /**
     * Builds a single DELETE with an IN list of the quoted identifiers that
     * GeofenceUtils.getIdentifiers returns, e.g. ids a and b give DELETE FROM geofences WHERE
     * geofence_id IN ('a', 'b');. An empty collection does nothing. The table name goes into the
     * SQL unquoted, so it must be one of the table constants.
     */
    protected void deleteByGeofenceIds(String table, Collection<SimpleGeofence> geofencesToRemove) {
        try {
            if (geofencesToRemove.size() > 0) {
                SQLiteDatabase db = openDatabase();
                db.beginTransaction();

                String format = "DELETE FROM %s WHERE %s IN (%s);";
                String query = String.format(format, table, KEY_GEOFENCE_ID, toSqlInList(GeofenceUtils.getIdentifiers(geofencesToRemove)));
                db.execSQL(query);

                db.setTransactionSuccessful();
                db.endTransaction();

                closeDatabase();
            }
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * Empties all three tables but keeps their schema; unlike the other writers, it runs the three
     * deletes outside a transaction.
     */
    protected void clearAll() {
        try {
            SQLiteDatabase db = openDatabase();
            db.delete(TABLE_GEOFENCES, null, null);
            db.delete(TABLE_MONITORED_RETAILS, null, null);
            db.delete(TABLE_VISITING_GEOFENCES, null, null);

            closeDatabase();
        } catch (Throwable t) {
            handleException(t);
        }
    }

    /**
     * Returns every stored fence with its retail ids. If anything fails, the partial result is
     * dropped and an empty list is returned, so a caller cannot tell a failure from an empty
     * table.
     */
    @NonNull
    protected Collection<SimpleGeofence> loadAllGeofences() {
        Collection<SimpleGeofence> geofences = null;

        try {
            SQLiteDatabase db = openDatabase();
            Cursor cursor = db.query(TABLE_GEOFENCES, null, null, null, null, null, null);

            geofences = readGeofences(db, cursor);

            // The cursor and database are closed only after readGeofences, because it runs its
            // retail id queries on this same open database.
            cursor.close();
            closeDatabase();
        } catch (Throwable t) {
            handleException(t);
        }

        return geofences == null ? new ArrayList<SimpleGeofence>() : geofences;
    }

    @NonNull
    protected Collection<SimpleGeofence> loadMicroGeofences() {
        Collection<SimpleGeofence> geofences = null;

        try {
            SQLiteDatabase db = openDatabase();
            // Type 1 marks a micro fence
            Cursor cursor = db.query(TABLE_GEOFENCES, null, KEY_TYPE + "=?", new String[]{String.valueOf(1)}, null, null, null);

            // This check only skips readGeofences when no row matches; readGeofences moves the
            // cursor to the first row again itself.
            if (cursor.moveToFirst()) {
                geofences = readGeofences(db, cursor);
            }

            cursor.close();

            closeDatabase();
        } catch (Throwable t) {
            handleException(t);
        }

        return geofences == null ? new ArrayList<SimpleGeofence>() : geofences;
    }

    protected Collection<SimpleGeofence> loadGeofencesById(Collection<String> requestIds) {
        return loadGeofencesByColumn(KEY_GEOFENCE_ID, requestIds);
    }

    protected Collection<SimpleGeofence> loadGeofencesByCategory(Collection<String> categories) {
        return loadGeofencesByColumn(KEY_CATEGORY, categories);
    }

    /**
     * Selects the fences whose value in column is in requestIds, each value quoted by toSqlInList.
     * Column names and values are placed into the SQL text, so column must be a column constant.
     * Duplicate fence rows for one id are all returned. On failure an empty list comes back.
     */
    protected Collection<SimpleGeofence> loadGeofencesByColumn(String column, Collection<?> requestIds) {
        Collection<SimpleGeofence> geofences = null;

        try {
            SQLiteDatabase db = openDatabase();
            String format = "SELECT * FROM %s WHERE %s IN (%s);";
            Cursor cursor = db.rawQuery(String.format(format, TABLE_GEOFENCES, column, toSqlInList(requestIds)), null);

            if (cursor.moveToFirst()) {
                geofences = readGeofences(db, cursor);
            }

            cursor.close();

            closeDatabase();
        } catch (Throwable t) {
            handleException(t);
        }

        return geofences == null ? new ArrayList<SimpleGeofence>() : geofences;
    }

    /**
     * Reads all visit rows into a map keyed by geofence_id, closes the database, then loads the
     * matching fences and pairs each fence with its visit. A visit whose fence row no longer
     * exists is dropped, and when several rows share an id the one read last wins. On failure the
     * visits gathered so far are returned.
     */
    protected GeofenceVisits loadVisits() {

        GeofenceVisits geofenceVisits = new GeofenceVisits();

        try {
            SQLiteDatabase db = openDatabase();
            Cursor cursor = db.query(TABLE_VISITING_GEOFENCES, null, null, null, null, null, null);

            HashMap<String, GeofenceVisit> geofenceVisitsMap = new HashMap<>();

            if (cursor.moveToFirst()) {
                int fenceIdIndex = cursor.getColumnIndex(KEY_GEOFENCE_ID);
                int timestampIndex = cursor.getColumnIndex(KEY_VISITING_TIMESTAMP);
                int lastPollingTimestampIndex = cursor.getColumnIndex(KEY_LAST_POLLING_TIMESTAMP);
                int triggeredDwellIndex = cursor.getColumnIndex(KEY_TRIGGERED_DWELL);
                do {
                    geofenceVisitsMap.put(
                            cursor.getString(fenceIdIndex),
                            new GeofenceVisit(
                                    cursor.getLong(timestampIndex),
                                    cursor.getLong(lastPollingTimestampIndex),
                                    cursor.getInt(triggeredDwellIndex) != 0
                            )
                    );

                } while (cursor.moveToNext());
            }

            cursor.close();

            // The database is closed before loadGeofencesById, which opens and closes it again
            // itself.
            closeDatabase();
            Collection<SimpleGeofence> geofences = loadGeofencesById(geofenceVisitsMap.keySet());

            if (geofences != null) {
                for (SimpleGeofence geofence : geofences) {
                    // If several fence rows share one id, each of them gets the same visit object.
                    geofenceVisits.addVisit(geofence, geofenceVisitsMap.get(geofence.geofenceId));
                }
            }

        } catch (Throwable t) {
            handleException(t);
        }

        return geofenceVisits;
    }

    /**
     * Every caller pairs this with closeDatabase after its work.
     */
    private SQLiteDatabase openDatabase() {
        SQLiteDatabase db = getDatabase();
        Validator.checkNotNull(db, "Geofence Database");
        return db;
    }

    // Quotes each value as an SQL string literal and joins them for an IN clause.
    private static String toSqlInList(Iterable<?> values) {
        List<String> quotedValues = new ArrayList<>();
        for (Object value : values) {
            // sqlEscapeString wraps the text in single quotes and doubles any quote inside it,
            // e.g. it's becomes 'it''s'; String.valueOf turns a null element into the text null.
            quotedValues.add(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        // An empty input yields an empty string.
        return TextUtils.join(", ", quotedValues);
    }

    /**
     * Builds one SimpleGeofence per cursor row, looking up all column indices once before the
     * loop. Each row also runs a query on db for its retail ids, so db must stay open until this
     * returns. No rows gives an empty list.
     */
    private static Collection<SimpleGeofence> readGeofences(SQLiteDatabase db, Cursor cursor) {
        Collection<SimpleGeofence> geofences = new ArrayList<>();

        if (cursor.moveToFirst()) {
            int typeIndex = cursor.getColumnIndex(KEY_TYPE);
            int categoryIndex = cursor.getColumnIndex(KEY_CATEGORY);
            int fenceIdIndex = cursor.getColumnIndex(KEY_GEOFENCE_ID);
            int latitudeIndex = cursor.getColumnIndex(KEY_LATITUDE);
            int longitudeIndex = cursor.getColumnIndex(KEY_LONGITUDE);
            int radiusIndex = cursor.getColumnIndex(KEY_RADIUS);
            int expirationIndex = cursor.getColumnIndex(KEY_EXPIRATION_DATE);
            int inRateIndex = cursor.getColumnIndex(KEY_IN_POLL_RATE);
            int outRateIndex = cursor.getColumnIndex(KEY_OUT_POLL_RATE);
            int typesIndex = cursor.getColumnIndex(KEY_TRANSITION_TYPES);
            int initialTriggerIndex = cursor.getColumnIndex(KEY_INITIAL_TRIGGER);
            int monitoredTransitionIndex = cursor.getColumnIndex(KEY_MONITORED_TRANSITION);
            int trackTransitionIndex = cursor.getColumnIndex(KEY_TRACK_TRANSITION);
            int registerTransitionUrlIndex = cursor.getColumnIndex(KEY_REGISTER_TRANSITION_URL);
            int loiteringDelayIndex = cursor.getColumnIndex(KEY_LOITERING_DELAY);
            int responsivenessDelayIndex = cursor.getColumnIndex(KEY_RESPONSIVENESS_DELAY);
            do {

                SimpleGeofence.Builder builder = new SimpleGeofence.Builder();

                builder.setType(cursor.getInt(typeIndex));
                builder.setCategory(cursor.getString(categoryIndex));
                builder.setGeofenceId(cursor.getString(fenceIdIndex));
                builder.setLatitude(cursor.getDouble(latitudeIndex));
                builder.setLongitude(cursor.getDouble(longitudeIndex));
                builder.setRadius(cursor.getDouble(radiusIndex));
                builder.setExpirationDate(cursor.getLong(expirationIndex));
                builder.setInPollRate(cursor.getLong(inRateIndex));
                builder.setOutPollRate(cursor.getLong(outRateIndex));
                builder.setTriggeringTransitionTypes(cursor.getInt(typesIndex));
                builder.setInitialTriggerTransitions(cursor.getInt(initialTriggerIndex));
                builder.setMonitoredTransitions(cursor.getInt(monitoredTransitionIndex));
                // toContentValues stores this flag as 1 or 0; any non-zero value reads back as
                // true.
                builder.setTrackTransition(cursor.getInt(trackTransitionIndex) != 0);
                builder.setRegisterTransitionUrl(cursor.getString(registerTransitionUrlIndex));
                builder.setLoiteringDelay(cursor.getInt(loiteringDelayIndex));
                builder.setResponsivenessDelay(cursor.getInt(responsivenessDelayIndex));
                // Attaches every retail row stored under this geofence_id.
                builder.setRetailIds(readMonitoredRetailIds(db, cursor.getString(fenceIdIndex)));

                geofences.add(builder.build());

            } while (cursor.moveToNext());
        }
        return geofences;
    }

    /**
     * Returns the retail ids of one fence in cursor order, skipping rows where the row id or
     * retail_id is NULL.
     */
    private static List<String> readMonitoredRetailIds(SQLiteDatabase db, String geofenceId) {
        Cursor c = db.query(TABLE_MONITORED_RETAILS, null, KEY_GEOFENCE_ID + "=?", new String[]{geofenceId}, null, null, null);
        List<String> retailsToMonitor = new ArrayList<>();

        int idColumnIndex = c.getColumnIndex(KEY_ROWID);
        int retailIdColumn = c.getColumnIndex(KEY_RETAIL_ID);
        // A new cursor starts before the first row, so moveToNext alone visits every row, and an
        // empty result leaves the list empty.
        while (c.moveToNext()) {
            if (!c.isNull(idColumnIndex) && !c.isNull(retailIdColumn)) {
                retailsToMonitor.add(c.getString(retailIdColumn));
            }
        }
        c.close();

        return retailsToMonitor;
    }

    /**
     * Maps every SimpleGeofence field except retailIds to a geofences column; retail ids go to
     * their own table in insertGeofences. The keys must match the onCreate columns and the reads
     * in readGeofences.
     */
    static ContentValues toContentValues(SimpleGeofence simpleGeofence) {
        ContentValues values = new ContentValues();
        values.put(KEY_TYPE, simpleGeofence.type);
        values.put(KEY_CATEGORY, simpleGeofence.category);
        values.put(KEY_GEOFENCE_ID, simpleGeofence.geofenceId);
        values.put(KEY_LATITUDE, simpleGeofence.latitude);
        values.put(KEY_LONGITUDE, simpleGeofence.longitude);
        values.put(KEY_RADIUS, simpleGeofence.radius);
        values.put(KEY_EXPIRATION_DATE, simpleGeofence.expirationDate);
        values.put(KEY_IN_POLL_RATE, simpleGeofence.inPollRate);
        values.put(KEY_OUT_POLL_RATE, simpleGeofence.outPollRate);
        values.put(KEY_TRANSITION_TYPES, simpleGeofence.triggeringTransitionTypes);
        values.put(KEY_INITIAL_TRIGGER, simpleGeofence.initialTriggerTransitions);
        values.put(KEY_MONITORED_TRANSITION, simpleGeofence.monitoredTransitions);
        values.put(KEY_TRACK_TRANSITION, simpleGeofence.trackTransition ? 1 : 0);
        values.put(KEY_REGISTER_TRANSITION_URL, simpleGeofence.registerTransitionUrl);
        values.put(KEY_LOITERING_DELAY, simpleGeofence.loiteringDelay);
        values.put(KEY_RESPONSIVENESS_DELAY, simpleGeofence.responsivenessDelay);

        return values;
    }

    /**
     * Builds one visits-table row; the fence adds only its id.
     */
    static ContentValues visitToContentValues(SimpleGeofence geofence, GeofenceVisit visit) {
        ContentValues values = new ContentValues();
        values.put(KEY_GEOFENCE_ID, geofence.geofenceId);
        values.put(KEY_VISITING_TIMESTAMP, visit.visitTimestamp);
        values.put(KEY_LAST_POLLING_TIMESTAMP, visit.lastPollingDate);
        values.put(KEY_TRIGGERED_DWELL, visit.triggeredDwell);

        return values;
    }
}
