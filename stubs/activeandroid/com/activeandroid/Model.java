// Stands in for ActiveAndroid's Model: an object stored as one row (with an Id) of the table its class names.
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;

public abstract class Model {
    /** The row's Id; transient, so Gson leaves it out. */
    transient Long id;

    public Long getId() {
        return id;
    }

    /** Inserts the row when new, else updates it by Id; returns the Id. */
    public Long save() {
        String table = ActiveAndroid.table(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                String column = field.getAnnotation(Column.class).name();
                Object value = ActiveAndroid.toSql(field.get(this));
                if (value == null) values.putNull(column);
                else if (value instanceof Long) values.put(column, (Long) value);
                else if (value instanceof Double) values.put(column, (Double) value);
                else values.put(column, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (id == null) {
            id = ActiveAndroid.database().insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.database().update(table, values, "Id = ?", new String[]{id.toString()});
        }
        ActiveAndroid.cache.put(ActiveAndroid.key(getClass(), id), this);
        return id;
    }

    public void delete() {
        ActiveAndroid.database().delete(ActiveAndroid.table(getClass()), "Id = ?", new String[]{String.valueOf(id)});
        ActiveAndroid.cache.remove(ActiveAndroid.key(getClass(), id));
    }

    /** The rows of type whose foreignKeyColumn references this row. */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKeyColumn) {
        return new Select().from(type).where(foreignKeyColumn + " = ?", id).execute();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Model && id != null && id.equals(((Model) obj).id)
                && ActiveAndroid.name(getClass()).equals(ActiveAndroid.name(obj.getClass()));
    }

    @Override
    public int hashCode() {
        return ActiveAndroid.key(getClass(), id).hashCode();
    }

    @Override
    public String toString() {
        return ActiveAndroid.key(getClass(), id);
    }
}
