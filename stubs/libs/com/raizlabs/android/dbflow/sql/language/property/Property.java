// Stand-in for DBFlow 4.x's Property (com.raizlabs.android.dbflow.sql.language.property): a
// column of a model's table, making conditions on it.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.Operator;

public class Property<T> implements IProperty {
    private final String columnName;

    /** table is the model class; the column is named without it. */
    public Property(Class<?> table, String columnName) {
        this.columnName = columnName;
    }

    /** column = value, the value bound as an SQL parameter. */
    public Operator<T> eq(T value) {
        return new Operator<>(columnName, value);
    }
}
