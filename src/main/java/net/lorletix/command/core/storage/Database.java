package net.lorletix.command.core.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.lorletix.command.core.config.ConfigFile;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.mariadb.jdbc.Driver;

import org.bukkit.plugin.Plugin;

/**
 * Data access. The only way to a datum is SQL: a local H2 file opened in MySQL compatibility mode, or a real MySQL/MariaDB
 * database if the operator configured one and it answers. A MySQL that is configured but not reachable does not down
 * the plugin with it: when storage.fallback-to-local is on (the default), the server falls back to H2 and keeps
 * running.
 */
public final class Database {

    private final Plugin plugin;
    private final HikariDataSource dataSource;
    private final boolean usingLocalFile;
    private final String description;
    private final boolean logSql;

    /**
     * Each table name is the sanitized prefix plus a fixed suffix, e.g. "sc_players". Schema reads
     * them from this object.
     */
    public final String tPlayers;
    public final String tVariables;
    public final String tCooldowns;
    public final String tStats;
    public final String tLog;
    public final String tEdits;
    public final String tMeta;

    public Database(Plugin plugin, ConfigFile config) {
        this(plugin, config, true);
    }

    /**
     * @param allowMysql Premium flag: without it the operator's request for MySQL is
     *        refused and the data stays on the local H2 file.
     */
    public Database(Plugin plugin, ConfigFile config, boolean allowMysql) {
        this.plugin = plugin;
        // The prefix is pasted into SQL as part of table names and cannot be a bound parameter, so
        // only [a-z0-9_] survives.
        String prefix = safePrefix(config == null ? "sc_" : config.getString("storage.table-prefix", "sc_"));
        this.logSql = config != null && config.getBool("logging.log-sql", false);
        this.tPlayers = prefix + "players";
        this.tVariables = prefix + "variables";
        this.tCooldowns = prefix + "cooldowns";
        this.tStats = prefix + "stats";
        this.tLog = prefix + "log";
        this.tEdits = prefix + "edits";
        this.tMeta = prefix + "meta";

        boolean mysqlWanted = config != null && config.getBool("storage.mysql.enabled", false);
        // Without the flag, the config request for MySQL is ignored and local H2 is used.
        if (mysqlWanted && !allowMysql) {
            mysqlWanted = false;
            plugin.getLogger().info("Storage: MySQL is part of the Premium edition. "
                    + "This server carries on with the local database, with all its data.");
        }
        // Fallback is on by default, and also when there is no config at all.
        boolean allowFallback = config == null || config.getBool("storage.fallback-to-local", true);

        HikariDataSource source = null;
        boolean local = false;
        String describe = "";

        if (mysqlWanted) {
            try {
                source = this.openMySql(config);
                // Built only after the connection succeeded. On failure, describe stays empty and
                // the local branch overwrites it.
                describe = "MySQL/MariaDB " + config.getString("storage.mysql.host", "127.0.0.1")
                        + ":" + config.getInt("storage.mysql.port", 3306) + "/"
                        + config.getString("storage.mysql.database", "shadowcommand");
                plugin.getLogger().info("Storage: connected to " + describe + ".");
            } catch (Exception failure) {
                // the security net: unless the fallback is switched off, a MySQL
                // that does not answer does not take the server down.
                if (!allowFallback) {
                    throw new IllegalStateException("MySQL is unreachable and storage.fallback-to-local "
                            + "is false: the plugin cannot start", failure);
                }
                plugin.getLogger().warning("Storage: MySQL unreachable ("
                        + describe(failure) + "); falling back to the local database.");
            }
        }

        // Reached when MySQL was not wanted, was refused, or failed with fallback allowed.
        if (source == null) {
            source = this.openLocalOrRecover(config);
            local = true;
            describe = "local H2 file (data/commands.mv.db)";
            plugin.getLogger().info("Storage: local H2 database in plugins/" + plugin.getName()
                    + "/data/ (MySQL compatible). Set storage.mysql.enabled: true in config.yml"
                    + " to use a real MySQL.");
        }

        this.dataSource = source;
        this.usingLocalFile = local;
        this.description = describe;
        // Last, because Schema reads the table names and the data source, which are set just
        // above.
        this.createSchema();
    }

    /**
     * Example: "My-Pref!" becomes "mypref". Blank input, or input with nothing allowed in it,
     * gives "sc_".
     */
    private static String safePrefix(String raw) {
        if (raw == null || raw.isBlank()) return "sc_";
        StringBuilder out = new StringBuilder(raw.length());
        for (char c : raw.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') out.append(c);
        }
        return out.isEmpty() ? "sc_" : out.toString();
    }

    private HikariDataSource openMySql(ConfigFile config) throws SQLException {
        String host = config.getString("storage.mysql.host", "127.0.0.1");
        int port = config.getInt("storage.mysql.port", 3306);
        String name = config.getString("storage.mysql.database", "shadowcommand");
        String parameters = config.getString("storage.mysql.parameters",
                "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC&characterEncoding=utf8");
        HikariConfig hikari = this.pool(config);
        // the bundled MariaDB driver, not one taken from the server.
        hikari.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + name + "?" + parameters);
        hikari.setDriverClassName(Driver.class.getName());
        hikari.setUsername(config.getString("storage.mysql.username", "root"));
        hikari.setPassword(config.getString("storage.mysql.password", ""));
        HikariDataSource source = new HikariDataSource(hikari);
        // a connection is opened here, to detect at once whether the server is reachable.
        try (Connection probe = source.getConnection()) {
            probe.getMetaData();
        } catch (SQLException failure) {
            source.close();
            throw failure;
        }
        return source;
    }

    /**
     * Opens the local file; if it turns out to be unreadable it is set aside under a
     * new name and a new one is created, so the server still starts.
     */
    private HikariDataSource openLocalOrRecover(ConfigFile config) {
        try {
            return this.openLocal(config);
        } catch (Exception failure) {
            // The same path openLocal uses: H2 appends ".mv.db" to the base name "commands".
            File file = new File(new File(this.plugin.getDataFolder(), "data"), "commands.mv.db");
            // No file means the failure was not caused by an unreadable database, so it
            // propagates. Checked exceptions are wrapped.
            if (!file.isFile()) {
                throw failure instanceof RuntimeException r ? r : new IllegalStateException(failure);
            }
            File aside = new File(file.getParentFile(), "commands.unreadable.mv.db");
            int n = 2;
            while (aside.exists()) aside = new File(file.getParentFile(), "commands.unreadable-" + n++ + ".mv.db");
            if (!file.renameTo(aside)) {
                throw new IllegalStateException("The local database is unreadable ("
                        + describe(failure) + ") and cannot be moved: "
                        + file.getAbsolutePath(), failure);
            }
            this.plugin.getLogger().warning("The local database was unreadable (" + describe(failure)
                    + "). It has been set aside as '" + aside.getName()
                    + "' and a new one was created: the server starts anyway.");
            // Second attempt on a fresh file. A failure here propagates and is not recovered
            // again.
            return this.openLocal(config);
        }
    }

    private HikariDataSource openLocal(ConfigFile config) {
        File folder = new File(this.plugin.getDataFolder(), "data");
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("Could not create the folder " + folder.getAbsolutePath());
        }
        // Forward slashes keep Windows paths valid inside the JDBC URL.
        String path = new File(folder, "commands").getAbsolutePath().replace('\\', '/');
        // DB_CLOSE_ON_EXIT=FALSE: H2 does not close the database on JVM shutdown; the pool is closed by close().
        StringBuilder url = new StringBuilder("jdbc:h2:file:").append(path)
                .append(";MODE=MySQL").append(";DATABASE_TO_LOWER=TRUE")
                .append(";CASE_INSENSITIVE_IDENTIFIERS=TRUE").append(";DB_CLOSE_ON_EXIT=FALSE");
        // opt-in only: AUTO_SERVER opens a TCP listener.
        if (config != null && config.getBool("storage.h2.auto-server", false)) url.append(";AUTO_SERVER=TRUE");
        HikariConfig hikari = this.pool(config);
        hikari.setJdbcUrl(url.toString());
        hikari.setDriverClassName(org.h2.Driver.class.getName());
        hikari.setUsername("sa");
        hikari.setPassword("");
        return new HikariDataSource(hikari);
    }

    private HikariConfig pool(ConfigFile config) {
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("ShadowCommand-Pool");
        // Defaults when there is no config or the key is missing: 10 max, 2 idle, 10 s connect, 10
        // min idle, 30 min lifetime.
        hikari.setMaximumPoolSize(config == null ? 10 : config.getInt("storage.pool.maximum-pool-size", 10));
        hikari.setMinimumIdle(config == null ? 2 : config.getInt("storage.pool.minimum-idle", 2));
        hikari.setConnectionTimeout(config == null ? 10_000L : config.getLong("storage.pool.connection-timeout-ms", 10_000L));
        hikari.setIdleTimeout(config == null ? 600_000L : config.getLong("storage.pool.idle-timeout-ms", 600_000L));
        hikari.setMaxLifetime(config == null ? 1_800_000L : config.getLong("storage.pool.max-lifetime-ms", 1_800_000L));
        // Pool construction gives up after the same time a single connection attempt is allowed.
        hikari.setInitializationFailTimeout(hikari.getConnectionTimeout());
        return hikari;
    }

    /** The exception's message, or its class name when the message is missing or blank. */
    private static String describe(Exception exception) {
        String message = exception.getMessage();
        return (message == null || message.isBlank()) ? exception.getClass().getSimpleName() : message;
    }

    private void createSchema() {
        try (Connection connection = this.dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // Order matters: tables, then the indexes on them, then the column migration for older
            // databases.
            for (String sql : Schema.statements(this)) statement.executeUpdate(sql);
            // indexes are created after the tables they belong to.
            Schema.createIndexes(this, statement);
            // databases that already exist do not re-run the CREATE: their missing columns are added here.
            Schema.migrate(this, connection);
        } catch (SQLException failure) {
            throw new IllegalStateException("Could not create the database schema: "
                    + failure.getMessage(), failure);
        }
    }

    /**
     * A pooled connection, for work that is not a single "update" or "query". Close it: it goes back to the pool.
     */
    public Connection connection() throws SQLException {
        return this.dataSource.getConnection();
    }

    // === operations ============================================================

    /** INSERT/UPDATE/DELETE. Returns the number of affected rows, or -1 on error (already logged). */
    public int update(String sql, Object... parameters) {
        // Only the statement text is logged, never the bound parameters.
        if (this.logSql) this.plugin.getLogger().info("[sql] " + sql);
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            return statement.executeUpdate();
        } catch (SQLException failure) {
            this.plugin.getLogger().warning("SQL update failed (" + failure.getMessage() + "): " + sql);
            // -1 tells an error apart from an update that matched 0 rows.
            return -1;
        }
    }

    /** INSERT that returns the generated key (-1 if there is none or on error). */
    public long insert(String sql, Object... parameters) {
        if (this.logSql) this.plugin.getLogger().info("[sql] " + sql);
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, parameters);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // Only the first column of the first generated key is read.
                return keys.next() ? keys.getLong(1) : -1L;
            }
        } catch (SQLException failure) {
            this.plugin.getLogger().warning("SQL insert failed (" + failure.getMessage() + "): " + sql);
            return -1L;
        }
    }

    /**
     * Reads many rows; reader turns each ResultSet row into something, null results are skipped.
     * On error the rows read so far are returned (the error is logged).
     */
    public <T> List<T> query(String sql, RowReader<T> reader, Object... parameters) {
        if (this.logSql) this.plugin.getLogger().info("[sql] " + sql);
        List<T> result = new ArrayList<>();
        try (Connection connection = this.dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    T value = reader.read(rows);
                    // A reader can return null to leave a row out.
                    if (value != null) result.add(value);
                }
            }
        } catch (SQLException failure) {
            this.plugin.getLogger().warning("SQL query failed (" + failure.getMessage() + "): " + sql);
        }
        return result;
    }

    /**
     * Reads just the first matching row (null if none).
     */
    public <T> T first(String sql, RowReader<T> reader, Object... parameters) {
        // Reads the whole result and keeps the first row; a LIMIT in the SQL avoids reading the
        // rest.
        List<T> rows = this.query(sql, reader, parameters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Runs work in one SQL transaction (all-or-nothing). Returns false if it failed and was rolled back.
     */
    public boolean transaction(Consumer<Connection> work) {
        try (Connection connection = this.dataSource.getConnection()) {
            // Restored in finally, so the connection goes back to the pool in its earlier
            // auto-commit mode.
            boolean previous = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                // A Consumer cannot throw SQLException, so work must wrap it. Any exception rolls
                // back.
                work.accept(connection);
                connection.commit();
                return true;
            } catch (Exception failure) {
                // If the rollback itself throws, the outer catch handles it and logs it as "Could
                // not open a transaction".
                connection.rollback();
                this.plugin.getLogger().warning("Transaction rolled back: " + failure.getMessage());
                return false;
            } finally {
                connection.setAutoCommit(previous);
            }
        } catch (SQLException failure) {
            this.plugin.getLogger().warning("Could not open a transaction: " + failure.getMessage());
            return false;
        }
    }

    public static void bind(PreparedStatement statement, Object... parameters) throws SQLException {
        if (parameters == null) return;
        // JDBC parameter indexes start at 1. A null array binds nothing.
        for (int i = 0; i < parameters.length; i++) statement.setObject(i + 1, parameters[i]);
    }

    /** true if the plugin uses its own local database. */
    public boolean usingLocalFile() {
        return this.usingLocalFile;
    }

    /** The connected database, human readable. */
    public String description() {
        return this.description;
    }

    public void close() {
        // Safe to call twice: a pool that is already closed is left alone.
        if (this.dataSource != null && !this.dataSource.isClosed()) this.dataSource.close();
    }

    @FunctionalInterface
    public interface RowReader<T> { T read(ResultSet row) throws SQLException; }
}
