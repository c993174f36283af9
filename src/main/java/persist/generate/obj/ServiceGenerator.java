/*
 * Turns the entities and relations held in ModelIndex into FreeMarker data models and renders them
 * into generated Java service, manager and helper classes plus JavaScript UI service scripts. Each
 * public static entry point builds one generator, which loads its templates up front, and then
 * walks every entity in ModelIndex. genServiceModel builds the shared per-entity model, which
 * genServiceClass, genManagerClass and genUIService each extend with their own keys before picking
 * a template and an output path. Template errors are printed and skipped, while an IOException
 * ends the whole run.
 */
package persist.generate.obj;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import persist.core.model.ModelAttribute;
import persist.core.model.ModelAttribute.AttributeType;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.core.model.ModelRelation.RelationType;
import persist.generate.Generator;
import persist.generate.GeneratorUtil;

/**
 * Generator class for the service classes.
 *
 * <p>For each non-abstract entity one service class is generated.
 *
 */
public class ServiceGenerator {

  private static final String JAVA_SRC_EXT = ".java";
  private static final String JS_SRC_EXT = ".js";

  /**
   * Root output directory; Java files go below it in folders made from package names, and UI
   * scripts go directly into it.
   */
  private final String OUTPUT;

  private final Template mTemplate;
  private final Template cTemplate;
  private final Template hTemplate;
  private final Template uicTemplate;
  private final Template uisTemplate;

  /**
   * Loads all five templates eagerly from the shared Generator configuration, so a missing
   * template fails here with an IOException before any file is written.
   */
  private ServiceGenerator(String output) throws IOException {
    this.OUTPUT = output;

    mTemplate = Generator.CONFIG.getTemplate("mng_cls.ftl");
    cTemplate = Generator.CONFIG.getTemplate("svc_cls.ftl");
    hTemplate = Generator.CONFIG.getTemplate("svc_helper.ftl");
    uicTemplate = Generator.CONFIG.getTemplate("ui_cls.ftl");
    uisTemplate = Generator.CONFIG.getTemplate("ui_svc.ftl");
  }

  /**
   * Writes one helper class that lists every non-abstract entity with its attributes.
   */
  public void genHelperClass() throws IOException {
    String access = ModelIndex.getAccessChecker();
    boolean hasAccess = access != null;
    Date now = new Date();
    Map<String, Object> model = new HashMap<>();
    List<Map<String, Object>> entities = new ArrayList<>();
    // Prefixed name of the user entity, or null when the model has none; it is passed to the
    // template as "user".
    String user = ModelIndex.hasUser() ? ModelIndex.getUser().prefixedName : null;

    for (ModelEntity ent : ModelIndex.getEntities()) {
      if (ent.abstr) {
        continue;
      }

      // Permission checks apply only when an access checker is configured and the entity is not
      // itself the user entity.
      boolean checkPermissions = hasAccess && !ent.user;
      Map<String, Object> entity = new HashMap<>();
      entity.put("type", ent.prefixedName);
      entity.put("name", ent.name.toLowerCase());
      entity.put("key", ent.key);
      entity.put("plural", GeneratorUtil.pluralize(ent.name));
      entity.put("access", checkPermissions);

      entities.add(entity);

      List<Map<String, Object>> fields = new ArrayList<>();
      entity.put("fields", fields);

      List<ModelAttribute> attrList = ent.getAttributes();

      for (ModelAttribute attrb : attrList) {
        Map<String, Object> field = new HashMap<>();
        // True for every attribute kind except Date, Enum and Object; for example a Text attribute
        // gives true and a Date gives false.
        field.put("string", !attrb.aType.equals(AttributeType.Date) && !attrb.aType
                .equals(AttributeType.Enum) && !attrb.aType.equals(AttributeType.Object));
        field.put("type", attrb.type);
        field.put("name", GeneratorUtil.capitalize(attrb.name));
        field.put("lower", attrb.name);
        fields.add(field);
      }
    }

    model.put("date", now);
    model.put("author", ModelIndex.getAuthor());
    model.put("package", ModelIndex.getEntityInterfacePackage());
    model.put("user", user);
    model.put("entities", entities);
    model.put("ent_int", ModelIndex.getEntityInterfacePackage());
    model.put("svc_cls", ModelIndex.getServicePackage());

    try {
      // The service package becomes a folder path, so a package "a.b" puts the file at OUTPUT/a/b/
      // with the model prefix in front of "ServiceHelper.java".
      GeneratorUtil.invokeTemplate(hTemplate, model,
          OUTPUT + "/" + ModelIndex.getServicePackage().replace(".", "/"),
          ModelIndex.getPrefix() + "ServiceHelper" + JAVA_SRC_EXT);
    } catch (
        TemplateException te) {
      // A template error is only printed, so the run goes on without the helper file.
      te.printStackTrace();
    }
  }

  /**
   * Builds the model shared by the service, manager and UI templates, or returns null for an
   * abstract entity so callers can skip it.
   */
  private Map<String, Object> genServiceModel(ModelEntity ent)
      throws IOException {
    if (ent.abstr) {
      return null;
    }

    Date now = new Date();
    String name = ent.prefixedName;
    String plural = GeneratorUtil.pluralize(ent.prefixedName);
    String lower = ent.name.toLowerCase();
    Map<String, Object> model = new HashMap<>();
    List<Map<String, Object>> fields = new ArrayList<>();
    List<Map<String, Object>> defaults = new ArrayList<>();
    List<Map<String, Object>> uniques = new ArrayList<>();
    List<List<Map<String, Object>>> uniqueCombo = new ArrayList<>();
    List<Map<String, Object>> relations = new ArrayList<>();
    List<Map<String, Object>> keys = new ArrayList<>();
    Set<String> imports = new HashSet<>();
    String access = ModelIndex.getAccessChecker();
    boolean created = ent.isCreated();
    boolean hasAccess = access != null;
    List<ModelAttribute> attrList = ent.getAttributes();

    // Each field map is added to "fields" before its "type" is set, and the same map object may
    // also go into "defaults" and "uniques", so all three lists see the finished entry.
    for (ModelAttribute attrb : attrList) {
      String type = GeneratorUtil.getType(attrb);
      Map<String, Object> field = new HashMap<>();
      field.put("caps", GeneratorUtil.capitalize(attrb.name));
      field.put("name", attrb.name);

      fields.add(field);

      // Enum attributes add their declared type name to the import set, and the set drops repeats
      // when several attributes share one enum.
      if (attrb.aType == AttributeType.Enum) {
        imports.add(attrb.type);
      }

      if (attrb.aType == AttributeType.Text || attrb.aType == AttributeType.Object
          || attrb.aType == AttributeType.Enum) {
        field.put("type", type);
      } else {
        field.put("type", attrb.aType.toString());
      }

      // Collects the attributes that are not nullable and have no default value.
      if (!attrb.hasDefault && !attrb.nullable) {
        defaults.add(field);
      }

      if (attrb.unique) {
        uniques.add(field);
      }
    }

    List<List<String>> uniqueList = ent.uniques;
    // Each inner name list becomes one list of field maps, built the same way as the single fields
    // but without being added to defaults or uniques.
    for (List<String> attrbNames : uniqueList) {
      List<Map<String, Object>> attrbs = new ArrayList<>();

      for (String attrbName : attrbNames) {
        // Each listed name must resolve to an attribute, because the result is used right away.
        ModelAttribute attrb = ent.getAttribute(attrbName);
        String type = GeneratorUtil.getType(attrb);
        Map<String, Object> field = new HashMap<>();
        field.put("caps", GeneratorUtil.capitalize(attrb.name));
        field.put("name", attrb.name);

        if (attrb.aType == AttributeType.Text || attrb.aType == AttributeType.Object
            || attrb.aType == AttributeType.Enum) {
          field.put("type", type);
        } else {
          field.put("type", attrb.aType.toString());
        }

        attrbs.add(field);
      }

      uniqueCombo.add(attrbs);
    }

    // Relations marked abstract are skipped entirely, both as create parameters and as relation
    // entries.
    for (ModelRelation rel : ModelIndex.getRelations(ent)) {
      if (rel.abstr) {
        continue;
      }

      if (GeneratorUtil.isCreateParameter(rel, ent)) {
        // When isAncestor reports true for rel.from and this entity, the parameter takes the type
        // of the other end, rel.to; otherwise it takes rel.from.
        ModelEntity param = ModelIndex.isAncestor(rel.from, ent) ? rel.to : rel.from;
        Map<String, Object> key = new HashMap<>();

        key.put("name", GeneratorUtil.getCreateParameterName(rel, ent, rel.name.toLowerCase()));
        key.put("type", param.prefixedName);
        key.put("creator", rel.creator);
        key.put("access", !param.user && hasAccess);
        keys.add(key);
      }

      // True only when an access checker exists and neither end of the relation is the user
      // entity.
      boolean relAccess = hasAccess && !rel.from.user && !rel.to.user;

      String fromRole = rel.fromRole;
      String toRole = rel.toRole;
      String fromVar = fromRole.toLowerCase();
      String toVar = toRole.toLowerCase();

      // A relation from an entity to itself sets both flags, so it adds two entries: one for the
      // from side and one for the to side.
      boolean from = ent.equals(rel.from);
      boolean to = ent.equals(rel.to);

      if (from) {
        Map<String, Object> relation = new HashMap<>();
        relation.put("name", rel.name.toLowerCase());
        relation.put("type", rel.longName);
        // A relation named "Owns" from Person to Car gives "OwnsCar" on this side; a relation from
        // an entity to itself uses the to role name instead.
        relation.put("method", (from && to) ? rel.toRole : rel.name + rel.to.name);
        relation.put("ordered", rel.ordered);
        relation.put("nullable", rel.nullable);
        relation.put("access", relAccess);
        relation.put("from", from);
        relation.put("card", rel.type.toString());
        relations.add(relation);

        ModelEntity opposite = rel.to;
        Map<String, Object> opp = new HashMap<>();
        opp.put("name", toVar);
        opp.put("role", toRole);
        opp.put("type", opposite.prefixedName);
        opp.put("plural", GeneratorUtil.pluralize(toRole));
        opp.put("access", !opposite.user && (access != null));
        relation.put("opp", opp);

        // On this side from is always true, so OneToMany gives many=true, ManyToOne gives
        // many=false, ManyToMany gives true and any other type gives false.
        switch (rel.type) {
          case OneToMany:
            relation.put("many", from);
            break;

          case ManyToOne:
            relation.put("many", !from);
            break;

          case ManyToMany:
            relation.put("many", true);
            break;

          default:
            relation.put("many", false);
            break;
        }
      }

      if (to) {
        Map<String, Object> relation = new HashMap<>();
        relation.put("name", rel.name.toLowerCase());
        relation.put("type", rel.longName);
        // For the same "Owns" relation the Car side gets "PersonOwns"; a relation from an entity
        // to itself uses the from role name.
        relation.put("method", (from && to) ? rel.fromRole : rel.from.name + rel.name);
        relation.put("ordered", rel.ordered);
        relation.put("nullable", rel.nullable);
        relation.put("access", relAccess);
        // Always false here, since to is true on this side; it marks the entry as seen from the
        // target end.
        relation.put("from", !to);
        relation.put("card", rel.type.toString());
        relations.add(relation);

        ModelEntity opposite = rel.from;
        Map<String, Object> opp = new HashMap<>();
        opp.put("name", fromVar);
        opp.put("role", fromRole);
        opp.put("type", opposite.prefixedName);
        opp.put("plural", GeneratorUtil.pluralize(fromRole));
        opp.put("access", !opposite.user && (access != null));
        relation.put("opp", opp);

        // With to true, OneToMany gives many=false and ManyToOne gives many=true, the mirror of
        // the from side.
        switch (rel.type) {
          case OneToMany:
            relation.put("many", !to);
            break;

          case ManyToOne:
            relation.put("many", to);
            break;

          case ManyToMany:
            relation.put("many", true);
            break;

          default:
            relation.put("many", false);
            break;
        }
      }
    }

    model.put("date", now);
    model.put("author", ModelIndex.getAuthor());
    model.put("package", ModelIndex.getEntityInterfacePackage());
    model.put("key", ent.key);
    model.put("name", name);
    model.put("lower", lower);
    model.put("plural", plural);
    model.put("fields", fields);
    model.put("defaults", defaults);
    model.put("uniques", uniques);

    // "combos" is left out when the entity has no unique combinations, so templates see the key as
    // missing rather than as an empty list.
    if (!uniqueCombo.isEmpty()) {
      model.put("combos", uniqueCombo);
    }

    model.put("keys", keys);
    model.put("relations", relations);
    model.put("imports", imports);
    model.put("created", created);
    model.put("user", ent.user);

    // "userClass" is only present when the model defines a user entity.
    if (ModelIndex.hasUser()) {
      model.put("userClass", ModelIndex.getUser().prefixedName);
    }

    model.put("access", (access != null) && !ent.user);
    model.put("ent_int", ModelIndex.getEntityInterfacePackage());
    model.put("ent_cls", ModelIndex.getEntityClassPackage());
    model.put("rel_int", ModelIndex.getRelationInterfacePackage());
    model.put("rel_cls", ModelIndex.getRelationClassPackage());

    return model;
  }

  public void genServiceClass(ModelEntity ent) throws IOException {
    genServiceClass(ent, false);
  }

  /**
   * Adds the service comment and package to the shared model and renders the service class,
   * passing the overwrite flag on to invokeTemplate.
   */
  public void genServiceClass(ModelEntity ent, boolean overwrite) throws IOException {
    Map<String, Object> model = genServiceModel(ent);

    if (model == null) {
      return;
    }

    model.put("comment", "Contains web services for " + GeneratorUtil
        .pluralize(ent.prefixedName) + ".");
    model.put("svc_cls", ModelIndex.getServicePackage());
    String name = ent.prefixedName;

    try {
      // generate the service
      GeneratorUtil.invokeTemplate(cTemplate, model,
          OUTPUT + "/" + ModelIndex.getServicePackage().replace(".", "/"),
          name + "Service" + JAVA_SRC_EXT, overwrite);
    } catch (TemplateException te) {
      te.printStackTrace();
    }
  }

  public void genManagerClass(ModelEntity ent) throws IOException {
    genManagerClass(ent, false);
  }

  /**
   * Same flow as genServiceClass, but it uses the manager package for both the model key and the
   * output folder, and the file name ends in "Manager.java".
   */
  public void genManagerClass(ModelEntity ent, boolean overwrite) throws IOException {
    Map<String, Object> model = genServiceModel(ent);

    if (model == null) {
      return;
    }

    model.put("comment", "Contains frequently used functions for " + GeneratorUtil.pluralize(ent
        .prefixedName) + ".");
    model.put("mng_cls", ModelIndex.getManagerPackage());
    String name = ent.prefixedName;

    try {
      // generate the manager
      GeneratorUtil.invokeTemplate(mTemplate, model,
          OUTPUT + "/" + ModelIndex.getManagerPackage().replace(".", "/"),
          name + "Manager" + JAVA_SRC_EXT, overwrite);
    } catch (TemplateException te) {
      te.printStackTrace();
    }
  }

  public void genUIService(ModelEntity ent) throws IOException {
    genUIService(ent, false);
  }

  /**
   * Renders a script named from the lower-cased prefixed name, so an entity "XyOrder" gives
   * "xyorderservice.js" directly under OUTPUT.
   */
  public void genUIService(ModelEntity ent, boolean overwrite) throws IOException {
    Map<String, Object> model = genServiceModel(ent);

    if (model == null) {
      return;
    }

    model.put("comment", "Contains web services for " + GeneratorUtil
        .pluralize(ent.prefixedName) + ".");
    String name = ent.prefixedName.toLowerCase();

    try {
      // generate the UI service script
      GeneratorUtil.invokeTemplate(uisTemplate, model,
          OUTPUT, name + "service" + JS_SRC_EXT, overwrite);
    } catch (TemplateException te) {
      te.printStackTrace();
    }
  }

  /**
   * The helper class is written only after every entity's service; an IOException from any entity
   * stops the loop and skips the helper as well.
   */
  public static void generateServices(String output, boolean overwrite) {
    try {
      ServiceGenerator gen = new ServiceGenerator(output);

      for (ModelEntity ent : ModelIndex.getEntities()) {
        gen.genServiceClass(ent, overwrite);
      }

      gen.genHelperClass();
    } catch (IOException ioe) {
      System.err.println(ioe.getMessage());
    }
  }

  /**
   * Writes one manager per entity; abstract entities produce no file, and an IOException ends the
   * loop with only its message printed.
   */
  public static void generateManagers(String output, boolean overwrite) {
    try {
      ServiceGenerator gen = new ServiceGenerator(output);

      for (ModelEntity ent : ModelIndex.getEntities()) {
        gen.genManagerClass(ent, overwrite);
      }
    } catch (IOException ioe) {
      System.err.println(ioe.getMessage());
    }
  }

  /**
   * Writes one UI service script per non-abstract entity, with the same error handling as
   * generateManagers.
   */
  public static void generateUIServices(String output, boolean overwrite) {
    try {
      ServiceGenerator gen = new ServiceGenerator(output);

      for (ModelEntity ent : ModelIndex.getEntities()) {
        gen.genUIService(ent, overwrite);
      }
    } catch (IOException ioe) {
      System.err.println(ioe.getMessage());
    }
  }
}
