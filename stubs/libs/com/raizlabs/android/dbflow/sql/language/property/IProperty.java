// Stand-in for DBFlow 4.x's IProperty (com.raizlabs.android.dbflow.sql.language.property): the
// common type of a table's column properties.
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
}
