/*
 * Builds DELETE FROM for one table and adds a WHERE clause only when conditions are present; with
 * none, the statement covers every row.
 */
package org.dalmevex.lib.db;

public class SQLDelete extends SQLAbstractWhere<SQLDelete> {
	
	private String table;
	
	public SQLDelete delete(String table) {
		this.table = table;
		return this;
	}
	
	@Override
	protected CompiledSQL compileStatement() {
		CompiledSQL res = new CompiledSQL();
		
		StringBuilder sql = new StringBuilder("DELETE FROM ");
		sql.append(table);
		
		compileWhere(sql, res);
		
		res.setStatement(sql.toString());

		return res;
	}

}
