// Stands in for ActiveAndroid's query.From: the table, conditions and order of a Select or a Delete.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private final List<Object> args = new ArrayList<Object>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = where == null ? "(" + clause + ")" : where + " AND (" + clause + ")";
        this.args.addAll(Arrays.asList(args));
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return run(null);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = run("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        Cursor cursor = query("COUNT(*)", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> run(String limit) {
        List<T> rows = ActiveAndroid.load((Class<T>) type, query("*", limit));
        // For a Delete, execute and executeSingle load the matching rows, delete each one through
        // Model.delete and return them, unlike ActiveAndroid, which runs one SQL DELETE and
        // returns null.
        if (delete) {
            for (T row : rows) {
                row.delete();
            }
        }
        return rows;
    }

    private Cursor query(String columns, String limit) {
        String sql = "SELECT " + columns + " FROM " + ActiveAndroid.table(type)
                + (where == null ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy)
                + (limit == null ? "" : " LIMIT " + limit);
        return ActiveAndroid.query(sql, args.toArray());
    }
}
