/*
 * Runs one shared set of queries and updates against two QueryExecutor setups, each on its own H2
 * in-memory database: the pooled one and the one built with the extra true argument, which the
 * test calls connection mode. It also checks that one settings file gives executors for the main
 * database and, through a prefix, for the report database. The checks cover nested beans filled
 * through a quoted dotted alias, single-row lookups that return null when no row matches, maps
 * keyed by label, and row counts.
 */
package framework.commons.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryExecutorTest {

	private static QueryExecutor pool;
	private static QueryExecutor connection;

	@BeforeClass
	public static void createExecutors() throws SQLException {
		pool = new QueryExecutor("org.h2.Driver", "jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1", "sa", "");
		connection = new QueryExecutor("org.h2.Driver", "jdbc:h2:mem:connection", "sa", "", true);
	}

	@Test
	public void poolMode() throws SQLException {
		queriesAndUpdates(pool);
	}

	@Test
	public void connectionMode() throws SQLException {
		queriesAndUpdates(connection);
	}

	@Test
	public void settingsFileWithAndWithoutPrefix() throws SQLException {
		// Both constructors read the same file. select database() returns the upper-cased H2
		// database name, so MAIN and REPORT show which URL each one picked.
		QueryExecutor main = new QueryExecutor("database-test.properties");
		QueryExecutor report = new QueryExecutor("report", "database-test.properties");

		assertEquals("MAIN", main.get("select database()", new ScalarHandler<String>()));
		assertEquals("REPORT", report.get("select database()", new ScalarHandler<String>()));
	}

	private void queriesAndUpdates(QueryExecutor executor) throws SQLException {
		executor.update("create table employee (id int primary key, name varchar(20), dept_name varchar(20))");
		assertEquals(1, executor.update("insert into employee values (?, ?, ?)", 1, "Tom", "Sales"));
		executor.update("insert into employee values (?, ?, ?)", 2, "Ann", "Dev");

		// The quoted alias keeps its dot and lower case, which H2 would otherwise upper-case; the
		// label dept.name is expected to fill a nested Dept's name.
		List<Employee> employees = new ArrayList<Employee>(executor.query(
				"select id, name, dept_name as \"dept.name\" from employee where id > ? order by id", Employee.class, 0));
		assertEquals(2, employees.size());
		assertEquals("Tom", employees.get(0).getName());
		assertEquals("Dev", employees.get(1).getDept().getName());

		Employee tom = executor.get("select id, name, dept_name as \"dept.name\" from employee where id = ?", Employee.class, 1);
		assertEquals(1, tom.getId());
		assertEquals("Sales", tom.getDept().getName());
		// There is no row with id 3, so get returns null rather than throwing.
		assertNull(executor.get("select id, name from employee where id = ?", Employee.class, 3));

		assertEquals("Ann", executor.getMap("select name as who from employee where id = ?", 2).get("who"));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(
				executor.queryMap("select name as who, dept_name as \"dept\" from employee order by id"));
		// H2 returns the unquoted alias who as WHO, and both the lower-case and the upper-case
		// lookups succeed, so these maps ignore case.
		assertEquals("Tom", rows.get(0).get("WHO"));
		assertEquals("Dev", rows.get(1).get("dept"));
		// Counts the two rows inserted above.
		assertEquals(2, executor.rowCount("select count(*) from employee"));
	}

	/**
	 * Mapping goes through the getters and setters; dept stays null unless a dotted column fills
	 * it.
	 */
	public static class Employee {
		private int id;
		private String name;
		private Dept dept;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Dept getDept() {
			return dept;
		}

		public void setDept(Dept dept) {
			this.dept = dept;
		}
	}

	public static class Dept {
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
