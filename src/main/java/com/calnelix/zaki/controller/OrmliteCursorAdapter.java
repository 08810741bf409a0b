/*
 * Bridges a CursorAdapter to OrmLite. Each cursor row is turned into a typed object by the
 * prepared query's mapRow and then passed, with its position, to the subclass's typed bindView.
 * Auto-requery is switched off.
 */
package com.calnelix.zaki.controller;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.cursoradapter.widget.CursorAdapter;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.calnelix.zaki.util.HandleErrorsUtility;

import java.sql.SQLException;

public abstract class OrmliteCursorAdapter<T> extends CursorAdapter {

    protected PreparedQuery<T> mQuery;

    public OrmliteCursorAdapter(Context context, Cursor cursor, PreparedQuery<T> query) {
        super(context, cursor, false);
        mQuery = query;
    }

    public T getRealItem(int position) throws SQLException{
        // Maps the row the cursor currently points at.
        AndroidDatabaseResults databaseResults = new AndroidDatabaseResults(getCursor(), null);
        return mQuery.mapRow(databaseResults);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            AndroidDatabaseResults databaseResults = new AndroidDatabaseResults(cursor, null);
            bindView(view, context, mQuery.mapRow(databaseResults), cursor.getPosition());
        } catch (SQLException e) {
            // Mapping failures are reported and the view is left unbound; this cast needs the
            // view's context to be an Activity.
            HandleErrorsUtility.reportToAnalytics((Activity) view.getContext(), e);

        }
    }


    public abstract void bindView(View view, Context context, T item, int position);
}
