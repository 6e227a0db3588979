// Stand-in for the platform's QFilter: property p is column fp; a path x.id is the reference column fx;
// any other path a.rest follows the reference column fa into table t_sch_a.
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.db.SqlBuilder;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public void appendTo(SqlBuilder sql) {
        appendTo(sql, property);
    }

    private void appendTo(SqlBuilder sql, String path) {
        int dot = path.indexOf('.');
        if (dot < 0 || path.substring(dot + 1).equals("id")) {
            String column = "f" + (dot < 0 ? path : path.substring(0, dot));
            sql.appendIn(column, "in".equals(cp) ? ((Collection<?>) value).toArray() : new Object[]{value});
            return;
        }
        String reference = path.substring(0, dot);
        sql.append("f" + reference + " in (select fid from t_sch_" + reference + " where ");
        appendTo(sql, path.substring(dot + 1));
        sql.append(")");
    }
}
