/*
 * Static helpers that open resources, files, URLs and streams, read them fully into byte arrays or
 * strings, and write strings to files. loadResource checks the file system first and falls back to
 * the class path. getResourceContents, getURLContents and getStreamContents share one byte-by-byte
 * reader. A failure to open a resource surfaces as PersistenceException, while read and write
 * failures surface as IOException.
 */
package persist.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import persist.core.PersistenceConfiguration;
import persist.core.PersistenceException;

public class IOUtil {

    /**
     * Returns an open stream that the caller must close. A location that is not an existing file
     * is looked up as a class path resource, and a miss throws PersistenceException naming the
     * location.
     */
    public static InputStream loadResource( String location ) {
        File resFile = new File( location );
        InputStream resource = null;

        if ( ! resFile.exists() ) {
            // The loader of PersistenceConfiguration can be null when that class was loaded by the
            // bootstrap loader, so the system class loader is used instead.
            ClassLoader loader = PersistenceConfiguration.class.getClassLoader();
            if ( loader == null ) {
                loader = ClassLoader.getSystemClassLoader();
            }

            URL url = loader.getResource( location );
            if ( url == null )
                throw new PersistenceException( "Missing resource - " + location );
            try {
                resource = url.openStream();
            } catch ( IOException ioe ) {
                throw new PersistenceException( ioe );
            }
        }
        else {
            try {
                resource = new FileInputStream( resFile );
            } catch ( FileNotFoundException fnfe ) {
                throw new PersistenceException( fnfe );
            }
        }

        return resource;
    }

    public static String getResourceContents( String location ) throws IOException {
        try ( InputStream stream = loadResource( location ) ) {
            byte[] contents = getStreamContents( stream );
            // The bytes are decoded with the platform default charset, the same as in fileToString
            // and urlToString.
            return new String( contents );
        }
    }

    public static String fileToString( File f ) throws IOException {
        return new String( getFileContents( f ) );
    }

    public static byte[] getFileContents( File f ) throws IOException {
        return getFileContents( new FileInputStream( f ) );
    }

    public static byte[] getFileContents( FileInputStream fis ) throws IOException {
        FileChannel fc = fis.getChannel();
        // The buffer is sized to the channel's full length, and the array returned is that
        // buffer's backing array.
        ByteBuffer buffer = ByteBuffer.allocate( (int)fc.size() );
        fc.read( buffer );
        fc.close();

        return buffer.array();
    }

    public static String urlToString( URL url ) throws IOException {
        return new String( getURLContents( url ) );
    }

    public static byte[] getURLContents( URL url ) throws IOException {
        try ( InputStream is = url.openConnection().getInputStream() ) {
            return getStreamContents( is );
        }
    }

    public static byte[] getStreamContents( InputStream stream ) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for ( int next = stream.read(); next > -1; next = stream.read() )
            bos.write( next );

        bos.flush();

        return bos.toByteArray();
    }

    public static void stringToFile( String s, File f, boolean append ) throws IOException {
        // Missing parent directories are created first so the output stream can open the file.
        if ( f.getParentFile() != null && !f.getParentFile().exists() ) {
            f.getParentFile().mkdirs();
        }

        try ( FileChannel fc = new FileOutputStream( f, append ).getChannel() ) {
            byte[] b = s.getBytes();
            ByteBuffer buffer = ByteBuffer.wrap( b );

            fc.write( buffer );
        }
    }

}
