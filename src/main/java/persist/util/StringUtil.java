/*
 * Small string helpers for persistence: hex digests, single-quoted SQL literals, dates in one
 * shared format, and first regex matches. Failures from the digest and date APIs are rethrown as
 * PersistenceException.
 */
package persist.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import persist.core.PersistenceException;

public class StringUtil {

    // one format for writing dates into SQL and reading them from JSON
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String hash( String value, String algorithm ) {
        try {
            // getBytes uses the platform default charset, so the digest depends on that setting
            // for non-ASCII text.
            byte[] digest = MessageDigest.getInstance( algorithm ).digest( value.getBytes() );
            // The width is two hex digits per byte, so a 16-byte digest uses "%032x" and keeps its
            // leading zeros; signum 1 keeps the number positive.
            return String.format( "%0" + ( digest.length * 2 ) + "x", new BigInteger( 1, digest ) );
        } catch ( NoSuchAlgorithmException nsae ) {
            throw new PersistenceException( nsae );
        }
    }

    public static String sanitize( String value ) {
        // Doubles each quote inside the text and wraps the result: O'Brien becomes 'O''Brien'.
        return "'" + value.replace( "'", "''" ) + "'";
    }

    public static String formatDate( Date date ) {
        // A new formatter is built on each call, so no formatter instance is shared between
        // callers.
        return new SimpleDateFormat( DATE_FORMAT ).format( date );
    }

    public static Date parseDate( String date ) {
        try {
            return new SimpleDateFormat( DATE_FORMAT ).parse( date );
        } catch ( ParseException pe ) {
            throw new PersistenceException( pe );
        }
    }

    public static String getMatch( String value, String regex ) {
        Matcher m = Pattern.compile( regex ).matcher( value );
        // Finds the first match anywhere in the value: value "abc123" with regex "\d+" gives
        // "123", and no match gives null.
        return m.find() ? m.group() : null;
    }

}
