/*
 * Static JDBC helpers that turn each SQLException into an unchecked PersistenceException, so
 * callers handle only one exception type. A caller takes a connection from connect, toggles
 * auto-commit, runs queryDB or updateDB, then commits or rolls back and hands the connection back
 * with close. queryDB prints every query to standard output before running it. Both queryDB and
 * updateDB also print the statement text when it fails.
 */
package persist.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import persist.core.PersistenceConfiguration;
import persist.core.PersistenceException;
import persist.query.sql.QueryResultSQL;

public class PersistenceUtil {

    /**
     * Only the SQLException message is carried into the new exception, not the exception itself,
     * as in the other transaction helpers.
     */
    public static void disableAutoCommit( Connection conn ) {
        try {
            conn.setAutoCommit( false );
        } catch ( SQLException ex ) {
            throw new PersistenceException( ex.getMessage() );
        }
    }

    public static void enableAutoCommit( Connection conn ) {
        try {
            conn.setAutoCommit( true );
        } catch ( SQLException ex ) {
            throw new PersistenceException( ex.getMessage() );
        }
    }

    public static void commit( Connection conn ) {
        try {
            conn.commit();
        } catch ( SQLException ex ) {
            throw new PersistenceException( ex.getMessage() );
        }
    }

    public static void rollback( Connection conn ) {
        try {
            conn.rollback();
        } catch ( SQLException ex ) {
            throw new PersistenceException( ex.getMessage() );
        }
    }

    /**
     * The statement is left open because closing it would also close the returned result set;
     * getCount closes it later through that result set.
     */
    public static ResultSet queryDB( Connection conn, String query ) {
        ResultSet rs = null;
        System.out.println( "\nQUERY: " + query + "\n" );
        try {
            Statement stmt = conn.createStatement();
            rs = stmt.executeQuery( query );
        } catch ( SQLException sqe ) {
            System.out.println( "\nERROR - QUERY: " + query + "\n" );
            throw new PersistenceException( sqe.getMessage() );
        }
        return rs;
    }

    public static void updateDB( Connection conn, String query ) {
        updateDB( conn, query, false );
    }

    /**
     * Returns the first generated key when returnKeys is true and the driver reports one, and -1
     * otherwise. The two-argument overload discards this value.
     */
    public static long updateDB( Connection conn, String query, boolean returnKeys ) {
        long key = -1;

        try ( Statement stmt = conn.createStatement() ) {
            if ( returnKeys ) {
                stmt.executeUpdate( query, Statement.RETURN_GENERATED_KEYS );
                ResultSet rs = stmt.getGeneratedKeys();
                if ( rs.next() )
                    key = rs.getLong(1);
            }
            else
                stmt.executeUpdate( query );
        } catch ( SQLException sqe ) {
            System.out.println( "\nERROR - UPDATE: " + query + "\n" );
            throw new PersistenceException( sqe.getMessage() );
        }
        
        return key;
    }

    public static long getCount( QueryResultSQL result ) {
        // Expects a single-row, single-column count result. The statement behind the result goes
        // into try-with-resources, so closing it also closes the result set. For SELECT COUNT(*)
        // over 12 rows, next moves to the one row and getLong(1) returns 12.
        try ( Statement stmt = result.getResult().getStatement() ) {
            ResultSet row = result.getResult();
            row.next();
            return row.getLong( 1 );
        } catch ( SQLException sqe ) {
            System.out.println( "\nERROR - COUNT\n" );
            throw new PersistenceException( sqe.getMessage() );
        }
    }

    public static Connection connect() {
        // the pool is missing when the database could not be reached at start
        if ( PersistenceConfiguration.POOL == null )
            throw new PersistenceException( "Error: no connection pool" );
        try {
            // Connections come from the shared pool on PersistenceConfiguration, and the
            // SQLException detail is dropped from the thrown message.
            return PersistenceConfiguration.POOL.getConnection();
        } catch ( SQLException ex ) {
            throw new PersistenceException( "Error: unable to get connection" );
        }
    }

    public static void close( Connection conn ) {
        try {
            conn.close();
        } catch ( SQLException sqe ) {
            throw new PersistenceException( "Error: unable to close connection" );
        }
    }

}
