package ${package};

<#list imports as import>
import ${import};
</#list>

//custom imports
//end custom imports

/**
 * ${comment!name}
 *
 * @author ${author!""}
 */
public interface ${name} extends ${extends?join(", ")}
{
<#list enums?keys as enum>
	public static enum ${enum}
	{
		${enums[enum]?join(", ")}
	}

</#list>
<#list methods as method>
	public ${method.type} <#if method.type == "boolean">is<#else>get</#if>${method.name}();

	public void set${method.name}(${method.type} ${method.field});

</#list>
	//custom methods
	//end custom methods
}
