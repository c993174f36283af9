/*
 * Generates JavaScript source files from two FreeMarker templates, one class file and one service
 * file for each non-abstract entity returned by ModelIndex. Each static entry point builds one
 * generator, which loads both templates, and then calls the matching per-entity method for every
 * entity. Each per-entity method fills a map of template variables and passes it to
 * GeneratorUtil.invokeTemplate with a file name and the overwrite flag. A TemplateException is
 * printed and generation moves on to the next entity. An IOException ends the whole run with only
 * its message printed.
 */
package persist.generate.obj;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import persist.core.model.ModelAttribute;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.generate.Generator;
import persist.generate.GeneratorUtil;

public class UIGenerator {
    private static final String SRC_EXT = ".js";
    
    /**
     * Output location passed unchanged to GeneratorUtil.invokeTemplate along with each generated
     * file name.
     */
    private final String OUTPUT;
    private final Template cTemplate;
    private final Template sTemplate;

    /**
     * Private, so instances come only from the static entry points; a template that fails to load
     * throws IOException there, and no files are written.
     */
    private UIGenerator(String output) throws IOException {
        OUTPUT = output;
        cTemplate = Generator.CONFIG.getTemplate("ui_cls.ftl");
        sTemplate = Generator.CONFIG.getTemplate("ui_svc.ftl");
    }

    /**
     * Passes the attribute names in getAttributes order as "fields" and writes to the lowercased
     * prefixed name plus ".js", so an entity named "Order" gives "order.js".
     */
    public void genUIClass(ModelEntity ent, boolean overwrite) throws IOException {
        // Abstract entities produce no output file.
        if (ent.abstr) return;

        Date now = new Date();
        String name = ent.prefixedName;
        Map<String, Object> model = new HashMap<String, Object>();
        List<String> fields = new ArrayList<String>();
        List<ModelAttribute> attrbs = ent.getAttributes();

        for (ModelAttribute attrb : attrbs) {
            fields.add(attrb.name);
        }

        model.put("date", now);
        model.put("name", name);
        model.put("fields", fields);

        try {
            GeneratorUtil.invokeTemplate(cTemplate, model, OUTPUT, ent.prefixedName.toLowerCase()+SRC_EXT, overwrite);
        }
        catch (TemplateException te) {
            te.printStackTrace();
        }
    }

    public void genUIService(ModelEntity ent, boolean overwrite) throws IOException {
        if (ent.abstr) return;

        Date now = new Date();
        String name = ent.prefixedName;
        String plural = GeneratorUtil.pluralize(ent.prefixedName);
        // Uses the unprefixed name, unlike "name" and the output file name.
        String lower = ent.name.toLowerCase();
        Map<String, Object> model = new HashMap<String, Object>();
        List<String> fields = new ArrayList<String>();
        List<Map<String, Object>> relations = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> keys = new ArrayList<Map<String, Object>>();
        List<ModelAttribute> attrList = ent.getAttributes();

        for (ModelAttribute attrb : attrList) {
            fields.add(attrb.name);
        }
        
        List<ModelRelation> relList = ModelIndex.getRelations(ent);

        for (ModelRelation rel : relList) {
            // For a create parameter, the parameter entity is the opposite end: rel.to when
            // rel.from is an ancestor of this entity, otherwise rel.from.
            if (GeneratorUtil.isCreateParameter(rel, ent)) {
                ModelEntity param = ModelIndex.isAncestor(rel.from, ent) ? rel.to : rel.from;
                Map<String, Object> key = new HashMap<String, Object>();
                key.put("name", GeneratorUtil.getCreateParameterName(rel, ent, param.name.toLowerCase()));
                key.put("creator", rel.creator);
                keys.add(key);
            }

            // A single relation can add both a key entry and a relation entry, because these two
            // checks are independent.
            if (!rel.abstr && !rel.creator) {
                String fromRole = rel.fromRole;
                String toRole = rel.toRole;
                String fromVar = fromRole.toLowerCase();
                String toVar = toRole.toLowerCase();
                // With from "Customer", relation "Places" and to "Order": for Order the method is
                // "CustomerPlaces" and opp is the lowercased from role, while for Customer the
                // method is "PlacesOrder".
                boolean to = ent.equals(rel.to);
                Map<String, Object> relation = new HashMap<String, Object>();
                relation.put("method", to ? rel.from.name + rel.name : rel.name + rel.to.name);
                relation.put("ordered", rel.ordered);
                relation.put("nullable", rel.nullable);
                relation.put("from", !to);
                // Holds true for ManyToOne or OneToMany relations and false for every other type.
                relation.put("m11m", rel.type.equals(ModelRelation.RelationType.ManyToOne) || rel.type.equals(ModelRelation.RelationType.OneToMany));
                relation.put("opp", to ? fromVar : toVar);
                relations.add(relation);
            }
        }

        model.put("date", now);
        model.put("name", name);
        model.put("key", ent.key);
        model.put("plural", plural);
        model.put("lower", lower);
        model.put("fields", fields);
        model.put("keys", keys);
        model.put("relations", relations);

        try {
            // The entity "Order" gives "orderservice.js".
            GeneratorUtil.invokeTemplate(sTemplate, model, OUTPUT, ent.prefixedName.toLowerCase()+"service"+SRC_EXT, overwrite);
        }
        catch (TemplateException te) {
            te.printStackTrace();
        }
    }

    /**
     * An IOException on any entity stops the loop, so the entities after it get no service file.
     */
    public static void generateServices(String output, boolean overwrite) {
        try {
            UIGenerator gen = new UIGenerator(output);
            for (ModelEntity ent : ModelIndex.getEntities()) {
                gen.genUIService(ent, overwrite);
            }
        }
        catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
    }

    public static void generateClasses(String output, boolean overwrite) {
        try {
            UIGenerator gen = new UIGenerator(output);
            for (ModelEntity ent : ModelIndex.getEntities()) {
                gen.genUIClass(ent, overwrite);
            }
        }
        catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
    }
}
