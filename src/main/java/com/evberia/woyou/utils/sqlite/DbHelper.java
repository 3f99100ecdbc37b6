package com.evberia.woyou.utils.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.logic.model.TrafficModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.sqlite.annotation.Bean;
import com.evberia.woyou.utils.sqlite.annotation.Id;
import com.evberia.woyou.utils.sqlite.annotation.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 实体类（{@link Bean}）的数据库。
 * <p>
 * 表由实体类的注解生成：表名取 {@link Bean#name()}（为空时取类名），每个非静态、
 * 非 {@link Transient} 的字段是一列，列名即字段名，{@link Id} 字段为主键。
 * 数据库文件第一次打开时建好 BEANS 中所有实体类的表。
 * 用完后调用 {@link #close()}。
 */
public class DbHelper {
    private static final String TAG = "DbHelper";

    /**
     * 实体类所在的数据库文件（BEANS 中的实体类都没有指定 catalog）
     */
    private static final String DATABASE_NAME = "woyoubean.db";

    /**
     * onCreate runs only when the file is first created, and onUpgrade does nothing. Tables in an
     * existing file are never altered by changes to BEANS or to bean fields.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * 由本类建表的实体类
     */
    private static final Class<?>[] BEANS = { TrafficModel.class };

    private final SQLiteOpenHelper mOpenHelper;

    public DbHelper() {
        // The database file is opened lazily by the first query or statement, not here.
        mOpenHelper = new SQLiteOpenHelper(WoYouApp.getContext(), DATABASE_NAME, null,
                DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> bean : BEANS) {
                    // Each statement uses IF NOT EXISTS, so a table that is already present is
                    // kept as it is.
                    db.execSQL(createTableSql(bean));
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * 查询第一行第一列
     * @param sql 查询语句
     * @param type 结果的类型，如 int.class、String.class
     * @return 结果；没有结果或出错时为null
     */
    @SuppressWarnings("unchecked")
    public <T> T queryForColumn(String sql, Class<T> type) {
        Cursor cursor = null;
        try {
            // rawQuery gets no bind arguments, so sql must be complete as given.
            cursor = mOpenHelper.getWritableDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // Types that readColumn does not list are read as text, whatever T is.
                return (T) readColumn(cursor, 0, type);
            }
            return null;
        } catch (SQLException e) {
            Log.error(TAG, "queryForColumn failed: " + sql, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 执行一条不返回结果的语句，出错时只记日志
     */
    public void execSQL(String sql) {
        try {
            mOpenHelper.getWritableDatabase().execSQL(sql);
        } catch (SQLException e) {
            Log.error(TAG, "execSQL failed: " + sql, e);
        }
    }

    /**
     * 查询实体类的表，每行生成一个实体对象，列按名字填入同名字段
     * @param beanClass 实体类
     * @param columns 要查的列，null为全部
     * @param selection 条件，null为全部行
     * @param selectionArgs 条件中?的值
     * @return 实体列表；出错时为null
     */
    public <T> List<T> queryForList(Class<T> beanClass, String[] columns, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // A null columns array selects every column, and a null selection selects every row.
            cursor = mOpenHelper.getWritableDatabase().query(tableName(beanClass), columns,
                    selection, selectionArgs, null, null, null);
            List<T> list = new ArrayList<T>();
            while (cursor.moveToNext()) {
                // The bean needs an accessible no-argument constructor; otherwise the catches
                // below return null for the whole query.
                T bean = beanClass.newInstance();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Columns with no field of the same name are skipped. A NULL value leaves the
                    // field at its default from the constructor.
                    Field field = findColumnField(beanClass, cursor.getColumnName(i));
                    Object value = field == null ? null : readColumn(cursor, i, field.getType());
                    if (value != null) {
                        // Fields may be private, so access is opened before setting.
                        field.setAccessible(true);
                        field.set(bean, value);
                    }
                }
                list.add(bean);
            }
            return list;
        } catch (SQLException e) {
            Log.error(TAG, "queryForList failed: " + beanClass.getName(), e);
            return null;
        } catch (InstantiationException e) {
            Log.error(TAG, "queryForList failed: " + beanClass.getName(), e);
            return null;
        } catch (IllegalAccessException e) {
            Log.error(TAG, "queryForList failed: " + beanClass.getName(), e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 关闭数据库
     */
    public void close() {
        mOpenHelper.close();
    }

    /**
     * 实体类的表名
     */
    static String tableName(Class<?> beanClass) {
        Bean bean = beanClass.getAnnotation(Bean.class);
        // An absent annotation or an empty name falls back to the simple class name, for example
        // "TrafficModel".
        if (bean == null || bean.name().length() == 0) {
            return beanClass.getSimpleName();
        }
        return bean.name();
    }

    /**
     * 实体类中对应表列的字段（含父类字段），父类的在前
     */
    static List<Field> columnFields(Class<?> beanClass) {
        List<Field> fields = new ArrayList<Field>();
        // The walk climbs the superclass chain and stops before Object, so Object's own fields are
        // never columns.
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<Field>();
            for (Field field : c.getDeclaredFields()) {
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // excluded along with static and @Transient ones.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                        && field.getAnnotation(Transient.class) == null) {
                    own.add(field);
                }
            }
            // Each class's fields are inserted at the front, so superclass columns come first.
            // Within one class the order is whatever getDeclaredFields returns.
            fields.addAll(0, own);
        }
        return fields;
    }

    private static Field findColumnField(Class<?> beanClass, String column) {
        for (Field field : columnFields(beanClass)) {
            // The first field with that name wins, which is the superclass field when both classes
            // declare the same name.
            if (field.getName().equals(column)) {
                return field;
            }
        }
        return null;
    }

    /**
     * 由实体类生成建表语句，如
     * CREATE TABLE traffic (id INTEGER PRIMARY KEY AUTOINCREMENT, traffic INTEGER, lastDate TEXT, netType TEXT)
     */
    static String createTableSql(Class<?> beanClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(beanClass)).append(" (");
        List<Field> fields = columnFields(beanClass);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            String type = columnType(field.getType());
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(field.getName()).append(' ').append(type);
            Id id = field.getAnnotation(Id.class);
            if (id != null) {
                sql.append(" PRIMARY KEY");
                // SQLite allows AUTOINCREMENT only on an INTEGER PRIMARY KEY, so any other column
                // type gets a plain primary key.
                if (id.isAuto() && "INTEGER".equals(type)) {
                    sql.append(" AUTOINCREMENT");
                }
            }
        }
        return sql.append(")").toString();
    }

    private static String columnType(Class<?> type) {
        // Booleans are stored as INTEGER; readColumn turns any non-zero value back into true.
        if (type == int.class || type == Integer.class || type == long.class
                || type == Long.class || type == short.class || type == Short.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class
                || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        // Every other type, such as String, char or Date, is stored as TEXT and read back with
        // getString.
        return "TEXT";
    }

    /**
     * 按字段类型读取一列，值为NULL时为null
     */
    private static Object readColumn(Cursor cursor, int index, Class<?> type) {
        // SQL NULL comes back as null, so queryForList leaves that field untouched.
        if (cursor.isNull(index)) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        }
        if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        }
        if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        }
        if (type == byte[].class) {
            return cursor.getBlob(index);
        }
        return cursor.getString(index);
    }
}
