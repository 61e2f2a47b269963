/*
 * Holds one JDBC connection for the plugin. connect opens it from the configured URL only when
 * none is held, and disconnect closes it and clears the field. DBUpdate reaches it through
 * Main.SQL.getConnection().
 */
package me.solremex.authvh.database;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;

import me.solremex.authvh.Main;

public class DBConnect {

    private Connection connection;

    public void connect() throws ClassNotFoundException, SQLException, IOException, NullPointerException {
        // Repeated calls do nothing while a connection is held; isConnected only tests whether the
        // field is set, not whether the link is still open.
        if (!isConnected()) {
            // "Settings.database" holds the JDBC connection URL
            connection = DriverManager.getConnection(Objects.requireNonNull(Main.getInstance().getConfig().getString("Settings.database")));
        }
    }

    public void disconnect() {
        if (isConnected()) {
            try {
                connection.close();
            } catch (SQLException exception) {
                Main.getInstance().getLogger().warning("Error database disconnect, exception: " + exception);
            }
            // The field is cleared even if close failed, so a later connect opens a fresh
            // connection.
            connection = null;
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    public Connection getConnection() {
        // Returns null before connect or after disconnect.
        return connection;
    }

}
