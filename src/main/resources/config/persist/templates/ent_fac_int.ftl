<#include "ent_fac.inc">
package ${ent_interface};

import java.util.Date;

<#list imports as import>
import ${import};
</#list>

//custom imports
//end custom imports

/**
 * ${comment}
 *
 * @author ${author!""}
 */
public interface ${name}
{
<#list entities as entity>
	public ${entity.type} create${entity.name}(<@params entity/>);

</#list>
	//custom methods
	//end custom methods
}
