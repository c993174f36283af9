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
public class ${name}Impl<#if extends??> extends ${extends}</#if> implements ${name}
{
<#list methods as field>
	private ${field.type} ${field.field};
</#list>

	public ${name}Impl(<#list fields as field>${field.type} ${field.field}<#if field_has_next>, </#if></#list>)
	{
<#if extends??>
		super(<#list super_fields as field>${field.field}<#if field_has_next>, </#if></#list>);
</#if>
<#list owned as field>
		this.${field.field} = ${field.field};
</#list>
	}

<#list methods as method>
	@Override
	public ${method.type} <#if method.type == "boolean">is<#else>get</#if>${method.name}()
	{
		return ${method.field};
	}

	@Override
	public void set${method.name}(${method.type} ${method.field})
	{
		this.${method.field} = ${method.field};
	}

</#list>
	//custom methods
	//end custom methods
}
