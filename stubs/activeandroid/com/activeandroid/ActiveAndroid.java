// Stands in for ActiveAndroid's ActiveAndroid: opens the database and maps Model classes onto its tables.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
    private static volatile SQLiteDatabase database;
    /** One object per row, keyed by "Table@Id". */
    static final Map<String, Model> cache = Collections.synchronizedMap(new HashMap<String, Model>());
    private static final Set<Class<?>> created = new HashSet<Class<?>>();
    private static final Map<Class<?>, List<Field>> columns = new ConcurrentHashMap<Class<?>, List<Field>>();

    private ActiveAndroid() {
    }

    /**
     * Each call closes the open database and clears the row cache; ActiveAndroid's own initialize
     * returns early when already initialized and keeps its cache.
     */
    public static synchronized void initialize(Context context) {
        if (database != null) {
            database.close();
        }
        cache.clear();
        created.clear();
        // The file name and version 1 are fixed and onUpgrade is empty; ActiveAndroid reads the
        // name and version from the manifest meta-data and runs its migration scripts on upgrade.
        database = new SQLiteOpenHelper(context, "activeandroid.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on the first use of each Model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    static SQLiteDatabase database() {
        return database;
    }

    /** The table of a Model class, created with the tables it references when first used. */
    public static synchronized String table(Class<? extends Model> type) {
        String name = name(type);
        if (created.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                Column column = field.getAnnotation(Column.class);
                Class<?> t = field.getType();
                sql.append(", ").append(column.name()).append(t == String.class ? " TEXT"
                        : t == double.class || t == Double.class || t == float.class || t == Float.class ? " REAL" : " INTEGER");
                if (column.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
                }
                if (Model.class.isAssignableFrom(t)) {
                    sql.append(" REFERENCES ").append(table(t.asSubclass(Model.class))).append("(Id) ON DELETE ")
                            .append(column.onDelete().name().replace('_', ' '));
                }
            }
            database.execSQL(sql.append(')').toString());
        }
        return name;
    }

    static String name(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    static String key(Class<?> type, Long id) {
        return name(type) + "@" + id;
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = columns.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            columns.put(type, fields);
        }
        return fields;
    }

    /** A value as SQLite stores it: Long, Double, String or null. */
    static Object toSql(Object value) {
        if (value instanceof Boolean) return (Boolean) value ? 1L : 0L;
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Model) return ((Model) value).getId();
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        return value;
    }

    /** Runs a query with its values bound as parameters. */
    public static Cursor query(String sql, final Object... args) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < args.length; i++) {
                    Object value = toSql(args[i]);
                    if (value == null) query.bindNull(i + 1);
                    else if (value instanceof Long) query.bindLong(i + 1, (Long) value);
                    else if (value instanceof Double) query.bindDouble(i + 1, (Double) value);
                    else query.bindString(i + 1, value.toString());
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    /** The rows of a cursor over a Model's table as objects (one per row, refreshed), closing the cursor. */
    public static <T extends Model> List<T> load(Class<T> type, Cursor cursor) {
        return load(type, cursor, new HashMap<String, Model>());
    }

    private static <T extends Model> List<T> load(Class<T> type, Cursor cursor, Map<String, Model> loaded) {
        List<T> rows = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                String key = key(type, id);
                Model model = loaded.get(key);
                if (model == null) {
                    model = cache.get(key);
                    if (model == null) {
                        Constructor<T> constructor = type.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        model = constructor.newInstance();
                        model.id = id;
                        cache.put(key, model);
                    }
                    // Marked before its references load, so a cycle of references ends here.
                    loaded.put(key, model);
                    for (Field field : columns(type)) {
                        Object value = read(cursor, cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name()), field.getType(), loaded);
                        if (value != null || !field.getType().isPrimitive()) {
                            field.set(model, value);
                        }
                    }
                }
                rows.add(type.cast(model));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static Object read(Cursor cursor, int index, Class<?> type, Map<String, Model> loaded) {
        if (cursor.isNull(index)) return null;
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == Date.class) return new Date(cursor.getLong(index));
        if (Model.class.isAssignableFrom(type)) {
            Class<? extends Model> reference = type.asSubclass(Model.class);
            // A referenced row already in memory is served as it is, with its unsaved values.
            Model cached = cache.get(key(reference, cursor.getLong(index)));
            if (cached != null) return cached;
            List<? extends Model> rows = load(reference, query("SELECT * FROM " + table(reference) + " WHERE Id = ?", cursor.getLong(index)), loaded);
            return rows.isEmpty() ? null : rows.get(0);
        }
        return cursor.getString(index);
    }
}
