// Stand-in for DBFlow 4.x's BaseModel (com.raizlabs.android.dbflow.structure): a model that saves,
// deletes and checks itself through its ModelAdapter.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

public class BaseModel {
    @SuppressWarnings("unchecked")
    private ModelAdapter<BaseModel> adapter() {
        return (ModelAdapter<BaseModel>) FlowManager.getModelAdapter(getClass());
    }

    public boolean save() {
        return adapter().save(this);
    }

    public boolean delete() {
        return adapter().delete(this);
    }

    public boolean exists() {
        return adapter().exists(this);
    }
}
