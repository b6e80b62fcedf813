/*
 * Stand-in, not a real driver: SQL Server, Oracle and CUBRID servers can't be had on these machines.
 * This java.sql.Driver accepts the three URL forms that MigrationToolMain.getDBMSUrl builds and opens,
 * through the MariaDB driver, the MariaDB database of the same host, port and name (for Oracle the SID).
 */
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver implements Driver {

    // jdbc:sqlserver://IP:PORT;databaseName=DB, jdbc:oracle:thin:@IP:PORT:SID, jdbc:cubrid:IP:PORT:DB:::
    private static final Pattern[] URLS = {
            Pattern.compile("jdbc:sqlserver://([^:;]+):(\\d+);databaseName=(.+)"),
            Pattern.compile("jdbc:oracle:thin:@([^:]+):(\\d+):(.+)"),
            Pattern.compile("jdbc:cubrid:([^:]+):(\\d+):(.+):::")
    };

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Matcher match(String url) {
        for (Pattern pattern : URLS) {
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
                return matcher;
            }
        }
        return null;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = match(url);
        if (matcher == null) {
            return null;
        }
        // This stub opens a MariaDB database with the name lower-cased for every accepted URL,
        // unlike real SQL Server, Oracle and CUBRID drivers.
        return DriverManager.getConnection("jdbc:mariadb://" + matcher.group(1) + ":" + matcher.group(2) + "/" + matcher.group(3).toLowerCase(), info);
    }

    public boolean acceptsURL(String url) {
        return match(url) != null;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
