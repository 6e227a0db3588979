// Stand-in for the platform's DBRoute: every route leads to the one database of DB.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute();

    public static DBRoute of(String name) {
        return basedata;
    }
}
