// Stand-in for the LitePal ORM, on Android's SQLiteDatabase: one table per model class, one
// column per public field, "id" as the row key.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LitePal {
    static SQLiteDatabase db;
    static final Set<Class<?>> created = new HashSet<>();

    public static void initialize(Context context) {
        if (db != null) db.close();
        // The database file here is always litepal.db, and tables are created on first use by
        // table(); real LitePal takes the database name, version and mapped classes from
        // litepal.xml.
        db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("litepal.db"), null);
        created.clear();
    }

    /** A query sorted by the given ORDER BY clause. */
    public static FluentQuery order(String orderBy) {
        return new FluentQuery(orderBy);
    }

    public static <T> T find(Class<T> type, long id) {
        List<T> rows = query(type, "id = ?", new String[]{String.valueOf(id)}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static int delete(Class<?> type, long id) {
        // Only the model's own row is removed; real LitePal also deletes the rows of associated
        // models.
        return db.delete(table(type), "id = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes the rows matching conditions (a where clause then its arguments), or all rows. */
    public static int deleteAll(Class<?> type, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = null;
        if (conditions.length > 1) {
            args = new String[conditions.length - 1];
            System.arraycopy(conditions, 1, args, 0, args.length);
        }
        return db.delete(table(type), where, args);
    }

    public static final class FluentQuery {
        final String orderBy;

        FluentQuery(String orderBy) {
            this.orderBy = orderBy;
        }

        public <T> List<T> find(Class<T> type) {
            return query(type, null, null, orderBy);
        }
    }

    static <T> List<T> query(Class<T> type, String where, String[] args, String orderBy) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = db.query(table(type), null, where, args, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                T row = type.getDeclaredConstructor().newInstance();
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndex(field.getName().toLowerCase());
                    if (index < 0 || cursor.isNull(index)) continue;
                    Class<?> t = field.getType();
                    if (t == String.class) field.set(row, cursor.getString(index));
                    else if (t == long.class || t == Long.class) field.set(row, cursor.getLong(index));
                    else if (t == int.class || t == Integer.class) field.set(row, cursor.getInt(index));
                    else if (t == boolean.class || t == Boolean.class) field.set(row, cursor.getInt(index) != 0);
                    else if (t == float.class || t == Float.class) field.set(row, cursor.getFloat(index));
                    else if (t == double.class || t == Double.class) field.set(row, cursor.getDouble(index));
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return rows;
    }

    /** Inserts the model, or updates its row when its id is already stored; sets the id. */
    public static boolean save(LitePalSupport model) {
        Class<?> type = model.getClass();
        String table = table(type);
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field field : columns(type)) {
                if (field.getName().equalsIgnoreCase("id")) {
                    idField = field;
                    continue;
                }
                Object value = field.get(model);
                String name = field.getName().toLowerCase();
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Float || value instanceof Double) values.put(name, ((Number) value).doubleValue());
                else if (value instanceof Number) values.put(name, ((Number) value).longValue());
                else values.put(name, value.toString());
            }
            long id = idField == null ? 0 : ((Number) idField.get(model)).longValue();
            if (id > 0 && db.update(table, values, "id = ?", new String[]{String.valueOf(id)}) > 0) {
                return true;
            }
            long newId = db.insert(table, null, values);
            if (newId == -1) return false;
            if (idField != null) {
                if (idField.getType() == int.class) idField.set(model, (int) newId);
                else idField.set(model, newId);
            }
            return true;
        } catch (IllegalAccessException e) {
            // Reflection failures throw here, whereas real LitePal's save() catches errors and
            // returns false.
            throw new RuntimeException(e);
        }
    }

    static String table(Class<?> type) {
        String table = type.getSimpleName().toLowerCase();
        synchronized (created) {
            if (created.add(type)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                        .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : columns(type)) {
                    if (field.getName().equalsIgnoreCase("id")) continue;
                    Class<?> t = field.getType();
                    String sqlType = t == String.class ? "TEXT"
                            : t == float.class || t == double.class || t == Float.class || t == Double.class ? "REAL"
                            : "INTEGER";
                    sql.append(", ").append(field.getName().toLowerCase()).append(' ').append(sqlType);
                }
                db.execSQL(sql.append(')').toString());
            }
        }
        return table;
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Only public fields become columns, and of those only primitives, numbers, strings and
        // booleans; real LitePal also maps private fields and types such as Date and byte[].
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
            Class<?> t = field.getType();
            if (t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class) {
                fields.add(field);
            }
        }
        return fields;
    }
}
