<#include "svc.inc">
<#assign helper = prefix + "ServiceHelper">
package ${svc_cls};

import java.util.Date;
import java.util.Map;

<#list imports as import>
import ${import};
</#list>
import ${ent_int}.*;
import ${ent_cls}.${prefix}EntityFactoryImpl;
import ${rel_cls}.*;
import persist.entity.manage.sql.EntityManagerSQL;
import persist.util.ResponseHelper;

//custom imports
//end custom imports

/**
 * ${comment}
 *
 * @author ${author!""}
 */
public class ${name}Service
{
<#list methods as method>
	public Map<String, Object> ${method.name}(String ssid<#list method.params as param>, ${param.type} ${param.name}</#list>)
	{
		ResponseHelper rh = new ResponseHelper(ssid);
		try
		{
<#if access>
			${userClass} user = ${helper}.sessionUser(rh);
</#if>
			EntityManagerSQL manager = new EntityManagerSQL(rh.conn);
<#if method.relation??>
<#assign relation = method.relation>
<#assign opp = relation.opp.type?substring(prefix?length)?lower_case>
			${name} entity = manager.get(id, ${name}.class);
			${relation.type}Impl relation = new ${relation.type}Impl(rh.conn);
<#if method.kind != "getRelation">
			${relation.opp.type} other = manager.get(${relation.opp.name}Id, ${relation.opp.type}.class);
<#assign fromSide = relation.from?string("entity", "other")>
<#assign toSide = relation.from?string("other", "entity")>
</#if>
</#if>
<#switch method.kind>
<#case "create">
			${name} entity = new ${prefix}EntityFactoryImpl(rh.conn).create${name?substring(prefix?length)}(<#list fields as field>${field.name}<#if field_has_next || keys?has_content || access>, </#if></#list><#list keys as key><#if key.creator && access><#else>manager.get(${key.name}Id, ${key.type}.class)<#if key_has_next || access>, </#if></#if></#list><#if access>user</#if>);
			rh.add("${lower}", ${helper}.${lower}(entity));
<#break>
<#case "get">
			rh.add("${lower}", ${helper}.${lower}(manager.get(id, ${name}.class)));
<#break>
<#case "list">
			rh.add("list", ${helper}.${lower}List(manager.get(${name}.class, offset, limit)));
<#break>
<#case "update">
			${name} entity = manager.get(id, ${name}.class);
<#list fields as field>
			entity.set${field.caps}(${field.name});
</#list>
			manager.update(entity);
			rh.add("${lower}", ${helper}.${lower}(entity));
<#break>
<#case "remove">
			manager.remove(id, ${name}.class);
			rh.message("removed");
<#break>
<#case "addRelation">
			relation.add(${fromSide}, ${toSide}<#if relation.access>, user</#if>);
			rh.message("added");
<#break>
<#case "getRelation">
<#if relation.many>
			rh.add("list", ${helper}.${opp}List(relation.${relation.from?string("getTo", "getFrom")}(entity, null<#if relation.access>, user</#if>)));
<#else>
			rh.add("${opp}", ${helper}.${opp}(relation.${relation.from?string("getTo", "getFrom")}(entity<#if relation.access>, user</#if>)));
</#if>
<#break>
<#case "removeRelation">
			relation.remove(<#if relation.card == "ManyToMany">${fromSide}, ${toSide}<#elseif relation.card == "OneToMany">${toSide}<#else>${fromSide}</#if><#if relation.access>, user</#if>);
			rh.message("removed");
<#break>
</#switch>
		}
		catch (Exception e)
		{
			rh.error(e);
		}
		return rh.getResponse();
	}

</#list>
	//custom methods
	//end custom methods
}
