/*
 * Reads the database connection settings and the model file path from a properties resource once,
 * when the class is first initialized, and exposes them as static constants along with a shared
 * BoneCP connection pool. A missing JDBC driver class or an SQLException while building the pool
 * only prints a warning, so POOL can be null; any other failure stops class initialization.
 */
package persist.core;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

import persist.util.IOUtil;

/**
 * Static configuration class, loaded from a properties resource. A
 * RuntimeException is thrown if the configuration cannot be loaded.
 */
public class PersistenceConfiguration {

    public static final String DB_DRIVER;
    public static final String DB_URL;
    public static final String DB_USERNAME;
    public static final String DB_PASSWORD;
    public static final String MODEL;
    public static final BoneCP POOL;
    public static final String BUILDER_PACKAGE;

    static {

        Properties p = new Properties();
        String propLocation = "config/persist/persist.prop";

        try (InputStream stream = IOUtil.loadResource(propLocation)) {
            p.load(stream);

            DB_DRIVER = p.getProperty("db_driver");
            DB_URL = p.getProperty("db_url");
            DB_USERNAME = p.getProperty("db_username");
            DB_PASSWORD = p.getProperty("db_password");

            MODEL = p.getProperty("model");

            BUILDER_PACKAGE = "persist.entity.build.impl";

            try {
                Class.forName(DB_DRIVER);
            } catch (ClassNotFoundException ex) {
                System.err.println("PersistenceUtil: unable to find Driver");
            }

            // A local holds the pool so that the final POOL is assigned exactly once, and gets
            // null when the pool fails; the pool uses one partition of 5 to 10 connections.
            BoneCP bcp = null;
            try {
                BoneCPConfig config = new BoneCPConfig();
                config.setJdbcUrl(DB_URL);
                config.setUsername(DB_USERNAME);
                config.setPassword(DB_PASSWORD);
                config.setMinConnectionsPerPartition(5);
                config.setMaxConnectionsPerPartition(10);
                config.setPartitionCount(1);

                bcp = new BoneCP(config);
            } catch (SQLException sqe) {
                System.err.println("PersistenceConfiguration: unable to establish connection pool");
            }
            POOL = bcp;

        } catch (Exception e) {
            // The wrapped exception makes class initialization fail, so later uses of these
            // constants throw as well.
            throw new RuntimeException(e);
        }
    }

}
