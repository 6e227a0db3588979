// Stand-in for the platform's DBRoute: every route leads to the one database of DB.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = of("basedata");

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
