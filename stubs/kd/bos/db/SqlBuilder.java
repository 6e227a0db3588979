// Stand-in for the platform's SqlBuilder: SQL text with ? parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0) {
            return append("1 = 0");
        }
        Collections.addAll(params, values);
        return append(field + " in (" + "?,".repeat(values.length - 1) + "?)");
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
