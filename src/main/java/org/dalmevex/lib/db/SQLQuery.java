/*
 * Wraps free-form SQL: each query call adds a fragment with its parameters, and compileStatement
 * writes the block out as the whole statement.
 */
package org.dalmevex.lib.db;

public class SQLQuery extends SQL
{
	private AbstractParamsBlock query;
	
	protected SQLQuery() {
		this.query = new ParamsBlock(" ");
	}
	
	public SQLQuery query(String query, Object ... params) {
		this.query.add(query, params);
		return this;
	}
	
	@Override
	protected CompiledSQL compileStatement() {
		CompiledSQL res = new CompiledSQL();
		
		StringBuilder sql = new StringBuilder();
		query.compile(sql, res);
		
		res.setStatement(sql.toString());
		
		return res;
	}

	/**
	 * Only the query block is copied; named parameters from setParam are not carried over.
	 */
	public SQLQuery copy() {
		SQLQuery q = new SQLQuery();
		q.query = query.copy();
		return q;
	}
}
