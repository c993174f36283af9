/*
 * Lets the Java compiler write class files into memory and loads them from there. The compiler
 * asks getJavaFileForOutput for a target and writes through openOutputStream, which stores a fresh
 * byte buffer under the class name in the shared map. The loader reads that map only when a class
 * is requested, so compilation must finish before loading.
 */
package persist.core;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;

/**
 * A file manager that keeps the compiled classes in memory.
 */
public class MemoryFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

    /**
     * The compiled classes by name
     */
    private final Map<String, ByteArrayOutputStream> classes;

    /**
     * The loader that defines the compiled classes
     */
    private final ClassLoader loader;

    public MemoryFileManager(StandardJavaFileManager manager) {
        super(manager);
        classes = new HashMap<>();
        // The parent is this class's own loader, which is asked first, so findClass runs only for
        // names the parent cannot resolve.
        loader = new ClassLoader(MemoryFileManager.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classes.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                // The bytes are copied out of the buffer at lookup time, so they are whatever the
                // compiler last wrote under that name.
                byte[] b = bytes.toByteArray();
                return defineClass(name, b, 0, b.length);
            }
        };
    }

    @Override
    public ClassLoader getClassLoader(Location location) {
        // The same in-memory loader is returned whatever location is asked for.
        return loader;
    }

    @Override
    public JavaFileObject getJavaFileForOutput(Location location, final String className, JavaFileObject.Kind kind, FileObject sibling) {
        return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
            @Override
            public OutputStream openOutputStream() {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Opening a stream twice for one class replaces the earlier buffer, so only the
                // last write is kept.
                classes.put(className, bytes);
                return bytes;
            }
        };
    }

}
