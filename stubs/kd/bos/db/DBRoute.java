// Stand-in of the host platform API: names a database; its JDBC URL is the system property db.<route>.url.
package kd.bos.db;

public class DBRoute {
    final String route;

    private DBRoute(String route) {
        this.route = route;
    }

    public static DBRoute of(String route) {
        return new DBRoute(route);
    }
}
