/*
 * ORMLite persister that stores Date fields as "yyyy-MM-dd HH:mm:ss" text in English locale and
 * parses them back, using the device's default time zone because the string has no zone. ORMLite
 * obtains custom persisters through a static getSingleton, which returns the one shared instance.
 */
package com.calnelix.zaki.util;

import android.database.SQLException;
import android.util.Log;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateStringType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateConverter extends DateStringType {

    private static final DateConverter singleton = new DateConverter();

    protected DateConverter() {
        super(SqlType.STRING, new Class[]{Date.class});
        Log.d("test","I am here man");
    }

    public static DateConverter getSingleton() {
        return singleton;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject)
            throws SQLException {
        // Values that are not Date objects, including null, pass through unchanged.
        if (javaObject instanceof Date) {
            // A new SimpleDateFormat is built on each call because that class is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            return format.format(javaObject);
        }else {
            Log.d("test","I am here man2");
            return javaObject;
        }
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos)
            throws SQLException {
        // Column values that are not strings, including null, become null; a malformed string
        // throws a RuntimeException that wraps the ParseException rather than an SQLException.
        if (sqlArg instanceof String) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                return format.parse((String) sqlArg);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }else {
            Log.d("test","I am here man3");
            return null;
        }
    }

    /**
     * A default value from the field's annotation is parsed with the same pattern and fails the
     * same way when malformed.
     */
    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws java.sql.SQLException{
        Object result;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            result = format.parse(defaultStr);
        } catch (ParseException dateEx) {
            throw new RuntimeException(dateEx);
        }
        return result;
    }
}
