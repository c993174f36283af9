<#include "ent_fac.inc">
package ${ent_class};

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

<#list imports as import>
import ${import};
</#list>
import ${ent_interface}.*;
import ${rel_interface}.*;
import persist.entity.PEntity;
import persist.entity.manage.sql.EntityManagerSQL;
import persist.relation.PRelation;

//custom imports
//end custom imports

/**
 * ${comment}
 *
 * @author ${author!""}
 */
public class ${name}Impl implements ${name}
{
	private final EntityManagerSQL manager;

	public ${name}Impl(Connection conn)
	{
		manager = new EntityManagerSQL(conn);
	}

<#list entities as entity>
	@Override
	public ${entity.type} create${entity.name}(<@params entity/>)
	{
<#if access?? && entity.user??>
		if (!new ${access.class}().hasCreatePermission(${entity.user.name}, ${entity.type}.class))
		{
			throw new ${access.exception}("Permission denied to create ${entity.type}");
		}

</#if>
		${entity.type} entity = new ${entity.type}Impl(<#list entity.fields as field>${field.name}<#if field_has_next>, </#if></#list>);
		Map<Class<? extends PRelation>, PEntity> foreignKeys = new HashMap<>();
<#list entity.relations as relation>
		foreignKeys.put(${relation.relation}.class, <#if entity.user?? && entity.user.rel == relation.name>${entity.user.name}<#else>${relation.name}</#if>);
</#list>
		manager.add(entity, foreignKeys);
		return entity;
	}

</#list>
	//custom methods
	//end custom methods
}
