package persist;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import persist.generate.sql.PostgresGenerator;
import persist.util.IOUtil;
import persist.util.PersistenceUtil;

/**
 * Loads the schema that PostgresGenerator prints for the test model, afresh
 * for each test class, and holds a connection to it.
 */
public abstract class TestSchema {

    /**
     * The schema name is also the prefix of the temporary script file.
     */
    public static final String NAME = "persist_test";

    protected static Connection conn;

    @BeforeClass
    public static void loadSchema() throws Exception {
        File sql = File.createTempFile(NAME, ".sql");
        sql.deleteOnExit();
        PostgresGenerator.generate(NAME, sql);
        conn = PersistenceUtil.connect();
        try (Statement st = conn.createStatement()) {
            // IF NOT EXISTS keeps this from failing when a later test class loads again; the
            // generated script follows in the same execute call.
            st.execute("CREATE SCHEMA IF NOT EXISTS " + NAME + ";\n" + IOUtil.fileToString(sql));
        }
    }

    @AfterClass
    public static void closeConnection() {
        PersistenceUtil.close(conn);
    }
}
