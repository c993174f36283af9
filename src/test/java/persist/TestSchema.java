package persist;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import persist.generate.sql.PostgresGenerator;
import persist.util.IOUtil;
import persist.util.PersistenceUtil;

/**
 * Loads the schema that PostgresGenerator prints for the test model, afresh.
 */
public class TestSchema {

    public static final String NAME = "persist_test";

    public static void load() throws Exception {
        File sql = File.createTempFile(NAME, ".sql");
        sql.deleteOnExit();
        PostgresGenerator.generate(NAME, sql);
        Connection conn = PersistenceUtil.connect();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS " + NAME + ";\n" + IOUtil.fileToString(sql));
        } finally {
            PersistenceUtil.close(conn);
        }
    }
}
