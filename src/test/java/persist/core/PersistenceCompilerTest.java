/*
 * Checks the in-memory compiler. A source string wrapped as a JavaFileObject goes to
 * PersistenceCompiler.compile, which reports success as a boolean. The compiled class is then
 * loaded through PersistenceCompiler.getClassLoader and run. Broken source must give false rather
 * than an exception.
 */
package persist.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

import org.junit.Test;

public class PersistenceCompilerTest {

    private static JavaFileObject source(String name, final String code) {
        return new SimpleJavaFileObject(URI.create("string:///" + name.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
    }

    @Test
    public void compilesInMemoryAndLoads() throws Exception {
        assertTrue(PersistenceCompiler.compile(source("mem.Hello",
                "package mem; public class Hello { public String toString() { return \"hi\"; } }")));
        Object hello = PersistenceCompiler.getClassLoader().loadClass("mem.Hello").getDeclaredConstructor().newInstance();
        assertEquals("hi", hello.toString());
    }

    @Test
    public void brokenSourceDoesNotCompile() {
        assertFalse(PersistenceCompiler.compile(source("mem.Broken", "package mem; public class Broken {")));
    }
}
