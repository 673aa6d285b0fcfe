/*
 * Keeps the app's local SQLite store, which holds five kinds of record: per-video duration,
 * per-video top speed, per-image edit values, per-video background audio choices and log file
 * records. A single shared helper comes from getInstance and is versioned by the app's
 * versionCode. Most methods open the database, do their work and close it again. All save and
 * insert methods except insertLogFile delete any row with the same key before inserting, so each
 * key holds one row. The getters read by that same key and return 0, an empty list or null when
 * nothing matches or the query fails.
 */
package com.evtenor.app.camorama.databasehelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtenor.app.camorama.entity.AudioSetting;
import com.evtenor.app.camorama.entity.DBFileEntity;
import com.evtenor.app.camorama.entity.EditorStateInfo;
import com.evtenor.app.camorama.entity.LogFile;
import com.evtenor.app.camorama.general.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Database operating
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set once by getInstance and used by every data method to open the database; because the
     * constructor is private, it is the same object those methods run on.
     */
    private static DatabaseHelper mDatabaseHelper;
    /**
     * One row per video, keyed by type, size and shooting time; callers pass size and time as
     * strings, which SQLite stores under the REAL column affinity.
     */
    private static String sqlFileInfo = "CREATE TABLE IF NOT EXISTS VideoInfo (ID INTEGER PRIMARY KEY, file_size REAL, " +
                                        "file_shooting_time REAL, video_time VARCHAR, file_type VARCHAR);";

    /**
     * One top-speed value per file name and shooting time, written by insertSpeedMax and read by
     * getSpeedMax.
     */
    private static String sqlSpeedMax = "CREATE TABLE IF NOT EXISTS SpeedMax (ID INTEGER PRIMARY KEY, file_shooting_time REAL, " +
                                        "file_name VARCHAR,  speed_max REAL);";

    /**
     * One row of edit values per image file name, replaced wholesale by saveImageEdit.
     */
    private static String sqlImageEdit = "CREATE TABLE IF NOT EXISTS ImageEdit (ID INTEGER PRIMARY KEY, filename VARCHAR, " +
                                         "brightness REAL, saturation REAL, contrast REAL, hue REAL, beautify REAL, sharpen REAL);";
    /**
     * Names ImageEditInfo, not ImageEdit, so running onCreate never removes the ImageEdit table or
     * its rows.
     */
    private static String droptable_ImageEdit = "DROP TABLE IF EXISTS ImageEditInfo";

    /**
     * One row per video path; volume, original, begin and end are REAL columns but getAudioSetting
     * reads them back as ints.
     */
    private static String sqlAudioSetting = "CREATE TABLE IF NOT EXISTS AudioSetting (ID INTEGER PRIMARY KEY, videopath VARCHAR, " +
            "audioname VARCHAR, audiodir VARCHAR, volume REAL, original REAL, begin REAL, end REAL);";

    /**
     * Rows here are not deduplicated on insert; deleteLogFile removes them by filename.
     */
    private static String sqlLogFile = "CREATE TABLE IF NOT EXISTS LogFile (ID INTEGER PRIMARY KEY, filename VARCHAR, " +
                                         "imei VARCHAR, desc VARCHAR, model VARCHAR, sysver VARCHAR, appver VARCHAR);";

    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                           int version) {
        // The version given here is the installed versionCode, so opening the database after
        // installing a different app version triggers onUpgrade or onDowngrade.
        super(context, name, factory, version);
    }

    // single instance
    public static DatabaseHelper getInstance(Context context, String name,
                                             SQLiteDatabase.CursorFactory factory) {
        // Only the first call builds the helper; later calls return that instance and ignore the
        // name and factory they pass.
        if (mDatabaseHelper == null) {
            try {
                // The database version is taken from the installed app's versionCode; if this
                // lookup throws, nothing is built and the call returns null, so callers must
                // handle a null helper.
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),
                                PackageManager.GET_CONFIGURATIONS);
                if (info != null) {
                    mDatabaseHelper = new DatabaseHelper(context, name, factory,
                            info.versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
        return mDatabaseHelper;
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF EXISTS or IF NOT EXISTS, so running onCreate again from
        // initTable or onDowngrade only creates missing tables and keeps existing rows.
        db.execSQL(droptable_ImageEdit);
        db.execSQL(sqlLogFile);
        db.execSQL(sqlFileInfo);
        db.execSQL(sqlImageEdit);
        db.execSQL(sqlAudioSetting);
        db.execSQL(sqlSpeedMax);
    }

    public void clearCache() {
        // Empties LogFile, VideoInfo, AudioSetting and SpeedMax; ImageEdit rows are kept.
        SQLiteDatabase rdb = mDatabaseHelper.getReadableDatabase();
        rdb.delete("LogFile", null, null);
        rdb.delete("VideoInfo", null, null);
        rdb.delete("AudioSetting", null, null);
        rdb.delete("SpeedMax", null, null);
        closeDB(rdb);
    }

    public void initTable() {
        // Reruns the create statements on the writable database, which adds any missing table;
        // this method does not close that database.
        onCreate(mDatabaseHelper.getWritableDatabase());
    }

    /**
     * Database version changes
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Recreates the tables when the version rolls back
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drapAll has an empty body, so the effect here is onCreate's drop of ImageEditInfo plus
        // creating any table that is missing.
        if (newVersion != oldVersion) {
            drapAll(db);
            onCreate(db);
        }
    }

    /**
     * Called before the tables are recreated; currently does nothing
     * 
     * @param db
     */
    private void drapAll(SQLiteDatabase db) {

    }

    /**
     * Swallows close errors so a finally block can close the cursor and then the database without
     * one failure skipping the other.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Accepts null because the query methods may fail before a database was ever opened.
     */
    private static void closeDB(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Query the LogFile table
     *
     * @return list of LogFile entries, newest first
     */
    public List<LogFile> selectLogFile() {
        List<LogFile> entities = new ArrayList<LogFile>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDatabaseHelper.getReadableDatabase();
            String sql = "select * from LogFile order by ID DESC";
            cursor = db.rawQuery(sql, null);
            // With no rows or a failed query the list stays empty rather than null; rows come
            // newest first through ORDER BY ID DESC.
            if (cursor != null && cursor.getCount() != 0) {
                entities = new ArrayList<LogFile>();
                while (cursor.moveToNext()) {
                    LogFile entity = new LogFile();
                    entity.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
                    entity.setImei(cursor.getString(cursor.getColumnIndex("imei")));
                    entity.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
                    entity.setModel(cursor.getString(cursor.getColumnIndex("model")));
                    entity.setSysver(cursor.getString((cursor.getColumnIndex("sysver"))));
                    entity.setAppver(cursor.getString(cursor.getColumnIndex("appver")));
                    entities.add(entity);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDB(db);
        }

        return entities;
    }

    /**
     * Insert data into the LogFile table
     *
     * @return
     */
    public long insertLogFile(LogFile entity) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("filename", entity.getFilename());
        values.put("imei", entity.getImei());
        values.put("desc", entity.getDesc());
        values.put("model", entity.getModel());
        values.put("sysver", entity.getSysver());
        values.put("appver", entity.getAppver());

        // Returns the new row ID, or -1 when SQLiteDatabase.insert fails; no duplicate check is
        // made, so one filename can appear in several rows.
        long rs = db.insert("LogFile", null, values);
        closeDB(db);

        return rs;
    }

    /**
     * deleted from LogFile by filename
     *
     */
    public void deleteLogFile(LogFile entity) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        // Removes every row with this filename at once, duplicates included.
        db.delete("LogFile", "filename = ?", new String[] { entity.getFilename() });
        closeDB(db);
    }


    /**
     * insert the duration of the videofile
     *
     * @param file_type
     * @param file_size
     * @param file_shooting_time
     * @param video_time
     */
    public void insertVideoDuration(String file_type, String file_size, String file_shooting_time, String video_time) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        // Delete then insert keeps one row per type, size and time triple: saving ("mp4", "2048",
        // "1600", "00:12") after ("mp4", "2048", "1600", "00:10") leaves only the 00:12 row.
        db.delete("VideoInfo", "file_type = ? and file_size = ? and file_shooting_time = ?",
                new String[]{file_type, file_size, file_shooting_time});

        ContentValues values = new ContentValues();
        values.put("file_type", file_type);
        values.put("file_size", file_size);
        values.put("file_shooting_time", file_shooting_time);
        values.put("video_time", video_time);

        db.insert("VideoInfo",null,values);

        closeDB(db);
    }




    /**
     * Gets the list of video duration data fields from table VideoInfo
     * 
     * @param file_type
     * @param file_size
     * @param file_shooting_time
     * @return
     */
    public List<DBFileEntity> getVideoDurationList(String file_type, String file_size, String file_shooting_time) {
        List<DBFileEntity> entities = new ArrayList<DBFileEntity>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mDatabaseHelper.getReadableDatabase();
            String whereClause = "select * from VideoInfo where file_type = ? and file_size = ? and file_shooting_time = ?";
            String[] whereArgs = new String[]{file_type, file_size, file_shooting_time};
            cursor = db.rawQuery(whereClause, whereArgs);
            // No match gives an empty list; size and shooting time are read back with getLong from
            // the REAL columns.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    DBFileEntity entity = new DBFileEntity();
                    entity.setFile_type(cursor.getString(cursor
                            .getColumnIndex("file_type")));
                    entity.setFile_size(cursor.getLong(cursor
                            .getColumnIndex("file_size")));
                    entity.setFile_shooting_time(cursor.getLong(cursor
                            .getColumnIndex("file_shooting_time")));
                    entity.setVideo_time(cursor.getString(cursor
                            .getColumnIndex("video_time")));
                    entities.add(entity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDB(db);
        }

        return entities;
    }

    /**
     * insert the speed max of the videofile
     *
     * @param file_name
     * @param file_shooting_time
     * @param speed_max
     */
    public void insertSpeedMax(String file_name, String file_shooting_time, String speed_max) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        // Same delete-then-insert rule as insertVideoDuration, here keyed by file name and
        // shooting time.
        db.delete("SpeedMax", "file_name = ? and file_shooting_time = ?",
                new String[]{file_name, file_shooting_time});

        ContentValues values = new ContentValues();
        values.put("file_name", file_name);
        values.put("file_shooting_time", file_shooting_time);
        values.put("speed_max", speed_max);

        db.insert("SpeedMax",null,values);

        closeDB(db);
    }

    /**
     * Get speed max
     *
     * @param file_name
     * @param file_shooting_time
     * @return
     */
    public int getSpeedMax(String file_name, String file_shooting_time) {
        int speed_max = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = mDatabaseHelper.getReadableDatabase();
            String whereClause = "select * from SpeedMax where file_name = ? and file_shooting_time = ?";
            String[] whereArgs = new String[]{file_name, file_shooting_time};
            cursor = db.rawQuery(whereClause, whereArgs);

            // Only the first matching row is read, and speed_max is read with getInt; 0 is
            // returned when no row matches or the query throws.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    speed_max = cursor.getInt(cursor.getColumnIndex("speed_max"));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDB(db);
        }

        return speed_max;
    }

    /**
     * insert the image edit state of the imagefile
     *
     * @param info
     * @return false if the info has no name
     */
    public boolean saveImageEdit(EditorStateInfo info) {
        // A null name returns false without touching the database; otherwise the image's previous
        // row is replaced and true is returned.
        if (info.getName() != null) {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

            db.delete("ImageEdit", "filename = ?", new String[]{info.getName()});

            ContentValues values = new ContentValues();
            values.put("filename", info.getName());
            values.put("brightness",info.getBrightness());
            values.put("saturation", info.getSaturation());
            values.put("contrast",info.getContrast());
            values.put("hue",info.getHue());
            values.put("beautify",info.getBeautify());
            values.put("sharpen",info.getSharpen());

            db.insert("ImageEdit", null, values);

            closeDB(db);
            return true;
        }
        return false;
    }

    /**
     * get the image edit state of the imagefile
     *
     * @param filename
     * @return
     */
    public EditorStateInfo getImageEdit(String filename) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<EditorStateInfo> entities = null;
        try {
            db = mDatabaseHelper.getReadableDatabase();
            String sql = "select * from ImageEdit where filename =? order by ID DESC";
            cursor = db.rawQuery(sql, new String[]{filename});

            entities = new ArrayList<EditorStateInfo>();
            // Rows come newest first, so entities.get(0) below is the most recent save;
            // saveImageEdit normally leaves just one row.
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    EditorStateInfo entity = new EditorStateInfo(filename);
                    entity.setName(cursor.getString(cursor.getColumnIndex("filename")));
                    entity.setBrightness(cursor.getFloat(cursor.getColumnIndex("brightness")));
                    entity.setSaturation(cursor.getFloat(cursor.getColumnIndex("saturation")));
                    entity.setContrast(cursor.getFloat(cursor.getColumnIndex("contrast")));
                    entity.setHue(cursor.getFloat(cursor.getColumnIndex("hue")));
                    // beautify and sharpen are read as ints and the other four values as floats,
                    // though all six columns are REAL.
                    entity.setBeautify(cursor.getInt(cursor.getColumnIndex("beautify")));
                    entity.setSharpen(cursor.getInt(cursor.getColumnIndex("sharpen")));
                    entities.add(entity);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the list on error makes the method return null, the same result as having
            // no saved state.
            entities = null;
        } finally {
            closeCursor(cursor);
        }
        return (entities != null && entities.size() > 0) ? entities.get(0) : null;
    }

    /**
     * insert the audio settings of the videofile
     *
     * @param set
     * @return
     */
    public boolean saveAudioSetting(AudioSetting set) {
        // flag is never changed, so every normal return from this method is true.
        boolean flag = true;
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        // Replaces this video's previous setting, keeping one row per videopath.
        db.delete("AudioSetting", "videopath = ?", new String[]{set.getVideopath()});

        ContentValues values = new ContentValues();
        values.put("videopath", set.getVideopath());
        values.put("audioname", set.getAudioname());
        values.put("audiodir", set.getAudiodir());
        values.put("volume",set.getVolume());
        values.put("original",set.getOriginal());
        values.put("begin",set.getBegin());
        values.put("end",set.getEnd());
        db.insert("AudioSetting", null, values);
        closeDB(db);
        return flag;
    }

    /**
     * delete the audio setting of the videofile
     *
     * @param videoPath
     * @return
     */
    public boolean deleteAudioSetting(String videoPath) {
        // An empty path returns false without opening the database; otherwise true comes back
        // whether or not a row existed.
        if(Utils.isEmpty(videoPath)){
            return false;
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        db.delete("AudioSetting", "videopath = ?", new String[]{videoPath});
        closeDB(db);
        return true;
    }

    /**
     * get the audio setting of the videofile
     *
     * @param videoPath
     * @return
     */
    public AudioSetting getAudioSetting(String videoPath) {
        // An empty path returns null before any query is made.
        if(Utils.isEmpty(videoPath)){
            return null;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<AudioSetting> entities = null;
        try {
            db = mDatabaseHelper.getReadableDatabase();
            String sql = "select * from AudioSetting where videopath =? order by ID DESC";
            cursor = db.rawQuery(sql, new String[]{videoPath});

            entities = new ArrayList<AudioSetting>();
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    AudioSetting entity = new AudioSetting();
                    entity.setVideopath(cursor.getString(cursor.getColumnIndex("videopath")));
                    entity.setAudioname(cursor.getString(cursor.getColumnIndex("audioname")));
                    entity.setAudiodir(cursor.getString(cursor.getColumnIndex("audiodir")));
                    // These four values are read with getInt even though they are stored in REAL
                    // columns.
                    entity.setOriginal(cursor.getInt(cursor.getColumnIndex("original")));
                    entity.setVolume(cursor.getInt(cursor.getColumnIndex("volume")));
                    entity.setBegin(cursor.getInt(cursor.getColumnIndex("begin")));
                    entity.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
                    entities.add(entity);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            entities = null;
        } finally {
            closeCursor(cursor);
        }
        // The newest row is returned; null means no saved setting, an empty path or a failed
        // query.
        return (entities != null && entities.size() > 0) ? entities.get(0) : null;
    }
}
