// Stand-in of the host platform API: runs SQL over JDBC on the route's database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DB {
    public static boolean execute(DBRoute route, SqlBuilder sql) {
        try (Connection conn = DriverManager.getConnection(System.getProperty("db." + route.route + ".url"));
                PreparedStatement statement = conn.prepareStatement(sql.sql.toString())) {
            for (int i = 0; i < sql.params.size(); i++) {
                statement.setObject(i + 1, sql.params.get(i));
            }
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
