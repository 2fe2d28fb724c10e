package framework.commons.jdbc;

import static org.junit.Assert.assertEquals;

import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.junit.Test;

public class HiLoGeneratorTest {

	@Test
	public void idsStartAtOneAndTakeTheNextHi() throws SQLException {
		QueryExecutor executor = new QueryExecutor("org.h2.Driver", "jdbc:h2:mem:hilo;DB_CLOSE_DELAY=-1", "sa", "");
		executor.update("create table hibernate_unique_key (next_hi integer)");
		executor.update("insert into hibernate_unique_key values (?)", 0);
		QueryRunner runner = executor.getQueryRunner();

		assertEquals(1L, HiLoGenerator.generate(runner));
		assertEquals(2L, HiLoGenerator.generate(runner));
		assertEquals(1, executor.rowCount("select next_hi from hibernate_unique_key"));
	}
}
