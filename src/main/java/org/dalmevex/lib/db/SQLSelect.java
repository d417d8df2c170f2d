/*
 * Builds a SELECT statement through chained calls. Each clause method adds text and parameters to
 * its own block, and compile writes those blocks in SQL clause order into one StringBuilder while
 * filling a CompiledSQL. The select and from blocks exist from construction, while the group by,
 * having, order by, limit, offset and union blocks are created on first use, so compile and the
 * clear methods check them for null. Every method changes this instance and returns it. The
 * inherited where state is written by compileWhere right after FROM.
 */
package org.dalmevex.lib.db;

import java.util.Map;

/**
 * Handler for SQL SELECT queries
 */
public class SQLSelect extends SQLAbstractWhere<SQLSelect> {

	private AbstractParamsBlock	groupBy;
	private AbstractParamsBlock	having;
	private AbstractParamsBlock	orderBy;
	private AbstractParamsBlock limit;
    private AbstractParamsBlock offset;
	/**
	 * Comma-separated, and each column entry starts with a newline so columns are laid out one per
	 * line.
	 */
	private AbstractParamsBlock select	= new ParamsBlock(",");		// fields to select
	
	/**
	 * Join helpers append to this same block, so joins land after the tables in the order they
	 * were called.
	 */
	private AbstractParamsBlock	from = new FromParamsBlock();		// tables used by select
	private AbstractParamsBlock union;	
	/**
	 * Written ahead of the orderBy entries and separated from them by a comma; null means none.
	 */
	private String primaryOrderBy;

	protected SQLSelect() {
		super();
	}

	public SQLSelect select(String s, Object... params) {
		select.add("\n" + s, params);
		return this;
	}

	/**
	 * Adds a subquery column: the nested select becomes a chained entry followed by AS and the
	 * alias.
	 */
	public SQLSelect select(SQLSelect s, String as) {
		select.add(new ParamChain(s, " AS " + as + "\n"));
		return this;
	}

	public SQLSelect from(String s, Object... params) {
		from.add("\n" + s, params);
		return this;
	}

	public SQLSelect from(SQLSelect s, String as) {
		from.add(new ParamChain(s, " AS " + as + "\n"));
		return this;
	}

	public SQLSelect from(ParamChain pc) {
		from.add(pc);
		return this;
	}

	/**
	 * Formats, e.g., ("LEFT JOIN", "users", "u", "u.id = t.uid") into "\nLEFT JOIN users AS u ON
	 * u.id = t.uid" and adds it to the from block with its params.
	 */
	private SQLSelect join(String type, String table, String as, String on, Object... params) {
		from.add(String.format("\n%s %s AS %s ON %s", type, table, as, on), params);
		return this;
	}

	/**
	 * Same as above without an alias: joiner is written as given, so it may carry its own alias
	 * text.
	 */
	private SQLSelect join(String type, String joiner, String on, Object... params) {
		from.add(String.format("\n%s %s ON %s", type, joiner, on), params);
		return this;
	}

	public SQLSelect join(String table, String on, Object... params) {
		return join("JOIN", table, on, params);
	}

	public SQLSelect innerJoin(String table, String as, String on, Object... params) {
		return join("INNER JOIN", table, as, on, params);
	}

	public SQLSelect innerJoin(String joiner, String on, Object... params) {
		return join("INNER JOIN", joiner, on, params);
	}

	public SQLSelect leftJoin(String table, String as, String on, Object... params) {
		return join("LEFT JOIN", table, as, on, params);
	}

	public SQLSelect leftJoin(String joiner, String on, Object... params) {
		return join("LEFT JOIN", joiner, on, params);
	}

	public SQLSelect rightJoin(String table, String as, String on, Object... params) {
		return join("RIGHT JOIN", table, as, on, params);
	}

	public SQLSelect rightJoin(String joiner, String on, Object... params) {
		return join("RIGHT JOIN", joiner, on, params);
	}

	public SQLSelect groupBy(String groupBy) {
		if (this.groupBy == null) {
			this.groupBy = new ParamsBlock(",");
		}
		this.groupBy.add(groupBy + "\n");
		return this;
	}

	/**
	 * The first condition is added without op, and later ones get op as a prefix. So
	 * andHaving("a>1") then orHaving("b<2") yields "a>1\n OR b<2\n".
	 */
	private SQLSelect internalHaving(String op, String having, Object... params) {
		if (this.having == null) {
			this.having = new ParamsBlock("");
			this.having.add(having, params);
		} else {
			this.having.add(op + having, params);
		}
		return this;
	}

	/**
	 * Delegates to andHaving, so repeated having calls are joined with AND.
	 */
	public SQLSelect having(String having, Object... params) {
		return andHaving(having + "\n", params);
	}

	public SQLSelect andHaving(String having, Object... params) {
		return internalHaving(" AND ", having + "\n", params);
	}

	public SQLSelect orHaving(String having, Object... params) {
		return internalHaving(" OR ", having + "\n", params);
	}

	public SQLSelect orderBy(String orderBy) {
		if (this.orderBy == null) {
			this.orderBy = new ParamsBlock(",");
		}
		this.orderBy.add(orderBy + "\n");
		return this;
	}

	public SQLSelect limit(int limit) {
		return limit(Integer.toString(limit));
	}

	/**
	 * Replaces rather than appends: an existing block is cleared first, so only the last limit
	 * call counts.
	 */
	public SQLSelect limit(String limit, Object... params) {
		if (this.limit == null) {
			this.limit = new ParamsBlock("");
		} else {
			this.limit.clear();
		}
		this.limit.add(limit + "\n", params);
		return this;
	}

    public SQLSelect offset(int offset) {
        return offset(Integer.toString(offset));
    }

    /**
     * Same replace-not-append rule as limit: only the last offset call counts.
     */
    public SQLSelect offset(String offset, Object... params) {
        if (this.offset == null) {
        	this.offset = new ParamsBlock("");
        } else {
        	this.offset.clear();
        }
        this.offset.add(offset + "\n", params);
        return this;
    }

    /**
     * Each added select is compiled after the keyword UNION, and further ones are joined by UNION.
     */
    public SQLSelect union(SQLSelect sql) {
		// The block separator is "\nUNION ", and compile adds a leading UNION, so two calls give
		// "... UNION q1 UNION q2".
		if (union == null) {
			union = new ParamsBlock("\nUNION ");
		}
		union.add(new ParamChain(sql));
		return this;
	}

	public SQLSelect clearSelect() {
		select.clear();
		return this;
	}

	public SQLSelect clearFrom() {
		from.clear();
		return this;
	}

	/**
	 * The clear helpers accept blocks that were never used by checking them for null.
	 */
	public SQLSelect clearGroupBy() {
		if (groupBy != null) {
			groupBy.clear();
		}
		return this;
	}

	public SQLSelect clearHaving() {
		if (having != null) {
			having.clear();
		}
		return this;
	}

	public SQLSelect clearOrderBy() {
		if (orderBy != null) {
			orderBy.clear();
		}
		return this;
	}

	public SQLSelect clearLimit() {
		if (limit != null) {
			limit.clear();
		}
		return this;
	}

    public SQLSelect clearOffset() {
        if (offset != null) {
        	offset.clear();
        }
        return this;
    }

	public SQLSelect clearUnions() {
		if (union != null) {
			union.clear();
		}
		return this;
	}

	/**
	 * Without any from entry, nothing after the column list is written, not even where, limit or
	 * unions.
	 */
	protected void compile(final StringBuilder sql, final CompiledSQL res) {
		sql.append("\nSELECT");
		select.compile(sql, res);
		if (from != null && !from.isEmpty()) {
			sql.append("\nFROM ");
			from.compile(sql, res);
			this.compileWhere(sql, res);
			if (groupBy != null && !groupBy.isEmpty()) {
				sql.append("\nGROUP BY ");
				groupBy.compile(sql, res);
			}
			if (having != null && !having.isEmpty()) {
				sql.append("\nHAVING ");
				having.compile(sql, res);
			}
			// After clearUnions the block is empty and no UNION keyword is written.
			if (union != null && !union.isEmpty()) {
				sql.append("\nUNION ");
				union.compile(sql, res);
			}
			// primaryOrderBy alone still triggers ORDER BY. With primary "id DESC" and
			// orderBy("name"), the output is "ORDER BY id DESC,name".
			if ((orderBy != null && !orderBy.isEmpty()) || primaryOrderBy != null) {
				sql.append("\nORDER BY ");
				if (primaryOrderBy != null) {
					sql.append(primaryOrderBy);
				}
				if (orderBy != null && !orderBy.isEmpty() && primaryOrderBy != null) {
					sql.append(",");
				}
				if (orderBy != null && !orderBy.isEmpty()) {
					orderBy.compile(sql, res);
				}
			}
			if (limit != null && !limit.isEmpty()) {
				sql.append("\nLIMIT ");
				limit.compile(sql, res);
			}
			if (offset != null && !offset.isEmpty()) {
				sql.append("\nOFFSET ");
				offset.compile(sql, res);
			}
		}
	}

	@Override
	protected CompiledSQL compileStatement() {
		// A new result and builder are made on each call, and compile fills both the text and the
		// parameters in res.
		final CompiledSQL res = new CompiledSQL();
		final StringBuilder sql = new StringBuilder();

		compile(sql, res);

		res.setStatement(sql.toString());
		return res;
	}

	/**
	 * Copy of the SQLSelect statement
	 */
	public SQLSelect copy() {
		// Copies each block through its own copy method, carries the where state over with
		// copyWhere, and re-sets every entry of params() on the new builder.
		SQLSelect s = new SQLSelect();
		s.select = select == null ? null : select.copy();
		s.from = from == null ? null : from.copy();
		copyWhere(s);
		s.groupBy = groupBy == null ? null : groupBy.copy();
		s.having = having == null ? null : having.copy();
		s.union = union == null ? null : union.copy();
		s.orderBy = orderBy == null ? null : orderBy.copy();
		s.limit = limit == null ? null : limit.copy();
		s.offset = offset != null ? offset.copy() : null;
		s.primaryOrderBy = primaryOrderBy;
		for (Map.Entry<String, Object> param : params()) {
			s.setParam(param.getKey(), param.getValue());
		}
		return s;
	}

	/**
	 * Ignores primaryOrderBy: true only when entries were added with orderBy.
	 */
	public boolean hasOrderBy() {
		return orderBy != null && !orderBy.isEmpty();
	}

	/**
	 * Replaces any previous primary value; passing null removes it.
	 */
	public SQLSelect setPrimaryOrderBy(String orderBy) {
		this.primaryOrderBy = orderBy;
		return this;
	}

}
