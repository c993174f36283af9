/*
 * Renders Java source files for the model's relations by filling FreeMarker templates. The static
 * generate method creates one instance, which loads eight templates up front. For each relation it
 * builds a data map once and passes that same map to the interface renderer and then to the class
 * renderer. Each renderer picks a template by relation type and adds a "comment" entry to the
 * shared map before writing. A template error is printed and generation carries on, while an
 * IOException ends the whole run.
 */
package persist.generate.obj;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import persist.access.AccessException;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.generate.Generator;
import persist.generate.GeneratorUtil;

/**
 * Generates the relation interfaces and implementation classes.
 *
 * <p>Encapsulates all data needed to render a relation template. One interface
 * and one class are generated for each non-abstract relation.
 *
 */
public class RelationGenerator {

  /**
   * Appended to each generated file name; the class file also gets "Impl" before it.
   */
  private static final String SRC_EXT = ".java";

  /**
   * Root directory; package names are turned into subdirectories below it, joined with "/".
   */
  private final String OUTPUT;

  /**
   * Loaded from the *_int.ftl files; genRelationInterface chooses one by relation type.
   */
  private final Template rMMiTemplate;
  private final Template rM1iTemplate;
  private final Template r1MiTemplate;
  private final Template r11iTemplate;

  /**
   * Loaded from the *_cls.ftl files; genRelationClass chooses one by relation type.
   */
  private final Template rMMcTemplate;
  private final Template rM1cTemplate;
  private final Template r1McTemplate;
  private final Template r11cTemplate;

  /**
   * All templates load eagerly, so a missing template throws here and generate prints the message
   * before any relation is rendered.
   */
  private RelationGenerator(String output) throws IOException {
    this.OUTPUT = output;

    rMMiTemplate = Generator.CONFIG.getTemplate("rel_mm_int.ftl");
    rM1iTemplate = Generator.CONFIG.getTemplate("rel_m1_int.ftl");
    r1MiTemplate = Generator.CONFIG.getTemplate("rel_1m_int.ftl");
    r11iTemplate = Generator.CONFIG.getTemplate("rel_11_int.ftl");

    rMMcTemplate = Generator.CONFIG.getTemplate("rel_mm_cls.ftl");
    rM1cTemplate = Generator.CONFIG.getTemplate("rel_m1_cls.ftl");
    r1McTemplate = Generator.CONFIG.getTemplate("rel_1m_cls.ftl");
    r11cTemplate = Generator.CONFIG.getTemplate("rel_11_cls.ftl");
  }

  /**
   * The from and to sub-maps each carry the entity type, the role, the lowercased role and its
   * plural, so a role "Owner" yields the name "owner".
   */
  public Map<String, Object> genRelationModel(ModelRelation rel)
      throws IOException {
    ModelEntity fromEntity = rel.from;
    ModelEntity toEntity = rel.to;
    String access = ModelIndex.getAccessChecker();

    Date now = new Date();
    String name = rel.longName;
    Map<String, Object> model = new HashMap<>();
    Map<String, Object> from = new HashMap<>();
    Map<String, Object> to = new HashMap<>();
    // A set, so when both ends use the same entity the import appears once.
    Set<String> imports = new HashSet<>();

    imports.add(ModelIndex.getEntityInterfacePackage() + "." + fromEntity.prefixedName);
    imports.add(ModelIndex.getEntityInterfacePackage() + "." + toEntity.prefixedName);

    from.put("type", fromEntity.prefixedName);
    from.put("role", rel.fromRole);
    from.put("name", rel.fromRole.toLowerCase());
    from.put("plural", GeneratorUtil.pluralize(rel.fromRole));

    to.put("type", toEntity.prefixedName);
    to.put("role", rel.toRole);
    to.put("name", rel.toRole.toLowerCase());
    to.put("plural", GeneratorUtil.pluralize(rel.toRole));

    model.put("date", now);
    model.put("author", ModelIndex.getAuthor());
    model.put("name", name);
    model.put("ordered", rel.ordered);
    model.put("from", from);
    model.put("to", to);
    model.put("imports", imports);

    model.put("rel_class", ModelIndex.getRelationClassPackage());
    model.put("ent_interface", ModelIndex.getEntityInterfacePackage());
    model.put("rel_interface", ModelIndex.getRelationInterfacePackage());

    // The user and access entries are added when an access checker is configured and neither end
    // is flagged as the user entity; otherwise the template gets no "user", "access" or
    // "access_exception" keys.
    if (access != null && !rel.from.user && !rel.to.user) {
      ModelEntity userEntity = ModelIndex.getUser();

      Map<String, Object> user = new HashMap<>();
      user.put("name", userEntity.name.toLowerCase());
      user.put("type", userEntity.prefixedName);

      model.put("user", user);
      imports.add(ModelIndex.getEntityInterfacePackage() + "." + userEntity.prefixedName);
      model.put("access", ModelIndex.getAccessChecker());
      model.put("access_exception", AccessException.class.getCanonicalName());
    }

    return model;
  }

  private void genRelationInterface(ModelRelation rel, Map<String, Object> model,
      boolean overwrite)
      throws IOException {
    // A null model skips rendering and writes nothing.
    if (model == null) {
      return;
    }

    String comment = rel.comment;
    Template iTemplate;

    // Any type other than the three named cases falls to the one-to-one template.
    switch (rel.type) {
      case OneToMany:
        iTemplate = r1MiTemplate;
        comment = comment == null ? "A one-to-many relation." : comment;
        break;
      case ManyToOne:
        iTemplate = rM1iTemplate;
        comment = comment == null ? "A many-to-one relation." : comment;
        break;
      case ManyToMany:
        iTemplate = rMMiTemplate;
        comment = comment == null ? "A many-to-many relation." : comment;
        break;
      default:
        iTemplate = r11iTemplate;
        comment = comment == null ? "A one-to-one relation." : comment;
        break;
    }

    // This writes into the caller's map, which genRelationClass receives next.
    model.put("comment", comment);

    try {
      // Writes longName plus ".java", so a package "a.b" puts the file in OUTPUT/a/b.
      GeneratorUtil.invokeTemplate(iTemplate, model,
          OUTPUT + "/" + ModelIndex.getRelationInterfacePackage().replace(".", "/"),
          rel.longName + SRC_EXT, overwrite);
    } catch (TemplateException te) {
      // The failure is only printed, so the class file for this relation is still attempted.
      te.printStackTrace();
    }
  }

  private void genRelationClass(ModelRelation rel, Map<String, Object> model,
      boolean overwrite) throws IOException {
    if (model == null) {
      return;
    }

    String comment = rel.comment;
    Template cTemplate;

    switch (rel.type) {
      case OneToMany:
        cTemplate = r1McTemplate;
        comment = comment == null ? "A one-to-many relation." : comment;
        break;
      case ManyToOne:
        cTemplate = rM1cTemplate;
        comment = comment == null ? "A many-to-one relation." : comment;
        break;
      case ManyToMany:
        cTemplate = rMMcTemplate;
        comment = comment == null ? "A many-to-many relation." : comment;
        break;
      default:
        cTemplate = r11cTemplate;
        comment = comment == null ? "A one-to-one relation." : comment;
        break;
    }

    model.put("comment", comment);

    try {
      // For a longName "UserGroup" this writes UserGroupImpl.java in the class package directory.
      GeneratorUtil.invokeTemplate(cTemplate, model,
          OUTPUT + "/" + ModelIndex.getRelationClassPackage().replace(".", "/"),
          rel.longName + "Impl" + SRC_EXT, overwrite);
    } catch (TemplateException te) {
      te.printStackTrace();
    }
  }

  /**
   * Entry point; a new instance, and thus a fresh template load, is made on each call.
   */
  public static void generate(String output, boolean overwrite) {
    try {
      RelationGenerator gen = new RelationGenerator(output);

      for (ModelRelation rel : ModelIndex.getRelations()) {
        // Relations flagged abstr produce no files.
        if (rel.abstr) {
          continue;
        }

        Map<String, Object> model = gen.genRelationModel(rel);
        gen.genRelationInterface(rel, model, overwrite);
        gen.genRelationClass(rel, model, overwrite);
      }
    } catch (IOException ioe) {
      // Only the message is printed, and relations after the failing one are not generated.
      System.err.println(ioe.getMessage());
    }
  }
}
