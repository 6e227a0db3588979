// Stand-in for the platform's ORM: entity sch_x is table t_sch_x, property p is column fp.
package kd.bos.orm;

import java.sql.ResultSetMetaData;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        return query(entity, null, filters);
    }

    /**
     * Here the table and columns come from the entity and property names alone, while the
     * platform's ORM takes them from the entity's metadata.
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        String columns = selectFields == null ? "*" : ("f" + selectFields.replace(" ", "").replace(",", ",f"));
        SqlBuilder sql = new SqlBuilder().append("select " + columns + " from t_" + entity + " where 1 = 1");
        for (QFilter filter : filters) {
            sql.append(" and ");
            filter.appendTo(sql);
        }
        return DB.query(DBRoute.basedata, sql, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            DynamicObjectCollection rows = new DynamicObjectCollection();
            while (rs.next()) {
                DynamicObject row = new DynamicObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase().substring(1), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
