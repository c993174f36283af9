package ${rel_class};

import java.sql.Connection;

import ${rel_interface}.*;

//custom imports
//end custom imports

/**
 * ${comment}
 *
 * @author ${author!""}
 */
public class ${name}Impl implements ${name}
{
	private final Connection conn;

	public ${name}Impl(Connection conn)
	{
		this.conn = conn;
	}

<#list relations as relation>
	@Override
	public ${relation} get${relation}()
	{
		return new ${relation}Impl(conn);
	}

</#list>
	//custom methods
	//end custom methods
}
