/*
 * Static helpers run SQL against the accounts table, keyed by UUID, through the connection from
 * Main.SQL.getConnection(). createTable, the only instance method, must run before the others so
 * the table exists. createPlayer inserts a row only when exists finds none, getPassword returns
 * the stored ciphertext for Login to decrypt, and delAccount removes a row. Each method catches
 * SQLException and logs the method name and the error. It then returns no change, false or null
 * instead of throwing.
 */
package me.solremex.authvh.database;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import me.solremex.authvh.Main;
import me.solremex.authvh.cryptography.AES256;

import org.bukkit.entity.Player;

public class DBUpdate {

    public static void createPlayer(Player player, String password) {
        try {
            UUID uuid = player.getUniqueId();

            // Checking first avoids a primary-key clash on UUID; a player who already has a row
            // keeps the original row and password.
            if (!exists(uuid)) {
                try (PreparedStatement preparedStatement = Main.SQL.getConnection().prepareStatement("INSERT INTO accounts (REGISTER_DATE, NAME, UUID, ADDRESS, PASSWORD) VALUES (?, ?, ?, ?, ?)")) {

                    // The DATE column keeps only the calendar day of the current time.
                    preparedStatement.setDate(1, new Date(System.currentTimeMillis()));
                    preparedStatement.setString(2, player.getName());
                    preparedStatement.setString(3, uuid.toString());
                    preparedStatement.setString(4, player.getAddress().getAddress().getHostAddress());
                    // the password is stored encrypted with Secret.key and the player's UUID as key
                    preparedStatement.setString(5, AES256.encrypt(password, uuid.toString()));

                    preparedStatement.executeUpdate();
                }
            }

        } catch (SQLException exception) {
            Main.getInstance().getLogger().warning("Error in method: createPlayer");
            Main.getInstance().getLogger().warning("Error database: " + exception);
        }
    }

    public static boolean exists(UUID uuid) {
        // The whole row is fetched, but only whether a first row exists matters.
        try (PreparedStatement preparedStatement = Main.SQL.getConnection().prepareStatement("SELECT * FROM accounts WHERE UUID=?")) {
            preparedStatement.setString(1, uuid.toString());

            ResultSet resultSet = preparedStatement.executeQuery();
            return resultSet.next();

        } catch (SQLException exception) {
            Main.getInstance().getLogger().warning("Error in method: exists");
            Main.getInstance().getLogger().warning("Error database: " + exception);
            // On a database error the account is reported as absent, so createPlayer would then
            // attempt the insert.
            return false;
        }
    }

    public static String getPassword(UUID uuid) {
        try (PreparedStatement preparedStatement = Main.SQL.getConnection().prepareStatement("SELECT PASSWORD FROM accounts WHERE UUID=?")) {
            preparedStatement.setString(1, uuid.toString());

            ResultSet resultSet = preparedStatement.executeQuery();
            // UUID is the primary key, so at most one row can match; no row falls through to the
            // null at the end.
            if (resultSet.next()) {
                return resultSet.getString("PASSWORD");
            }
        } catch (SQLException exception) {
            Main.getInstance().getLogger().warning("Error in method: getPassword");
            Main.getInstance().getLogger().warning("Error database: " + exception);
            return null;
        }

        return null;
    }

    public static void delAccount(UUID uuid) {
        try (PreparedStatement preparedStatement = Main.SQL.getConnection().prepareStatement("DELETE FROM accounts WHERE UUID=?")) {
            preparedStatement.setString(1, uuid.toString());
            // A UUID with no row is not an error here; the statement simply affects zero rows.
            preparedStatement.execute();
        } catch (SQLException exception) {
            Main.getInstance().getLogger().warning("Error in method: delAccount");
            Main.getInstance().getLogger().warning("Error database: " + exception);
        }
    }

    public void createTable() {
        try {
            // UUID is the primary key, so each player has at most one account row, and IF NOT
            // EXISTS lets this run repeatedly without touching existing data.
            PreparedStatement preparedStatement = Main.SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS accounts (REGISTER_DATE DATE,NAME VARCHAR(100),UUID VARCHAR(100),ADDRESS VARCHAR(100),PASSWORD VARCHAR(200),PRIMARY KEY (UUID))");
            preparedStatement.executeUpdate();
        } catch (SQLException exception) {
            Main.getInstance().getLogger().warning("Error in method: createTable");
            Main.getInstance().getLogger().warning("Error database: " + exception);
        }
    }
}
