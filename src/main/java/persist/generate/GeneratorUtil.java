package persist.generate;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Matcher;

import persist.core.model.ModelAttribute;
import persist.core.model.ModelEntity;
import persist.core.model.ModelIndex;
import persist.core.model.ModelRelation;
import persist.util.IOUtil;
import persist.util.StringUtil;

/**
 * The {@code GeneratorUtil} class is used for all helpful
 * static utility methods.
 *
 */
public class GeneratorUtil
{
	/**
	 * Template invocation
	 * 
	 * @param template The template
	 * @param model The model map
	 * @param directory The output directory
	 * @param name The name of the output
	 * @throws  IOException An IO error
	 * @throws  TemplateException A Template error
	 */
	public static void invokeTemplate(Template template, Map<String, Object> model, String directory, String name) throws IOException, TemplateException
	{
		invokeTemplate(template, model, directory, name, true);
	}
	
	/**
	 * Template invocation
	 * 
	 * @param template The template
	 * @param model The model map
	 * @param directory The output directory
	 * @param name The name of the output
	 * @param overwrite The overwrite flag
	 * @throws  IOException An IO error
	 * @throws  TemplateException A Template error
	 */
	public static void invokeTemplate(Template template, Map<String, Object> model, String directory, String name, boolean overwrite) throws IOException, TemplateException
	{
		File dir = new File(directory);
		
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		File output = new File(directory + "/" + name);
		
		// An existing file is regenerated without losing hand-written code. The blocks between the
		// custom imports and custom methods markers are read from the old file and put back into
		// the fresh output.
		if (!overwrite && output.exists())
		{
			// The flag goes into the caller's map, so it stays there after the call. Each
			// invocation sets it again before processing.
			model.put("overwrite", false);
			StringWriter writer = new StringWriter();
			template.process(model, writer);
			String contents = IOUtil.fileToString(output);
			// (?s) lets the dot match line breaks, so a block can span many lines. The lazy .*?
			// stops at the first end marker.
			String imports = StringUtil.getMatch(contents, "(?s)//custom imports.*?//end custom imports");
			String methods = StringUtil.getMatch(contents, "(?s)//custom methods.*?//end custom methods");
			
			contents = writer.getBuffer().toString().trim();
			
			// When the old file has no such block, the generated block is kept as it is.
			if (imports != null)
			{
				// Kept code may hold $ or backslashes, which replaceAll would read as group
				// references unless quoted.
				contents = contents.replaceAll("(?s)//custom imports.*?//end custom imports", Matcher.quoteReplacement(imports));
			}
			
			if (methods != null)
			{
				contents = contents.replaceAll("(?s)//custom methods.*?//end custom methods", Matcher.quoteReplacement(methods));
			}
			
			IOUtil.stringToFile(contents, output, false);
		}
		
		else
		{
			model.put("overwrite", true);
			try (FileWriter writer = new FileWriter(output))
			{
				template.process(model, writer);
			}
		}
	}
	
	/**
	 * Pluralize the string
	 * @param type The initial string
	 * @return The plural string as the {@code String}
	 */
	public static String pluralize(String type)
	{
		// Only the exact string "Child" is special-cased. An empty string throws at charAt.
		if (type.equals("Child"))
		{
			return "Children";
		}
		
		else if (type.charAt(type.length() - 1) == 'y' && !type.matches(".*[aeiouAEIOU]y"))
		{
			return type.substring(0, type.length() - 1) + "ies";
		}
		
		else if (type.endsWith("s") || type.endsWith("x") || type.endsWith("ch"))
		{
			return type + "es";
		}
		
		return type + "s";
	}

	/**
	 * Capitalize the first letter
	 * @param name The string to capitalize
	 * @return The capitalized {@code String}
	 */
	public static String capitalize(String name)
	{
		// The first occurrence of the first character is the one at index 0, e.g. "user" gives
		// "User". An empty string throws.
		String c = name.charAt(0) + "";
		return name.replaceFirst(c, c.toUpperCase());
	}
	
	/**
	 * Get type from attribute
	 * 
	 * @param attrb The model attribute
	 * @return The type of the attribute
	 */
	public static String getType(ModelAttribute attrb)
	{
		String type;
		
		if (attrb.aType == ModelAttribute.AttributeType.Enum)
		{
			// Only the simple name is used, e.g. "a.b.Color" gives "Color". With no dot,
			// lastIndexOf gives -1, so the whole string is kept.
			type = attrb.type.substring(attrb.type.lastIndexOf(".") + 1);
		}
		
		else
		{
			type = attrb.aType.getPrimitive();
		}
		
		return type;
	}
	
	/**
	 * Whether create<Name> of an entity takes the other end of a relation:
	 * the relation is required and the entity's table holds its foreign key
	 * 
	 * @param rel The model relation
	 * @param ent The created entity
	 * @return True if the relation's other end is a create parameter
	 */
	public static boolean isCreateParameter(ModelRelation rel, ModelEntity ent)
	{
		// && binds tighter than ||, so the nullable check gates both alternatives.
		return !rel.nullable
			&& ((rel.type == ModelRelation.RelationType.ManyToOne || rel.type == ModelRelation.RelationType.OneToOne) && !rel.to.equals(ent)
				|| rel.type == ModelRelation.RelationType.OneToMany && !rel.from.equals(ent));
	}
	
	/**
	 * The name of a create<Name> parameter: where the relation is split over
	 * the children of an abstract entity at the parameter's end, each child's
	 * parameter is named after the relation and the child, as its column is
	 * 
	 * @param rel The model relation
	 * @param ent The created entity
	 * @param name The name of the parameter where the relation is not split
	 * @return The name of the parameter
	 */
	public static String getCreateParameterName(ModelRelation rel, ModelEntity ent, String name)
	{
		// When the isAncestor test holds, the parameter is the to end, so the to end's inheritance
		// flag decides. FactoryGenerator picks the parameter type with the same test, so the two
		// must stay in step.
		return (ModelIndex.isAncestor(rel.from, ent) ? rel.toInherited() : rel.fromInherited()) ? rel.foreignKey : name;
	}
}
