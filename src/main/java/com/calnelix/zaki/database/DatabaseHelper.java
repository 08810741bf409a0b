/*
 * Opens the app's SQLite database through OrmLite as one shared, cached helper and hands out DAOs
 * for draft and favourite posts. Callers get DAOs through the static getters, which go through
 * getHelper. They pair that use with releaseHelper so OpenHelperManager can let the helper go. On
 * first creation, the draft table comes from the DraftPost mapping, while favourites are built by
 * raw SQL as an FTS3 virtual table. Upgrades from older versions replay the remaining schema steps
 * in order and then create the draft table.
 */
package com.calnelix.zaki.database;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.analytics.StandardExceptionParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calnelix.model.orm.DraftPost;
import com.calnelix.model.orm.FavoritePost;
import com.calnelix.zaki.util.HandleErrorsUtility;

import java.sql.SQLException;
import java.util.ArrayList;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static DatabaseHelper databaseHelper;
    private final Context context;

    public DatabaseHelper(Context context) {
        // Schema version 4; raising it makes SQLiteOpenHelper call onUpgrade with the stored
        // version as oldVersion.
        super(context, "zaki", null, 4);
        this.context = context;
    }

    public static Dao<FavoritePost, Long> getFavoritePostDao(Context context) throws SQLException {
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        return databaseHelper.getDao(FavoritePost.class);
    }

    public static Dao<DraftPost, Long> getDraftPostDao(Context context) throws SQLException {
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);
        return databaseHelper.getDao(DraftPost.class);
    }


    /**
     * Synchronized so that concurrent first calls cannot each acquire a helper from
     * OpenHelperManager; the cache means one acquisition until releaseHelper clears it.
     */
    public synchronized static DatabaseHelper getHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Releases the single acquisition made by getHelper and clears the cache, so the next
     * getHelper acquires again; with nothing cached it does nothing.
     */
    public synchronized static void releaseHelper() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {

        try {
            TableUtils.createTable(cs, DraftPost.class);
            // Favourites are created by hand as an FTS3 virtual table, which TableUtils does not
            // create, so its schema lives only in this SQL and the upgrade below.
            String sql = "CREATE VIRTUAL TABLE `favoritepost` USING fts3(`addedDate` VARCHAR DEFAULT 'Fri Jan 01 00:00:00 GMT+00:00 2016' , `_id` BIGINT ,`postAsJSON` VARCHAR);";
            sqLiteDatabase.execSQL(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
        // Case 1 has no break, so a version-1 database gets both the new column and the rebuild.
        // Versions 1 to 3 then reach the draft-table creation below, while any other version
        // returns without it.
        switch (oldVersion) {
            case 1:
                try {
                    // Runs through the DAO of the shared static helper rather than this instance.
                    // A failure here is only reported, and only when the context is an Activity;
                    // the upgrade still goes on to case 2.
                    getFavoritePostDao(context).executeRaw("ALTER TABLE `FavoritePost` ADD COLUMN addedDate Date;");
                } catch (SQLException e) {
                    if (context instanceof Activity) {
                        ArrayList<String> sa = new ArrayList<String>();
                        // The package list tells the parser which stack frames to treat as the
                        // app's own when it builds the description.
                        sa.add("com.calnelix.zaki");

                        String des = new StandardExceptionParser(context, sa).getDescription(Thread.currentThread().getName(), e);
                        des += " \nmessage" + e.getMessage();
                        HandleErrorsUtility.reportToAnalytics((Activity) context, des);
                    }
                }
            case 2:
                try {
                    // rebuild the fts table, copying _id into docid
                    getFavoritePostDao(context).executeRaw("CREATE VIRTUAL TABLE `favoritepost1` USING fts3(`addedDate` VARCHAR DEFAULT 'Fri Jan 01 00:00:00 GMT+00:00 2016' , `_id` BIGINT ,`postAsJSON` VARCHAR);");
                    getFavoritePostDao(context).executeRaw("INSERT INTO `favoritepost1` (docid,`_id`, `addedDate`, `postAsJSON`) SELECT `_id`, `_id`, `addedDate`, `postAsJSON` FROM `favoritepost`");
                    getFavoritePostDao(context).executeRaw("DROP TABLE `favoritepost`;");
                    getFavoritePostDao(context).executeRaw("ALTER TABLE `favoritepost1` RENAME TO `favoritepost`;");
                } catch (SQLException e) {
                    if (context instanceof Activity) {
                        ArrayList<String> sa = new ArrayList<String>();
                        sa.add("com.calnelix.zaki");
                        String des = new StandardExceptionParser(context, sa).getDescription(Thread.currentThread().getName(), e);
                        des += " \nmessage" + e.getMessage();
                        HandleErrorsUtility.reportToAnalytics((Activity) context, des);
                    }
                    // Failing the upgrade rolls the whole rebuild back and keeps the old version,
                    // so the favourites stay as they were and the next open tries again.
                    throw new RuntimeException(e);
                }
                break;
            case 3:
                break;
            default:
                return;
        }

        // Upgrades from versions 1 to 3 create the draft table here; a failure is reported rather
        // than thrown, so the upgrade itself still completes.
        try {
            //creating new table instance
            TableUtils.createTable(cs, DraftPost.class);
        } catch (SQLException e) {
            if (context instanceof Activity) {
                ArrayList<String> sa = new ArrayList<String>();
                sa.add("com.calnelix.zaki");
                String des = new StandardExceptionParser(context, sa).getDescription(Thread.currentThread().getName(), e);
                des += " \nmessage" + e.getMessage();
                HandleErrorsUtility.reportToAnalytics(((Activity) context).getApplication(), des);
            }
        }
    }
}
