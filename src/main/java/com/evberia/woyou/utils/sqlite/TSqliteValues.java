package com.evberia.woyou.utils.sqlite;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.evberia.woyou.utils.sqlite.annotation.Id;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 由实体对象生成批处理操作（ContentResolver.applyBatch）。
 * 每个非静态、非 {@link com.evberia.woyou.utils.sqlite.annotation.Transient} 的字段是一列，
 * 列名即字段名；自增的 {@link Id} 字段由数据库生成，不写入。
 */
public class TSqliteValues {

    /** 操作类型：插入 */
    private static final int OPERATION_INSERT = 1;

    /**
     * 为每个实体生成一个操作
     * @param uri 表的地址
     * @param beans 实体列表
     * @param operation 操作类型，现只有 OPERATION_INSERT
     * @param selection 条件（插入时不用）
     * @param selectionArgs 条件中?的值（插入时不用）
     */
    public static ArrayList<ContentProviderOperation> generateOperations(Uri uri,
            List<?> beans, int operation, String selection, String[] selectionArgs) {
        // Only inserts are built, so selection and selectionArgs are never read; any other
        // operation code fails before any work is done.
        if (operation != OPERATION_INSERT) {
            throw new IllegalArgumentException("unknown operation " + operation);
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Object bean : beans) {
            // One insert per bean, in list order; an empty list gives an empty batch, and a null
            // bean fails in toValues on getClass().
            operations.add(ContentProviderOperation.newInsert(uri).withValues(toValues(bean)).build());
        }
        return operations;
    }

    /**
     * 实体的列值
     */
    private static ContentValues toValues(Object bean) {
        ContentValues values = new ContentValues();
        for (Field field : DbHelper.columnFields(bean.getClass())) {
            Id id = field.getAnnotation(Id.class);
            // An auto-increment id is left out so the database assigns it; a non-auto Id field is
            // written like any other column.
            if (id != null && id.isAuto()) {
                continue;
            }
            Object value;
            try {
                // Needed because entity fields are usually private.
                field.setAccessible(true);
                value = field.get(bean);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            String key = field.getName();
            if (value == null) {
                // A null field is written as SQL NULL rather than left out, so the insert sets the
                // column explicitly.
                values.putNull(key);
            } else if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Short) {
                values.put(key, (Short) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            } else if (value instanceof Float) {
                values.put(key, (Float) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else {
                // Any other type (Byte, Character, an enum, a Date) is stored as its toString()
                // text, e.g. Byte 5 becomes "5".
                values.put(key, value.toString());
            }
        }
        return values;
    }
}
