/*
 * Pairs one query parameter with two flags recording whether a '%' wildcard stood directly before
 * or after its marker in the SQL text; SqlParameterParser builds these into its binding list.
 */
package com.f1j.data.query;

public class ParameterBinding
{
	public ParameterBinding(DatabaseQueryParameter param, boolean leading, boolean trailing)
	{
		parameter = param;
		leadingWildcard = leading;
		trailingWildcard = trailing;
	}
	
	public DatabaseQueryParameter getParameter()
	{
		return (parameter);
	}
	
	public boolean hasLeadingWildcard()
	{
		return (leadingWildcard);
	}
	
	public boolean hasTrailingWildcard()
	{
		return (trailingWildcard);
	}
	
	private DatabaseQueryParameter parameter;
	private boolean leadingWildcard;
	private boolean trailingWildcard;
}
