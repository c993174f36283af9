/*
 * Runs the generators over the test model and inspects the text they write. Regenerating Java
 * sources over hand-edited ones must keep what was added below the custom markers. The MySQL
 * schema must hold the expected columns with no table naming a column twice. ModelIndex entries
 * must sort by name.
 */
package persist.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.generate.sql.MySQLGenerator;
import persist.util.IOUtil;

public class GeneratorTest {

    @Test
    public void regenerationKeepsCustomBlocks() throws Exception {
        File out = Files.createTempDirectory("gen").toFile();
        // Generator.main writes the model's Java sources under the directory given as its first
        // argument.
        Generator.main(new String[] {out.getPath()});
        File impl = new File(out, "test/model/ent/impl/BUserImpl.java");
        String code = IOUtil.fileToString(impl);
        assertTrue(code.startsWith("package test.model.ent.impl;"));
        assertTrue(code.contains("import test.model.ent.BUser;"));

        // The inserted method holds a backslash escape and $2, both special in regex replacement
        // strings; the checks below require the block back verbatim after regeneration.
        IOUtil.stringToFile(code.replace("//custom methods", "//custom methods\n\tpublic String fee() { return \"a\\tb: $2\"; }")
                .replace("//custom imports", "//custom imports\nimport java.util.List;"), impl, false);
        Generator.main(new String[] {out.getPath()});
        code = IOUtil.fileToString(impl);
        assertTrue(code.contains("public String fee() { return \"a\\tb: $2\"; }"));
        assertTrue(code.contains("import java.util.List;"));
        assertTrue(code.contains("public BUserImpl(String name, int karma, boolean admin, Role role)"));
    }

    @Test
    public void mySqlSchemaNamesEachColumnOnce() throws Exception {
        File sql = File.createTempFile("mysql", ".sql");
        sql.deleteOnExit();
        MySQLGenerator.generate("persist_test", sql);
        String schema = IOUtil.fileToString(sql);
        assertTrue(schema.contains("name VARCHAR(50) NOT NULL UNIQUE"));
        // Splitting on CHECK gives one more piece than there are occurrences, so this demands
        // exactly one CHECK.
        assertEquals(1, schema.split("CHECK").length - 1);
        assertTrue(schema.contains("    BPhoto BIGINT UNSIGNED DEFAULT NULL,"));
        assertTrue(schema.contains("    BClip BIGINT UNSIGNED DEFAULT NULL,"));
        // every table is an entity's or a relation's
        Set<String> names = new HashSet<>();
        ModelIndex.getEntities().forEach(e -> names.add(e.prefixedName));
        ModelIndex.getRelations().forEach(r -> names.add(r.longName));
        // The piece before the first CREATE TABLE must start with DROP; every other piece starts
        // with its table name, which must be an entity's prefixed name or a relation's long name.
        for (String table : schema.split("CREATE TABLE IF NOT EXISTS ")) {
            assertTrue(table, table.startsWith("DROP") || names.contains(table.split(" ")[0]));
            Set<String> columns = new HashSet<>();
            for (String line : table.split("\n")) {
                // Four-space lines other than FOREIGN and UNIQUE clauses are taken as columns;
                // HashSet.add returns false on a repeated name, failing with that line as the
                // message.
                if (line.startsWith("    ") && !line.trim().startsWith("FOREIGN") && !line.trim().startsWith("UNIQUE")) {
                    assertTrue(line, columns.add(line.trim().split(" ")[0]));
                }
            }
        }
    }

    @Test
    public void modelSortsByName() {
        List<ModelEntity> entities = new ArrayList<>(ModelIndex.getEntities());
        List<ModelRelation> relations = new ArrayList<>(ModelIndex.getRelations());
        Collections.sort(entities);
        Collections.sort(relations);
        for (int i = 1; i < entities.size(); i++) {
            // A strict less-than also rules out two entries with the same name.
            assertTrue(entities.get(i - 1).prefixedName.compareTo(entities.get(i).prefixedName) < 0);
        }
        for (int i = 1; i < relations.size(); i++) {
            assertTrue(relations.get(i - 1).longName.compareTo(relations.get(i).longName) < 0);
        }
    }
}
