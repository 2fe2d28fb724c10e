/*
 * Checks that MultiDataSource hands out a connection to whichever target the current thread named
 * through DataSourceContextHolder.
 */
package framework.springframework.jdbc.datasource;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class MultiDataSourceTest {

    @Test
    public void connectionComesFromTheKeyThatTheThreadSet() throws Exception {
        Map<Object, Object> targets = new HashMap<Object, Object>();
        targets.put("a", new DriverManagerDataSource("jdbc:h2:mem:a"));
        targets.put("b", new DriverManagerDataSource("jdbc:h2:mem:b"));
        MultiDataSource dataSource = new MultiDataSource();
        dataSource.setTargetDataSources(targets);
        // Called by hand because no Spring container runs here to call it.
        dataSource.afterPropertiesSet();

        // b comes before a, so a data source that always gave its first entry would fail; select
        // database() returns the upper-cased H2 name of the database reached.
        for (String key : new String[] { "b", "a" }) {
            DataSourceContextHolder.setDataSource(key);
            Connection connection = dataSource.getConnection();
            assertEquals(key.toUpperCase(), new QueryRunner().query(connection, "select database()", new ScalarHandler<String>()));
            // Closed each time, so the next key gets a connection of its own.
            connection.close();
        }
    }
}
