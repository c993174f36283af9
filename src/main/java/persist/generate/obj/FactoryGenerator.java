/*
 * Builds two factory source pairs, an interface and an Impl class for entities and another for
 * relations, by filling FreeMarker model maps from ModelIndex and rendering them through
 * GeneratorUtil.invokeTemplate. generate creates one instance holding the output base directory
 * and the four bound templates, then runs the entity factory before the relation factory. Each
 * model map is rendered twice, once into the interface package directory and once into the class
 * package directory. With overwrite off, invokeTemplate keeps the custom import and method blocks
 * of files already on disk.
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

import persist.access.AccessException;
import persist.core.model.ModelAttribute;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.generate.Generator;
import persist.generate.GeneratorUtil;

/**
 * Generates entity and relations factories.
 * 
 *
 */
public class FactoryGenerator
{
	//The entity interface factory template
	private final Template entiTemplate;
	//The entity class factory template
	private final Template entcTemplate;
	//The relation interface factory template
	private final Template reliTemplate;
	//The relation class factory template
	private final Template relcTemplate;
	//The output base directory 
	private final String OUTPUT;
	
	//The file extension
	private static final String SRC_EXT = ".java";
	//The entity factory name segment
	private static final String ENT_FACTORY = "EntityFactory";
	//The relation factory name segment
	private static final String REL_FACTORY = "RelationFactory";
	
	/**
	 * Initialize the generator
	 * 
	 * @param output The output directory
	 * @throws IOException An IO Error
	 */
	private FactoryGenerator(String output) throws IOException
	{
		// Setup Output
		OUTPUT = output;
		
		// Bind Templates
		entiTemplate = Generator.CONFIG.getTemplate("ent_fac_int.ftl");
		// getTemplate throws IOException when a template can't be loaded; the constructor passes
		// it on, so generate prints the message and writes no factory.
		entcTemplate = Generator.CONFIG.getTemplate("ent_fac_cls.ftl");
		reliTemplate = Generator.CONFIG.getTemplate("rel_fac_int.ftl");
		relcTemplate = Generator.CONFIG.getTemplate("rel_fac_cls.ftl");
	}
	
	/**
	 * Generate the entity factory interface and class
	 * 
	 * @param overwrite Overwrite custom declarations
	 * @throws IOException An IO Error
	 */
	public void genEntityFactory(boolean overwrite) throws IOException
	{
		// Data
		String prefix             = ModelIndex.getPrefix();
		String access             = ModelIndex.getAccessChecker();
		// A null access checker turns off both the user parameter added to each entity and the
		// access map in the model.
		boolean hasAccess         = access != null;
		Date now                  = new Date();
		String name               = prefix + ENT_FACTORY;
		Map<String, Object> model = new HashMap<>();
		List<Map<String, Object>> entities = new ArrayList<>();
		Set<String> imports       = new HashSet<>();
		
		// Prepare Entities
		for (ModelEntity ent : ModelIndex.getEntities())
		{
			// Abstract entities get no factory entry.
			if (ent.abstr)
			{
				continue;
			}
			
			// Entity Details
			boolean created = ent.isCreated();
			List<ModelAttribute> attrList = ent.getAttributes();
			List<ModelRelation> rels      = ModelIndex.getRelations(ent);
			Map<String, Object> entity    = new HashMap<>();
			List<Map<String, Object>> fields    = new ArrayList<>();
			List<Map<String, Object>> relations = new ArrayList<>();
			List<Map<String, Object>> defaults  = new ArrayList<>();
			
			// General Data
			entity.put("name",      ent.name);
			entity.put("plural",    GeneratorUtil.pluralize(ent.name));
			entity.put("type",      ent.prefixedName);
			entity.put("fields",    fields);
			entity.put("defaults",  defaults);
			entity.put("relations", relations);
			entity.put("created",   created);
			// The entity map is added before its lists are filled; it holds the list references,
			// so later additions still reach the template.
			entities.add(entity);
			
			// Prepare fields
			for (ModelAttribute attrb : attrList)
			{
				// Fields
				String type = GeneratorUtil.getType(attrb);
				Map<String, Object> field = new HashMap<>();
				field.put("name", attrb.name);
				field.put("type", type);
				fields.add(field);
				
				// Defaults
				if (!attrb.hasDefault && !attrb.nullable)
				{
					// An attribute that is neither nullable nor defaulted has no fallback value,
					// so it is listed among the defaults.
					defaults.add(field);
				}
				
				// Enums
				if (attrb.aType == ModelAttribute.AttributeType.Enum)
				{
					imports.add(attrb.type);
				}
			}
			
			// Check for creator
			boolean foundCreator = false;
			
			// Gather personal associations
			for (ModelRelation rel : rels)
			{
				// Optional relations never become create parameters; isCreateParameter also
				// returns false for them.
				if (rel.nullable)
				{
					continue;
				}
				
				// True when this entity's table holds the foreign key: for a required ManyToOne
				// from Order to Customer, with ent Order, to is Customer, not Order, so Customer
				// becomes a parameter.
				if (GeneratorUtil.isCreateParameter(rel, ent))
				{
					// Creator
					if (rel.creator && hasAccess)
					{
						// A creator relation is filled from the user, so the entity's user entry
						// is keyed by the relation's lowercased name; the relation is still added
						// to the relations list below.
						String user = ModelIndex.getUser().prefixedName;
						
						Map<String, Object> relation = new HashMap<>();
						relation.put("rel",  rel.name.toLowerCase());
						relation.put("name", user.toLowerCase());
						relation.put("type", user);
						entity.put("user", relation);
						foundCreator = true;
					}
					
					// The parameter type is the far end: to when from is ent or an ancestor of it,
					// otherwise from.
					ModelEntity param = ModelIndex.isAncestor(rel.from, ent) ? rel.to : rel.from;
					
					// Relations
					Map<String, Object> relation = new HashMap<>();
					// When the relation is split over an abstract entity's children, the foreign
					// key name replaces the lowercased relation name.
					relation.put("name",     GeneratorUtil.getCreateParameterName(rel, ent, rel.name.toLowerCase()));
					relation.put("relation", rel.longName);
					relation.put("type",     param.prefixedName);
					relations.add(relation);
				}
			}
			
			// Add in user
			if (hasAccess && !ent.user && !foundCreator)
			{
				// With access checking on, an entity that is not the user entity and has no
				// creator relation still gets a user entry; for a user type "PUser", rel and name
				// are both "puser".
				String user = ModelIndex.getUser().prefixedName;
				
				Map<String, Object> relation = new HashMap<>();
				relation.put("rel",  user.toLowerCase());
				relation.put("name", user.toLowerCase());
				relation.put("type", user);
				entity.put("user", relation);
			}
		}
		
		// Output template
		model.put("date",        now);
		model.put("author",      ModelIndex.getAuthor());
		model.put("name",        name);
		model.put("comment",     "A factory for creating entities.");
		model.put("entities",    entities);
		model.put("imports",     imports);
		model.put("ent_class",   ModelIndex.getEntityClassPackage());
		model.put("ent_interface", ModelIndex.getEntityInterfacePackage());
		model.put("rel_interface", ModelIndex.getRelationInterfacePackage());
		
		// Add Access
		if (hasAccess)
		{
			Map<String, Object> accessMap = new HashMap<>();
			accessMap.put("class",     access);
			// Keeps the text after the last dot: "a.b.Checker" gives "Checker"; with no dot,
			// lastIndexOf is -1 and the whole string is kept.
			accessMap.put("name",      access.substring(access.lastIndexOf(".") + 1)); 
			accessMap.put("exception", AccessException.class.getCanonicalName());
			model.put("access", accessMap);
		}
		
		// Both calls share one model, and each call resets its "overwrite" key; a
		// TemplateException in the interface call skips the class call.
		try
		{
			// The package name is turned into a path by replacing each dot with a slash under the
			// output base.
			GeneratorUtil.invokeTemplate(entiTemplate, model, OUTPUT + "/" + ModelIndex.getEntityInterfacePackage().replaceAll("\\.", "/"), name + SRC_EXT, overwrite);
			GeneratorUtil.invokeTemplate(entcTemplate, model, OUTPUT + "/" + ModelIndex.getEntityClassPackage().replaceAll("\\.", "/"), name + "Impl" + SRC_EXT, overwrite);
		}
		catch (TemplateException te)
		{
			te.printStackTrace();
		}
	}
	
	/**
	 * Generate the relation factory interface and class
	 * 
	 * @param overwrite Overwrite custom declarations
	 * @throws IOException An IO Error
	 */
	private void genRelationFactory(boolean overwrite) throws IOException
	{
		// Data
		String prefix             = ModelIndex.getPrefix();
		Date now                  = new Date();
		String name               = prefix + REL_FACTORY;
		Map<String, Object> model = new HashMap<>();
		List<String> relations    = new ArrayList<>();
		
		// Fill Relations List
		for (ModelRelation rel : ModelIndex.getRelations())
		{
			// Abstract relations get no factory entry; only the long names of concrete relations
			// are passed to the templates.
			if (rel.abstr)
			{
				continue;
			}
			
			relations.add(rel.longName);
		}
		
		// Output template
		model.put("date",              now);
		model.put("author",            ModelIndex.getAuthor());
		model.put("name",              name);
		model.put("comment",           "A factory for creating relations.");
		model.put("relations",         relations);
		model.put("rel_class",         ModelIndex.getRelationClassPackage());
		model.put("rel_interface",     ModelIndex.getRelationInterfacePackage());
		
		try
		{
			GeneratorUtil.invokeTemplate(reliTemplate, model, OUTPUT + "/" + ModelIndex.getRelationInterfacePackage().replaceAll("\\.", "/"), name + SRC_EXT, overwrite);
			GeneratorUtil.invokeTemplate(relcTemplate, model, OUTPUT + "/" + ModelIndex.getRelationClassPackage().replaceAll("\\.", "/"), name + "Impl" + SRC_EXT, overwrite);
		}
		catch (TemplateException te)
		{
			te.printStackTrace();
		}
	}
	
	/**
	 * An IOException from either step stops the rest, and only its message is printed to standard
	 * error.
	 */
	public static void generate(String output, boolean overwrite)
	{
		try
		{
			FactoryGenerator gen = new FactoryGenerator(output);
			gen.genEntityFactory(overwrite);
			gen.genRelationFactory(overwrite);
		}
		catch (IOException ioe)
		{
			System.err.println(ioe.getMessage());
		}
	}
}
