<#assign prefix = entities?first.type?substring(0, entities?first.type?length - entities?first.name?length)>
package ${svc_cls};

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ${ent_int}.*;
import persist.access.AccessException;
import persist.entity.manage.sql.EntityManagerSQL;
import persist.util.ResponseHelper;
import persist.util.StringUtil;

/**
 * Turns entities into maps for the services' answers.
 *
 * @author ${author!""}
 */
public class ${prefix}ServiceHelper
{
<#if user??>
	/**
	 * The user of the request's session
	 *
	 * @param rh The request
	 * @return The user
	 */
	public static ${user} sessionUser(ResponseHelper rh)
	{
		if (rh.session == null)
		{
			throw new AccessException("Not logged in");
		}
		return new EntityManagerSQL(rh.conn).get(rh.session.getUserId(), ${user}.class);
	}
</#if>

	private static String string(Object value)
	{
		if (value instanceof Date)
		{
			return StringUtil.formatDate((Date) value);
		}
		if (value instanceof byte[])
		{
			return new String((byte[]) value);
		}
		return value == null ? null : value.toString();
	}
<#list entities as entity>

	public static Map<String, Object> ${entity.name}(${entity.type} entity)
	{
		if (entity == null)
		{
			return null;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("${entity.key}", entity.getId());
<#list entity.fields as field>
		map.put("${field.lower}", <#if !field.string>string(</#if>entity.<#if field.type == "Boolean">is<#else>get</#if>${field.name}()<#if !field.string>)</#if>);
</#list>
		return map;
	}

	public static List<Map<String, Object>> ${entity.name}List(Iterator<${entity.type}> entities)
	{
		List<Map<String, Object>> list = new ArrayList<>();
		while (entities.hasNext())
		{
			list.add(${entity.name}(entities.next()));
		}
		return list;
	}
</#list>
}
