/*
 * Checks the SQL built by DB against an in-memory H2 database that each test opens in open and
 * closes in close. Every test builds one statement and fetches through that connection, covering
 * bind order of a nested select, an empty IN list, chained and cleared unions, and binding of
 * java.sql time and date values.
 */
package org.dalmevex.lib.db;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Time;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Statements built with DB run against an in-memory H2 database.
 */
public class SQLTest {

	private Connection conn;

	@Before
	public void open() throws Exception {
		conn = DriverManager.getConnection("jdbc:h2:mem:");
	}

	@After
	public void close() throws Exception {
		conn.close();
	}

	@Test
	public void nestedSelectParamsBindInTextOrder() {
		// The outer {} comes before the nested select's {} in the SQL text, so "a" must bind
		// first; the other order would swap columns A and B.
		Map<String, Object> row = DB.select("{} AS A", "a").select(DB.select("{}", "b"), "B").fetchRow(conn);
		assertEquals("a", row.get("A"));
		assertEquals("b", row.get("B"));
	}

	@Test
	public void emptyInListMatchesNothing() {
		// SYSTEM_RANGE(1, 3) yields X = 1, 2 and 3; an empty list must match no row, so the count
		// is 0, not 3.
		assertEquals(0, DB.select("COUNT(*)").from("SYSTEM_RANGE(1, 3)").where("X IN", Collections.emptyList()).fetchSingleInt(conn));
	}

	@Test
	public void twoUnionsCombineThreeSelects() {
		SQLSelect s = DB.select("1 AS X").from("DUAL").union(DB.select("2").from("DUAL")).union(DB.select("3").from("DUAL"));
		// Counting the rows of the union as subquery U gives one row per select; 1, 2 and 3
		// differ, so UNION drops none.
		assertEquals(3, DB.select("COUNT(*)").from(s, "U").fetchSingleInt(conn));
	}

	@Test
	public void clearedUnionsLeaveNoUnion() {
		SQLSelect s = DB.select("1").from("DUAL").union(DB.select("2").from("DUAL")).clearUnions();
		// After clearUnions only SELECT 1 remains, a single row.
		assertEquals(1, s.fetchSingleInt(conn));
	}

	@Test
	public void sqlTimeAndDateBindAsTheirTypes() {
		// Casting to VARCHAR shows the type the value was bound as; a time bound as a timestamp,
		// for instance, would give other text.
		assertEquals("10:11:12", DB.select("CAST({} AS VARCHAR)", Time.valueOf("10:11:12")).fetchSingle(conn));
		assertEquals("2020-01-02", DB.select("CAST({} AS VARCHAR)", java.sql.Date.valueOf("2020-01-02")).fetchSingle(conn));
	}
}
