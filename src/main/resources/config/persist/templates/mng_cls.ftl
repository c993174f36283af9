<#macro finder params>
	public ${name} getBy<#list params as field>${field.caps}<#if field_has_next>And</#if></#list>(<#list params as field>${field.type} ${field.name}<#if field_has_next>, </#if></#list>)
	{
		Iterator<${name}> found = manager.get(new Filter<>(${name}.class)<#list params as field>.eq("${field.name}", <#if field.type == "Date">StringUtil.formatDate(${field.name})<#else>String.valueOf(${field.name})</#if>)</#list>);
		return found.hasNext() ? found.next() : null;
	}

</#macro>
package ${mng_cls};

import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;

<#list imports as import>
import ${import};
</#list>
import ${ent_int}.${name};
import persist.entity.manage.sql.EntityManagerSQL;
import persist.query.filter.Filter;
import persist.util.StringUtil;

//custom imports
//end custom imports

/**
 * ${comment}
 *
 * @author ${author!""}
 */
public class ${name}Manager
{
	private final EntityManagerSQL manager;

	public ${name}Manager(Connection conn)
	{
		manager = new EntityManagerSQL(conn);
	}

	public ${name} get(long id)
	{
		return manager.get(id, ${name}.class);
	}

	public Iterator<${name}> list(int offset, int limit)
	{
		return manager.get(${name}.class, offset, limit);
	}

	public long count()
	{
		return manager.count(new Filter<>(${name}.class));
	}

<#list uniques as field>
<@finder [field]/>
</#list>
<#list combos![] as combo>
<@finder combo/>
</#list>
	public void remove(long id)
	{
		manager.remove(id, ${name}.class);
	}

	//custom methods
	//end custom methods
}
