/*
 * Generates the JavaScript client files into a temporary directory, syntax-checks them with Node
 * and compares them with the Java they mirror. The service file must offer BPostService's public
 * methods with the same parameters, and the entity file must copy each BPost attribute from a
 * response.
 */
package persist.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import persist.core.model.ModelAttribute;
import persist.core.model.ModelIndex;
import persist.util.IOUtil;
import test.model.ent.BPost;
import test.model.svc.BPostService;

public class UITest {

    private static void nodeCheck(File js) throws Exception {
        // node --check parses the file without running it; a non-zero exit fails with the file
        // name. Needs node on the PATH.
        Process node = new ProcessBuilder("node", "--check", js.getPath()).inheritIO().start();
        assertEquals(js.getName(), 0, node.waitFor());
    }

    @Test
    public void javaScriptMatchesTheServices() throws Exception {
        File dir = Files.createTempDirectory("ui").toFile();
        Generator.generateUI(dir.getPath(), dir.getPath());
        File service = new File(dir, "bpostservice.js");
        File cls = new File(dir, "bpost.js");
        nodeCheck(service);
        nodeCheck(cls);

        Map<String, List<String>> js = new HashMap<>();
        // Captures each function name and its comma-separated parameters from text like name:
        // function (a, b).
        Matcher m = Pattern.compile("(\\w+): function \\(([^)]*)\\)").matcher(IOUtil.fileToString(service));
        while (m.find()) {
            js.put(m.group(1), List.of(m.group(2).split(", ")));
        }
        Map<String, List<String>> java = new HashMap<>();
        for (Method method : BPostService.class.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                List<String> params = new ArrayList<>();
                for (Parameter param : method.getParameters()) {
                    // Reflection yields the declared names only if BPostService was compiled with
                    // -parameters; otherwise they read arg0, arg1 and the maps differ.
                    params.add(param.getName());
                }
                // Each JavaScript function takes a callback after the service's own parameters.
                params.add("callback");
                java.put(method.getName(), params);
            }
        }
        assertEquals(java, js);

        String copies = IOUtil.fileToString(cls);
        for (ModelAttribute attrb : ModelIndex.getEntity(BPost.class).getAttributes()) {
            assertTrue(attrb.name, copies.contains("this." + attrb.name + " = response." + attrb.name + ";"));
        }
    }
}
