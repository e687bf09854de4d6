package net.lorletix.command.core.storage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The one place that knows what the database looks like.
 *
 * The tables are created with {@code IF NOT EXISTS}, and {@link #migrate}
 * records the schema version in the meta table.
 */
public final class Schema {

    /** The schema version written to the meta table. */
    public static final int VERSION = 1;

    private Schema() {}

    /**
     * Every table, in the order they have to exist.
     *
     * The column types are spelled out in each statement rather than behind a
     * dialect switch.
     */
    public static List<String> statements(Database db) {
        List<String> sql = new ArrayList<>();

        // uuid is sized for the 36-character textual UUID form: 32 hex digits plus 4 hyphens.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    uuid        VARCHAR(36)  NOT NULL,
                    name        VARCHAR(16),
                    first_seen  BIGINT       NOT NULL DEFAULT 0,
                    last_seen   BIGINT       NOT NULL DEFAULT 0,
                    PRIMARY KEY (uuid)
                )""".formatted(db.tPlayers));

        // Uniqueness of (scope, owner, name) is enforced only by the separate idx_sc_var_key
        // index, not by this table's own constraints; the primary key is the generated id.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    id          BIGINT       NOT NULL AUTO_INCREMENT,
                    scope       VARCHAR(16)  NOT NULL,
                    owner       VARCHAR(36)  NOT NULL,
                    name        VARCHAR(64)  NOT NULL,
                    -- "val" and not "value": VALUE is a reserved word in H2, and a column
                    -- called that cannot be created without quoting it everywhere.
                    val         TEXT,
                    vtype       VARCHAR(16)  NOT NULL DEFAULT 'TEXT',
                    expires_at  BIGINT       NOT NULL DEFAULT 0,
                    updated_at  BIGINT       NOT NULL DEFAULT 0,
                    PRIMARY KEY (id)
                )""".formatted(db.tVariables));

        // The composite key allows one row per owner and ckey, so storing a cooldown again for the
        // same pair needs the existing row removed or updated first.
        sql.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    owner       VARCHAR(36)  NOT NULL,
                    ckey        VARCHAR(128) NOT NULL,
                    expires_at  BIGINT       NOT NULL DEFAULT 0,
                    PRIMARY KEY (owner, ckey)
                )""".formatted(db.tCooldowns));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    id          VARCHAR(96)  NOT NULL,
                    kind        VARCHAR(16)  NOT NULL DEFAULT 'COMMAND',
                    uses        BIGINT       NOT NULL DEFAULT 0,
                    failures    BIGINT       NOT NULL DEFAULT 0,
                    total_nanos BIGINT       NOT NULL DEFAULT 0,
                    max_nanos   BIGINT       NOT NULL DEFAULT 0,
                    last_used   BIGINT       NOT NULL DEFAULT 0,
                    PRIMARY KEY (id)
                )""".formatted(db.tStats));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    id          BIGINT       NOT NULL AUTO_INCREMENT,
                    -- "ts" and not "time": TIME is a type name in both engines, and a column
                    -- called that has to be quoted in every single query.
                    ts          BIGINT       NOT NULL,
                    actor       VARCHAR(36),
                    actor_name  VARCHAR(32),
                    source      VARCHAR(96),
                    detail      VARCHAR(255),
                    result      VARCHAR(16),
                    PRIMARY KEY (id)
                )""".formatted(db.tLog));

        sql.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    id          BIGINT       NOT NULL AUTO_INCREMENT,
                    ts          BIGINT       NOT NULL,
                    editor      VARCHAR(32),
                    file        VARCHAR(160),
                    path        VARCHAR(160),
                    before_val  TEXT,
                    after_val   TEXT,
                    PRIMARY KEY (id)
                )""".formatted(db.tEdits));

        // A plain key/value bag for facts about the database itself (schema
        // version being the first of them).
        sql.add("""
                CREATE TABLE IF NOT EXISTS %s (
                    mkey        VARCHAR(64)  NOT NULL,
                    mvalue      VARCHAR(255),
                    PRIMARY KEY (mkey)
                )""".formatted(db.tMeta));

        return sql;
    }

    /**
     * Indexes are created separately and each one is allowed to fail.
     *
     * {@code IF NOT EXISTS} is only added on H2; on other engines the
     * statement is issued plain and "index already exists" is ignored, so a
     * startup does not die because an index is already there.
     */
    public static void createIndexes(Database db, Statement statement) {
        // The index names are fixed strings and only the table names come from db. Each entry must
        // begin with exactly "CREATE INDEX " or "CREATE UNIQUE INDEX ", because ifMissing rewrites
        // by matching that prefix.
        String[] indexes = {
                "CREATE UNIQUE INDEX idx_sc_var_key ON " + db.tVariables + " (scope, owner, name)",
                "CREATE INDEX idx_sc_var_owner ON " + db.tVariables + " (owner)",
                "CREATE INDEX idx_sc_var_expires ON " + db.tVariables + " (expires_at)",
                "CREATE INDEX idx_sc_cd_expires ON " + db.tCooldowns + " (expires_at)",
                "CREATE INDEX idx_sc_players_name ON " + db.tPlayers + " (name)",
                "CREATE INDEX idx_sc_log_time ON " + db.tLog + " (ts)",
                "CREATE INDEX idx_sc_log_actor ON " + db.tLog + " (actor)",
                "CREATE INDEX idx_sc_edits_time ON " + db.tEdits + " (ts)"
        };
        // The engine is looked up once, before the loop. If the metadata call fails, every index
        // is issued without IF NOT EXISTS.
        boolean ifNotExists = indexIfNotExists(statement);
        for (String sql : indexes) {
            try {
                // Each index runs in its own try, so one failure does not stop the ones after it.
                statement.executeUpdate(ifMissing(sql, ifNotExists));
            } catch (SQLException ignored) {
                // Already exists, or could not be created. Either way it is
                // not worth failing startup over.
            }
        }
    }

    /** Brings the database up to {@link #VERSION} and records it. */
    public static void migrate(Database db, Connection connection) throws SQLException {
        // A missing meta table, missing row or non-numeric value all read as 0.
        int current = readVersion(db, connection);

        if (current < 1) {
            // Version 1 is the full schema itself, so there is nothing to
            // alter: by the time this runs the tables above already exist.
        }

        // The version row is rewritten on every call, so after the first successful run it always
        // exists.
        writeVersion(db, connection, VERSION);
    }

    // -- version bookkeeping ----------------------------------------------

    private static int readVersion(Database db, Connection connection) {
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT mvalue FROM " + db.tMeta + " WHERE mkey = ?")) {
            st.setString(1, "schema_version");
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    // A non-numeric value throws NumberFormatException here, which the catch below
                    // turns into version 0.
                    return Integer.parseInt(rs.getString(1));
                }
            }
        } catch (Exception ignored) {
            // No readable version row; treated as version 0.
        }
        return 0;
    }

    private static void writeVersion(Database db, Connection connection, int version) throws SQLException {
        // Delete then insert gives the same end state whether or not a row exists, without relying
        // on an engine-specific upsert.
        try (PreparedStatement del = connection.prepareStatement(
                "DELETE FROM " + db.tMeta + " WHERE mkey = ?")) {
            del.setString(1, "schema_version");
            del.executeUpdate();
        }
        try (PreparedStatement ins = connection.prepareStatement(
                "INSERT INTO " + db.tMeta + " (mkey, mvalue) VALUES (?, ?)")) {
            ins.setString(1, "schema_version");
            ins.setString(2, String.valueOf(version));
            ins.executeUpdate();
        }
    }

    /**
     * Returns false both when the column is absent and when the metadata lookup fails.
     */
    private static boolean hasColumn(Connection connection, String table, String column) {
        try {
            DatabaseMetaData meta = connection.getMetaData();
            // Identifier case is engine specific (H2 stores unquoted names
            // upper case), so check both spellings.
            try (ResultSet rs = meta.getColumns(null, null, table, column)) {
                if (rs.next()) return true;
            }
            try (ResultSet rs = meta.getColumns(null, null,
                    table.toUpperCase(Locale.ROOT), column.toUpperCase(Locale.ROOT))) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    // -- helpers ------------------------------------------------------------

    private static boolean indexIfNotExists(Statement statement) {
        try {
            String engine = statement.getConnection().getMetaData().getDatabaseProductName();
            // The product name is matched by prefix, so anything reporting a name starting with
            // "H2" counts as H2.
            return engine != null && engine.startsWith("H2");
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * For example, "CREATE INDEX idx_sc_log_time ON t (ts)" becomes "CREATE INDEX IF NOT EXISTS
     * idx_sc_log_time ON t (ts)". Text matching neither prefix is returned unchanged.
     */
    private static String ifMissing(String sql, boolean supported) {
        if (!supported) return sql;
        if (sql.startsWith("CREATE UNIQUE INDEX ")) {
            return "CREATE UNIQUE INDEX IF NOT EXISTS " + sql.substring("CREATE UNIQUE INDEX ".length());
        }
        if (sql.startsWith("CREATE INDEX ")) {
            return "CREATE INDEX IF NOT EXISTS " + sql.substring("CREATE INDEX ".length());
        }
        return sql;
    }
}
