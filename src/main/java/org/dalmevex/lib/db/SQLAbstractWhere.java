/*
 * Collects WHERE conditions for statement builders, typed by T so that each chained call returns
 * the concrete builder. All conditions build up in one parameter block, which compileWhere writes
 * after the subclass's own SQL.
 */
package org.dalmevex.lib.db;

import org.dalmevex.lib.utils.CollectionUtils;
import org.dalmevex.lib.utils.StringUtils;

/**
 * Abstract class that contains common code for queries that operates with data
 * to provide WHERE clause.
 * 
 */
abstract class SQLAbstractWhere<T> extends SQL
{
	private AbstractParamsBlock where;
	
	/**
	 * The first condition is added without op, so a first orWhere acts as a plain condition; later
	 * conditions are prefixed with op. An IN clause with one collection argument gets one {} per
	 * element, e.g. "id IN" with [3,5,7] becomes "id IN\n ({},{},{})" with three params, and an
	 * empty collection gives "()". The rewritten clause ends with ")", so the recursive call
	 * always takes the else branch.
	 */
	@SuppressWarnings("unchecked")
	private T internalWhere(String op, String where, Object ... params) {
		T result = (T)this;
		if (where.trim().toUpperCase().endsWith(" IN") && params.length == 1 && CollectionUtils.isCollection(params[0]))
		{
			// expand the collection into one placeholder per element
			int size = CollectionUtils.getSize(params[0]);
			Object[] colParams = new Object[size];
			int i = 0;
			for (Object item : CollectionUtils.iterate(params[0], Object.class))
				colParams[i++] = item;
			result = internalWhere(op, where + " (" + StringUtils.repeat(",{}", size).substring(size > 0 ? 1 : 0) + ")", colParams);
		}
		else {
			if (this.where == null) {
				this.where = new ParamsBlock("");
				this.where.add(where, params);
			}
			else
				this.where.add(op + where, params);
		}
		return result;
	}

	public T where(String where, Object ... params)
	{
		return andWhere(where, params);
	}

	/**
	 * Trimming in internalWhere removes the appended newline before the IN test.
	 */
	public T andWhere(String where, Object ... params)
	{
		return internalWhere(" AND ", new StringBuilder().append(where).append("\n").toString(), params);
	}

	public T orWhere(String where, Object ... params)
	{
		return internalWhere(" OR ", new StringBuilder().append(where).append("\n").toString(), params);
	}

	protected void compileWhere(StringBuilder sql, CompiledSQL res)
	{
		if (where != null && !where.isEmpty())
		{
			sql.append("\nWHERE ");
			where.compile(sql, res);
		}
	}

	@SuppressWarnings("unchecked")
	public T clearWhere()
	{
		if (where != null)
		{
			where.clear();
			where = null;
		}
		return (T)this;
	}

	/**
	 * Copies this builder's conditions into s, not the other way round.
	 */
	protected void copyWhere(SQLAbstractWhere<?> s)
	{
		s.where = (where == null ? null : where.copy());
	}

	public boolean hasWhere() {
		return where != null && !where.isEmpty();
	}
}
