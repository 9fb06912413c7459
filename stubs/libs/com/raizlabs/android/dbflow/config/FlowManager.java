// Stand-in for DBFlow 4.x's FlowManager (com.raizlabs.android.dbflow.config): one SQLite database
// and the model adapters found by name (model class + "Adapter").
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.HashMap;
import java.util.Map;

public class FlowManager {
    private static DatabaseDefinition database;
    private static final Map<Class<?>, ModelAdapter<?>> adapters = new HashMap<>();

    /** Opens (or creates) the app's database. */
    public static synchronized void init(Context context) {
        if (database == null)
            database = new DatabaseDefinition(context.openOrCreateDatabase("AppDatabase.db", Context.MODE_PRIVATE, null));
    }

    public static synchronized DatabaseDefinition getDatabaseForTable(Class<?> table) {
        if (database == null)
            throw new IllegalStateException("FlowManager.init(Context) has not been called");
        return database;
    }

    /** The adapter named after the model class; its table is created on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> ModelAdapter<T> getModelAdapter(Class<T> modelClass) {
        ModelAdapter<T> adapter = (ModelAdapter<T>) adapters.get(modelClass);
        if (adapter == null) {
            DatabaseDefinition db = getDatabaseForTable(modelClass);
            try {
                Class<?> c = Class.forName(modelClass.getName() + "Adapter", true, modelClass.getClassLoader());
                adapter = (ModelAdapter<T>) c.getConstructor(DatabaseDefinition.class).newInstance(db);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No model adapter for " + modelClass.getName(), e);
            }
            db.getWritableDatabase().execSQL(adapter.getCreationQuery());
            adapters.put(modelClass, adapter);
        }
        return adapter;
    }
}
