/*
 * Checks DBManager against an in-memory H2 database that open creates for each test, along with
 * the tables HOME, PERSON and NOTE, and that close shuts. The nested classes map onto those
 * tables: Person keeps a Home in PERSON's home column, Note has a generated id over an IDENTITY
 * column, and Odd maps HOME with an Object field. The tests check that saving a shallowly loaded
 * Person keeps its Home reference, that a failed save rolls back without changing auto-commit, and
 * that statements end closed after a failed save.
 */
package org.dalmevex.lib.persistence.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.dalmevex.lib.db.DB;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DBManager loads and saves annotated objects in an in-memory H2 database.
 */
public class DBManagerTest {

	@Table("HOME")
	public static class Home implements DBPersistent {
		@Id
		private Integer id;
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
	}

	@Table("PERSON")
	public static class Person implements DBPersistent {
		@Id
		private Integer id;
		/**
		 * shallowLoadKeepsReferenceOnSave expects this field to be held in PERSON's home column as
		 * the id of the Home.
		 */
		private Home home;
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public Home getHome() { return home; }
		public void setHome(Home home) { this.home = home; }
	}

	@Table("NOTE")
	public static class Note implements DBPersistent {
		@Id(generated = true)
		private String id;
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
	}

	@Table("HOME")
	public static class Odd implements DBPersistent {
		@Id
		private Integer id;
		/**
		 * Starts as a plain Object, so every new Odd holds a value that save is expected to
		 * reject.
		 */
		private Object data = new Object();
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public Object getData() { return data; }
		public void setData(Object data) { this.data = data; }
	}

	private Connection conn;

	@Before
	public void open() throws Exception {
		// Loaded here, as Robolectric tests earlier in the run register the driver of their own class loader.
		Class.forName("org.h2.Driver");
		conn = DriverManager.getConnection("jdbc:h2:mem:");
		// Quoting keeps the column names lowercase, as the field names id, home and data are;
		// unquoted, H2 would upper-case them.
		DB.query("CREATE TABLE HOME (\"id\" INT PRIMARY KEY, \"data\" INT)").execute(conn);
		DB.query("CREATE TABLE PERSON (\"id\" INT PRIMARY KEY, \"home\" INT)").execute(conn);
		DB.query("CREATE TABLE NOTE (\"id\" IDENTITY)").execute(conn);
	}

	@After
	public void close() throws Exception {
		conn.close();
	}

	@Test
	public void shallowLoadKeepsReferenceOnSave() throws Exception {
		DB.query("INSERT INTO HOME (\"id\") VALUES (7)").execute(conn);
		DB.query("INSERT INTO PERSON VALUES (1, 7)").execute(conn);
		DBManager m = new DBManager(conn);
		// After a shallow load (false) and a save, the home column must still read 7, so saving
		// must neither clear nor change the reference.
		m.save(m.load(Person.class, 1, false));
		assertEquals(7, DB.select("\"home\"").from("PERSON").fetchSingleInt(conn));
	}

	@Test
	public void failedSaveRollsBackAndKeepsAutoCommit() throws Exception {
		// Auto-commit is off first, so the test can see that save leaves the caller's setting as
		// it was.
		conn.setAutoCommit(false);
		try {
			new DBManager(conn).save(new Note());
			fail();
		} catch (RuntimeException e) {
			// the generated key does not fit the String id
		}
		assertFalse(conn.getAutoCommit());
		// A count of 0 shows that whatever save wrote before failing was rolled back.
		assertEquals(0, DB.select("COUNT(*)").from("NOTE").fetchSingleInt(conn));
	}

	@Test
	public void unsupportedValueClosesStatement() throws Exception {
		final List<Statement> statements = new ArrayList<Statement>();
		// The proxy forwards each Connection call to conn and records every Statement returned,
		// prepared ones included, so all can be checked afterwards.
		Connection spy = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Object res = method.invoke(conn, args);
				if (res instanceof Statement) statements.add((Statement) res);
				return res;
			}
		});
		// Row 1 exists and row 2 does not, so the loop saves once over an existing id and once
		// over a new one.
		DB.query("INSERT INTO HOME (\"id\") VALUES (1)").execute(conn);
		for (int id = 1; id <= 2; id++) {
			Odd odd = new Odd();
			odd.setId(id);
			try {
				new DBManager(spy).save(odd);
				fail();
			} catch (RuntimeException e) {
				// Object is not a supported type
			}
		}
		// Every recorded statement must be closed although save threw each time.
		for (Statement st : statements) assertTrue(st.isClosed());
	}
}
