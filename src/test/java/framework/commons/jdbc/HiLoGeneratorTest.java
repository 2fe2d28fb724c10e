/*
 * Checks HiLoGenerator against an in-memory H2 table. With no table, generate must throw
 * IllegalStateException. With the table, a QueryRunner follows its first query with a competing
 * update, so the ids must come from a block other than the one that was read.
 */
package framework.commons.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.Test;

public class HiLoGeneratorTest {

	/**
	 * One test, since the generator's block is shared by the whole JVM.
	 */
	@Test
	public void idsComeFromABlockThatNoOtherProcessTook() throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so the table created below is still there for the runner's later connections.
		QueryExecutor executor = new QueryExecutor("org.h2.Driver", "jdbc:h2:mem:hilo;DB_CLOSE_DELAY=-1", "sa", "");
		try {
			HiLoGenerator.generate(executor.getQueryRunner());
			fail("without the table there is no block to take");
		} catch (IllegalStateException expected) {
		}

		executor.update("create table hibernate_unique_key (next_hi integer)");
		executor.update("insert into hibernate_unique_key values (?)", 0);
		// another process takes block 0 between this one's read and its update
		QueryRunner runner = new QueryRunner(executor.getQueryRunner().getDataSource()) {
			private boolean raced;

			@Override
			public <T> T query(String sql, ResultSetHandler<T> rsh) throws SQLException {
				T result = super.query(sql, rsh);
				// Only the first read races; without the flag every read would move next_hi again.
				if (!raced) {
					raced = true;
					update("update hibernate_unique_key set next_hi = 1");
				}
				return result;
			}
		};

		assertEquals(32768L, HiLoGenerator.generate(runner));
		assertEquals(32769L, HiLoGenerator.generate(runner));
		// A value of 2 means the row moved once past the competing 1, and the second id needed no
		// further advance.
		assertEquals(Integer.valueOf(2), executor.getQueryRunner().query("select next_hi from hibernate_unique_key",
				new ScalarHandler<Integer>()));
	}
}
