package ${rel_interface};

//custom imports
//end custom imports

/**
 * ${comment}
 *
 * @author ${author!""}
 */
public interface ${name}
{
<#list relations as relation>
	public ${relation} get${relation}();

</#list>
	//custom methods
	//end custom methods
}
