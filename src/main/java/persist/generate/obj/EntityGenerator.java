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
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.entity.PEntity;
import persist.generate.Generator;
import persist.generate.GeneratorUtil;

import session.SessionUser;

/**
 * Generates entity interfaces and classes.
 *
 */
public class EntityGenerator
{
	//The entity interface template
	private final Template iTemplate;
	//The entity class template
	private final Template cTemplate;
	//The output base directory 
	private final String OUTPUT;
	
	//The file extension
	private static final String SRC_EXT = ".java";
	
	private EntityGenerator(String output) throws IOException
	{
		//Store Output
		OUTPUT = output;
		//The template bindings
		iTemplate = Generator.CONFIG.getTemplate("ent_int.ftl");
		cTemplate = Generator.CONFIG.getTemplate("ent_cls.ftl");	
	}
	
	/**
	 * Generate the {@code ModelEntity} interface model
	 * 
	 * @param ent The {@code ModelEntity}
	 * @return The model map
	 * @throws IOException An IO error
	 */
	public Map<String, Object> genInterfaceModel(ModelEntity ent) throws IOException
	{
		// Setup Output Map
		Date now = new Date();
		String name = ent.prefixedName;
		Map<String, Object>       model     = new HashMap<>();    //Main Output Map
		List<Map<String, Object>> fields    = new ArrayList<>();  //Field Values
		List<Map<String, Object>> methods   = new ArrayList<>();  //Method Values
		List<String>              extenders = new ArrayList<>();  //Extenders
		Set<String>               imports   = new HashSet<>();    //Imports (no Duplicates)
		Map<String, String[]>     enums     = new HashMap<>();    //Enums
		
		// Setup PEntity Import (Primary Entity)
		if (ent.parent == null)
		{
			imports.add(PEntity.class.getCanonicalName());
		}
		
		// Setup Possible SessionUser Extension
		if (ent.user)
		{
			imports.add(SessionUser.class.getCanonicalName());
		}
		
		// Iterate through attributes
		List<ModelAttribute> order = ent.getAttributes();
		
		for (ModelAttribute attrb : order)
		{
			// Field values
			String type = GeneratorUtil.getType(attrb);
			Map<String, Object> field = new HashMap<>();
			field.put("name",  GeneratorUtil.capitalize(attrb.name));
			field.put("field", attrb.name);
			field.put("type",  type);
			fields.add(field);
			
			// Owned Field values
			if (attrb.owner.equals(ent))
			{
				if (attrb.aType == ModelAttribute.AttributeType.Date)
				{
					imports.add(Date.class.getCanonicalName());
				}
				
				methods.add(field);
			}
			
			// Enums
			if (attrb.aType == ModelAttribute.AttributeType.Enum)
			{
				imports.add(attrb.type);
				
				if (attrb.owner.equals(ent))
				{
					enums.put(type, attrb.values);
				}
			}
		}
		
		// Collect parent
		if (ent.parent != null)
		{
			extenders.add(ent.parent.prefixedName);
		}
		else
		{
			extenders.add(PEntity.class.getSimpleName());
		}
		
		if (ent.user)
		{
			extenders.add(SessionUser.class.getSimpleName());
		}
		
		// Fill the template values
		model.put("date",    now);
		model.put("author",  ModelIndex.getAuthor());
		model.put("package", ModelIndex.getEntityInterfacePackage());
		model.put("name",    name);
		model.put("fields",  fields);
		model.put("methods", methods);
		model.put("imports", imports);
		model.put("enums",   enums);
		
		if (!extenders.isEmpty())
		{
			model.put("extends", extenders);
		}
		
		return model;
	}
	
	/**
	 * Generate the {@code ModelEntity} class model
	 * 
	 * @param ent The {@code ModelEntity}
	 * @return The model map
	 * @throws IOException An IO error
	 */
	public Map<String, Object> genClassModel(ModelEntity ent) throws IOException
	{
		// Setup Output Map
		String name                               = ent.prefixedName;
		Date now                                  = new Date();
		Map<String, Object>       model           = new HashMap<>();
		List<Map<String, Object>> fields          = new ArrayList<>();
		List<Map<String, Object>> sFields         = new ArrayList<>();
		List<Map<String, Object>> defaults        = new ArrayList<>();
		List<Map<String, Object>> owned           = new ArrayList<>();
		List<Map<String, Object>> oDefaults       = new ArrayList<>();
		List<Map<String, Object>> sDefaults       = new ArrayList<>();
		List<Map<String, Object>> methods         = new ArrayList<>();
		String                    parent          = null;
		Set<String>               imports         = new HashSet<>();
		
		// Add ID if base
		if (ent.parent == null)
		{
			Map<String, Object> idField = new HashMap<>();
			idField.put("name", "Id");
			idField.put("field", "id");
			idField.put("type", "long");
			methods.add(idField);
		}
		
		// Gather Attributes
		
		List<ModelAttribute> attrbs = ent.getAttributes();
		
		for (ModelAttribute attrb : attrbs)
		{
			// Attributes
			String type = GeneratorUtil.getType(attrb);
			Map<String, Object> field = new HashMap<>();
			field.put("name", GeneratorUtil.capitalize(attrb.name));
			field.put("field", attrb.name);
			field.put("type", type);
			fields.add(field);
			
			// Defaults
			if (!attrb.hasDefault && !attrb.nullable)
			{
				defaults.add(field);
				
				if (!attrb.owner.equals(ent))
				{
					sDefaults.add(field);
				}
				else
				{
					oDefaults.add(field);
				}
			}
			
			// Owned & Super
			if (attrb.owner.equals(ent))
			{
				methods.add(field);
				owned.add(field);
			}
			else
			{
				sFields.add(field);
			}
			
			// Enums
			if (attrb.aType == ModelAttribute.AttributeType.Enum)
			{
				imports.add(attrb.type);
			}
			
			// Dates
			if (attrb.aType == ModelAttribute.AttributeType.Date)
			{
				imports.add(Date.class.getCanonicalName());
			}			
		}
		
		// Parent
		if (ent.parent != null)
		{
			parent = ent.parent.prefixedName + "Impl";
		}
		
		// Fill the Template Values
		model.put("date", now);
		model.put("author", ModelIndex.getAuthor());
		model.put("package", ModelIndex.getEntityClassPackage());
		imports.add(ModelIndex.getEntityInterfacePackage() + "." + name);
		model.put("name", name);
		model.put("fields", fields);
		model.put("methods", methods);
		model.put("owned", owned);
		if (parent != null)
		{
			model.put("extends", parent);
			model.put("super_fields", sFields);
		}
		
		model.put("imports", imports);
		model.put("defaults", defaults);
		model.put("super_defaults", sDefaults);
		model.put("owned_defaults", oDefaults);
		
		return model;
	}
	
	/**
	 * Generates the {@code ModelEntity} interface
	 * 
	 * @param ent The {@code ModelEntity} object
	 * @param overwrite Overwrite custom declarations
	 * @throws IOException An IO Error
	 */
	private void genEntityInterface(ModelEntity ent, boolean overwrite) throws IOException
	{
		//Organize model details
		String               name        = ent.prefixedName;
		Map<String, Object>  model       = genInterfaceModel(ent);
		
		if (model == null)
		{
			return;
		}
		
		model.put("comment", ent.comment);
		
		//Output writers
		
		try
		{	
			GeneratorUtil.invokeTemplate(iTemplate, model, OUTPUT + "/" + ModelIndex.getEntityInterfacePackage().replace(".", "/"), name + SRC_EXT, overwrite);
		}
		catch (TemplateException te)
		{
			te.printStackTrace();
		}
	}
	
	/**
	 * Generates the {@code ModelEntity} class
	 * 
	 * @param ent The {@code ModelEntity} object
	 * @param overwrite Overwrite custom declaration
	 * @throws IOException An IO Error
	 */
	private void genEntityClass(ModelEntity ent, boolean overwrite) throws IOException
	{
		// Output Organization
		String name                         = ent.prefixedName;
		Map<String, Object> model           = genClassModel(ent);
		
		if (model == null)
		{
			return;
		}
		
		model.put("comment", ent.comment);
		
		// Output Writers
		
		try
		{
			GeneratorUtil.invokeTemplate(cTemplate, model, OUTPUT + "/" + ModelIndex.getEntityClassPackage().replace(".", "/"), name + "Impl" + SRC_EXT, overwrite);
		}
		catch (TemplateException te)
		{
			te.printStackTrace();
		}
	}
	
	public static void generate(String output, boolean overwrite)
	{
		try
		{
			EntityGenerator gen = new EntityGenerator(output);
			
			for (ModelEntity ent : ModelIndex.getEntities())
			{
				gen.genEntityInterface(ent, overwrite);
				gen.genEntityClass(ent, overwrite);
			}
		}
		catch (IOException ioe)
		{
			System.err.println(ioe.getMessage());
		}
	}
}
