package persist.core;

import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * This class is the compiler used by the persistence framework.
 */
public class PersistenceCompiler {

    /**
     * The java compiler
     */
    private static final JavaCompiler compiler;

    /**
     * The in-memory file manager
     */
    private static final MemoryFileManager manager;

    static {
        compiler = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager mgr = compiler.getStandardFileManager(null, null, null);
        manager = new MemoryFileManager(mgr);
    }

    /**
     * gets the ClassLoader for this compiler
     *
     * @return the ClassLoader of this compiler
     */
    public static ClassLoader getClassLoader() {
        return manager.getClassLoader(null);
    }

    /**
     * Compiles the provided source code
     *
     * @param source is the source code of the classes to compile
     * @return true if the compilation succeeded
     */
    public static boolean compile(JavaFileObject... source) {
        JavaCompiler.CompilationTask task = compiler.getTask(null, manager, null, null, null, Arrays.asList(source));
        return task.call();
    }

}
