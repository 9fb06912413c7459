// Stand-in for DBFlow 4.x's SQLOperator (com.raizlabs.android.dbflow.sql.language): a condition
// that writes itself into a WHERE clause, its values as SQL parameters.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLOperator {
    /** Appends the condition to query, with a ? for each value, and the values to args. */
    void appendConditionToQuery(StringBuilder query, List<String> args);
}
