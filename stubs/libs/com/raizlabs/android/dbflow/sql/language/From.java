// Stand-in for DBFlow 4.x's From/Where (com.raizlabs.android.dbflow.sql.language): a SELECT or
// DELETE on a model's table, its conditions' values bound as SQL parameters.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class From<T> {
    private final String statement;
    private final Class<T> table;
    private final List<SQLOperator> conditions = new ArrayList<>();

    From(String statement, Class<T> table) {
        this.statement = statement;
        this.table = table;
    }

    public From<T> where(SQLOperator... operators) {
        conditions.addAll(Arrays.asList(operators));
        return this;
    }

    private String build(String head, List<String> args) {
        StringBuilder query = new StringBuilder(head).append(" FROM ")
                .append(FlowManager.getModelAdapter(table).getTableName());
        for (int i = 0; i < conditions.size(); i++) {
            query.append(i == 0 ? " WHERE " : " AND ");
            conditions.get(i).appendConditionToQuery(query, args);
        }
        return query.toString();
    }

    private static DatabaseWrapper database(Class<?> table) {
        return FlowManager.getDatabaseForTable(table).getWritableDatabase();
    }

    public List<T> queryList() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<String> args = new ArrayList<>();
        String query = build(statement, args);
        List<T> models = new ArrayList<>();
        try (FlowCursor cursor = database(table).rawQuery(query, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                models.add(model);
            }
        }
        return models;
    }

    /** The first row, or null when there is none. */
    public T querySingle() {
        List<T> models = queryList();
        return models.isEmpty() ? null : models.get(0);
    }

    /** True when at least one row matches. */
    public boolean hasData(DatabaseWrapper wrapper) {
        List<String> args = new ArrayList<>();
        String query = build("SELECT COUNT(*)", args);
        try (FlowCursor cursor = wrapper.rawQuery(query, args.toArray(new String[0]))) {
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        }
    }

    /** Runs the statement (a DELETE) without reading rows. */
    public void execute() {
        List<String> args = new ArrayList<>();
        DatabaseStatement compiled = database(table).compileStatement(build(statement, args));
        try {
            for (int i = 0; i < args.size(); i++) compiled.bindStringOrNull(i + 1, args.get(i));
            compiled.executeUpdateDelete();
        } finally {
            compiled.close();
        }
    }
}
