// Stand-in for DBFlow 4.x's ModelAdapter (com.raizlabs.android.dbflow.structure): the abstract
// table mapping that a model's adapter fills in, and the save/insert/update/delete/exists built
// on it.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public abstract class ModelAdapter<T> {
    private final DatabaseDefinition databaseDefinition;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract Class<T> getModelClass();
    public abstract T newInstance();
    public abstract String getTableName();
    public abstract IProperty[] getAllColumnProperties();
    public abstract Property getProperty(String columnName);
    public abstract OperatorGroup getPrimaryConditionClause(T model);
    public abstract void loadFromCursor(FlowCursor cursor, T model);
    public abstract boolean exists(T model, DatabaseWrapper wrapper);
    public abstract void bindToInsertStatement(DatabaseStatement statement, T model, int startIndex);
    public abstract void bindToUpdateStatement(DatabaseStatement statement, T model);
    public abstract void bindToDeleteStatement(DatabaseStatement statement, T model);
    public abstract String getCompiledStatementQuery();
    public abstract String getCreationQuery();
    public abstract String getUpdateStatementQuery();
    public abstract String getDeleteStatementQuery();

    public boolean exists(T model) {
        return exists(model, databaseDefinition.getWritableDatabase());
    }

    /** Updates the model's row when it exists, else inserts it. */
    public boolean save(T model) {
        return exists(model) ? update(model) : insert(model) != -1;
    }

    /** The new row id, or -1 when the insert failed. */
    public long insert(T model) {
        DatabaseStatement statement = databaseDefinition.getWritableDatabase().compileStatement(getCompiledStatementQuery());
        try {
            bindToInsertStatement(statement, model, 0);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    public boolean update(T model) {
        DatabaseStatement statement = databaseDefinition.getWritableDatabase().compileStatement(getUpdateStatementQuery());
        try {
            bindToUpdateStatement(statement, model);
            return statement.executeUpdateDelete() > 0;
        } finally {
            statement.close();
        }
    }

    public boolean delete(T model) {
        DatabaseStatement statement = databaseDefinition.getWritableDatabase().compileStatement(getDeleteStatementQuery());
        try {
            bindToDeleteStatement(statement, model);
            return statement.executeUpdateDelete() > 0;
        } finally {
            statement.close();
        }
    }
}
