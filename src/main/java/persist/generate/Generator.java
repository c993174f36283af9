package persist.generate;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.Version;

import java.io.File;

import persist.generate.obj.EntityGenerator;
import persist.generate.obj.FactoryGenerator;
import persist.generate.obj.RelationGenerator;
import persist.generate.obj.ServiceGenerator;
import persist.generate.obj.UIGenerator;
import persist.generate.sql.PostgresGenerator;

/**
 * The {@code Generator} class is used to automatically generate code from
 * the model definitions.
 * <p>
 * This class contains several methods for generating different parts of
 * the code.
 *
 */
public class Generator
{
	/**The FreeMarker configuration*/
	public static final Configuration CONFIG;
	/**The template resource directory*/
	private static final String TEMPLATE_LOCATION;
	
	static
	{
		CONFIG = new Configuration();
		TEMPLATE_LOCATION = "/config/persist/templates";
		
		CONFIG.setTemplateLoader(new ClassTemplateLoader(Generator.class, TEMPLATE_LOCATION));
		CONFIG.setObjectWrapper(new DefaultObjectWrapper());
		CONFIG.setDefaultEncoding("UTF-8");
		CONFIG.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		CONFIG.setIncompatibleImprovements(new Version(2, 3, 20));
	}
	
	/**
	 * Generate All Template Based Object Files
	 * 
	 * @param outputDir The base output directory
	 * @param overwrite A flag to overwrite old files
	 */
	public static void generateObjects(String outputDir, boolean overwrite)
	{
		generateEntities(outputDir, overwrite);
		generateRelations(outputDir, overwrite);
		generateFactories(outputDir, overwrite);
	}
	
	/**
	 * Generate All Template Based Object Files
	 * 
	 * @param     outputDir The base output directory   
	 */
	public static void generateObjects(String outputDir)
	{
		generateObjects(outputDir, false);
	}
	
	/**
	 * Generate All Entity Files
	 * 
	 * @param     outputDir The base output directory   
	 */
	public static void generateEntities(String outputDir)
	{
		generateEntities(outputDir, false);
	}
	
	/**
	 * Generate All Entity Files
	 * 
	 * @param outputDir The base output directory
	 * @param overwrite A flag to overwrite old files 
	 */
	public static void generateEntities(String outputDir, boolean overwrite)
	{
		EntityGenerator.generate(outputDir, overwrite);
	}
	
	/**
	 * Generate All Relation Files
	 * 
	 * @param     outputDir The base output directory   
	 */
	public static void generateRelations(String outputDir)
	{
		generateRelations(outputDir, false);
	}
	
	/**
	 * Generate All Relation Files
	 * 
	 * @param outputDir The base output directory
	 * @param overwrite A flag to overwrite old files 
	 */
	public static void generateRelations(String outputDir, boolean overwrite)
	{
		RelationGenerator.generate(outputDir, overwrite);
	}
	
	/**
	 * Generate All Factory Files
	 * 
	 * @param     outputDir The base output directory   
	 */
	public static void generateFactories(String outputDir)
	{
		generateFactories(outputDir, false);
	}
	
	/**
	 * Generate All Factory Files
	 * 
	 * @param outputDir The base output directory
	 * @param overwrite A flag to overwrite old files 
	 */
	public static void generateFactories(String outputDir, boolean overwrite)
	{
		FactoryGenerator.generate(outputDir, overwrite);
	}
	
	/**
	 * Generate All Service Files
	 * 
	 * @param outputDir The base output directory
	 */
	public static void generateServices(String outputDir)
	{
		generateServices(outputDir, false);
	}
	
	/**
	 * Generate All Service Files
	 * 
	 * @param outputDir The base output directory
	 * @param overwrite A flag to overwrite old files
	 */
	public static void generateServices(String outputDir, boolean overwrite)
	{
		ServiceGenerator.generateServices(outputDir, overwrite);
	}
	
	/**
	 * Generate All Manager Files
	 * 
	 * @param outputDir The base output directory
	 */
	public static void generateManagers(String outputDir)
	{
		generateManagers(outputDir, false);
	}
	
	/**
	 * Generate All Manager Files
	 * 
	 * @param outputDir The base output directory
	 * @param overwrite A flag to overwrite old files
	 */
	public static void generateManagers(String outputDir, boolean overwrite)
	{
		ServiceGenerator.generateManagers(outputDir, overwrite);
	}
	
	/**
	 * Generate User Interface Files
	 * 
	 * @param classDir The base class output directory
	 * @param svcDir The base service output directory
	 */
	public static void generateUI(String classDir, String svcDir)
	{
		generateUIClasses(classDir);
		generateUIServices(svcDir);
	}
	
	/**
	 * Generate All User Interface Service Files
	 * 
	 * @param outputDir The base output directory
	 */
	public static void generateUIServices(String outputDir)
	{
		generateUIServices(outputDir, false);
	}
	
	/**
	 * Generate All User Interface Service Files
	 * 
	 * @param outputDir The base output directory 
	 * @param overwrite A flag to overwrite old files
	 */
	public static void generateUIServices(String outputDir, boolean overwrite)
	{
		ServiceGenerator.generateUIServices(outputDir, overwrite);
	}
	
	/**
	 * Generate All User Interface Class Files
	 * 
	 * @param outputDir The base output directory
	 */
	public static void generateUIClasses(String outputDir)
	{
		generateUIClasses(outputDir, false);
	}
	
	/**
	 * Generate All User Interface Class Files
	 * 
	 * @param outputDir The base output directory
	 * @param overwrite A flag to overwrite old files
	 */
	public static void generateUIClasses(String outputDir, boolean overwrite)
	{
		UIGenerator.generateClasses(outputDir, overwrite);
	}
	
	/**
	 * Main method for running through command line.
	 * 
	 * @param args Input Arguments: the output directory, and the UI directory
	 */
	public static void main(String[] args)
	{
		if (args.length < 1)
		{
			System.out.println("usage: outputDir [uiDir]");
			return;
		}
		
		generateObjects(args[0]);
		generateServices(args[0]);
		generateManagers(args[0]);
		
		if (args.length > 1)
		{
			generateUI(args[1], args[1]);
		}
	}
	
	/**
	 * Generate Database Schema Files
	 * 
	 * @param name The name of the schema
	 * @param outputDir The output file
	 */
	public static void generateDatabaseSchema(String name, String outputDir)
	{
		PostgresGenerator.generate(name, new File(outputDir));
	}
	
	/**
	 * Generate Database Schema Files
	 * 
	 * @param schema The schema
	 */
	public static void generateDatabaseSchema(String schema)
	{
		PostgresGenerator.generate(schema);
	}
}
