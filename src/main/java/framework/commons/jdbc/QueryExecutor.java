/*
 * Runs SQL through Commons DbUtils against one database in one of two modes, fixed at
 * construction. In the first, a DBCP connection pool is used, and the QueryRunner borrows a
 * connection from it and returns it on each call. In the second, a single DriverManager connection
 * is opened on first use and passed into every call. Constructors either read the driver, URL,
 * user and password from a properties file or take them directly; all of them go through
 * createDataSource unless single-connection mode is chosen. Rows map to beans through statically
 * cached handlers or to maps through AliasRowProcessor, and destroy() releases whichever resource
 * the mode holds.
 */
package framework.commons.jdbc;

import framework.configure.DatabaseConfigureKey;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.log4j.Logger;

public class QueryExecutor {
	private static final Logger			log					= Logger
																.getLogger(QueryExecutor.class);

	private String	driverClass;

	private String	url;

	private String					username;

	private String					password;

	/**
	 * Set once in the constructor. When true, dataSource stays null and every query method passes
	 * getConnection() to the runner; when false, the connection field is never used.
	 */
	private boolean						useConnection		= false;

	/**
	 * Opened lazily by getConnection() and reused for every later call until destroy() closes it.
	 * The DbUtils calls that receive a connection leave it open.
	 */
	private Connection					connection;

	private BasicDataSource				dataSource;

	/**
	 * Each instance keeps its own runner, so several executors can work on different databases.
	 */
	private QueryRunner			query;

	/**
	 * Shared by all instances and keyed by bean class, so each class gets one handler. It is only
	 * touched inside the static synchronized getters.
	 */
	private static Map<Class<?>, BeanHandler<?>>		beanHandlerMapping	= new HashMap<Class<?>, BeanHandler<?>>();

	private static Map<Class<?>, BeanListHandler<?>>	beanListHandlerMapping	= new HashMap<Class<?>, BeanListHandler<?>>();

	/**
	 * Reads the four connection settings under their plain keys from the properties file and
	 * builds a pool with the default limits.
	 */
	public QueryExecutor(String databaseConfigurationFile) {
		PropertiesConfiguration configuration = null;
		try {
			configuration = new PropertiesConfiguration(databaseConfigurationFile);
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		String driverClass = configuration.getString(DatabaseConfigureKey.CONNECTION_DRIVER_CLASS
				.key());
		String url = configuration.getString(DatabaseConfigureKey.CONNECTION_URL.key());
		String username = configuration.getString(DatabaseConfigureKey.CONNECTION_USERNAME.key());
		String password = configuration.getString(DatabaseConfigureKey.CONNECTION_PASSWORD.key());
		createDataSource(driverClass, url, username, password);
	}	

	public QueryExecutor(String prefix, String databaseConfigurationFile) {
		PropertiesConfiguration configuration = null;
		try {
			configuration = new PropertiesConfiguration(databaseConfigurationFile);
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		// Keys are prefixed: with prefix "report", the driver is read from "report." followed by
		// the driver key. This lets one file hold settings for several databases.
		String driverClass = configuration.getString(prefix + "." + DatabaseConfigureKey.CONNECTION_DRIVER_CLASS.key());
		String url = configuration.getString(prefix + "." + DatabaseConfigureKey.CONNECTION_URL.key());
		String username = configuration.getString(prefix + "." + DatabaseConfigureKey.CONNECTION_USERNAME.key());
		String password = configuration.getString(prefix + "." + DatabaseConfigureKey.CONNECTION_PASSWORD.key());
		createDataSource(driverClass, url, username, password);
	}

	public QueryExecutor(String url, String username, String password) {
		// The three-argument form always uses the MySQL driver class from JdbcDriverDictionary.
		createDataSource(JdbcDriverDictionary.MYSQL_DRIVER.value(), url, username, password);
	}

	public QueryExecutor(String driverClass, String url, String username, String password) {
		createDataSource(driverClass, url, username, password);
	}

	public QueryExecutor(String driverClass, String url, String username, String password,
			int maxActive, int maxIdle, int maxWait) {
		createDataSource(driverClass, url, username, password, maxActive, maxIdle, maxWait);
	}

	private BasicDataSource createDataSource(String driverClass, String url, String username,
			String password) {
		// Default limits: at most 25 active and 25 idle pooled connections, and a borrow waits up
		// to 30000 ms before failing.
		return createDataSource(driverClass, url, username, password, 25, 25, 30000);
	}

	public QueryExecutor(String url, String username, String password, boolean useConnection) {
		this(JdbcDriverDictionary.MYSQL_DRIVER.value(), url, username, password, useConnection);
	}

	public QueryExecutor(String driverClass, String url, String username, String password,
			boolean useConnection) {
		// In single-connection mode no driver is loaded and nothing is opened here; both happen on
		// the first getConnection().
		this.useConnection = useConnection;
		if (useConnection) {
			this.driverClass = driverClass;
			this.url = url;
			this.username = username;
			this.password = password;
			query = new QueryRunner();
		} else {
			createDataSource(driverClass, url, username, password);
		}
	}

	private BasicDataSource createDataSource(String driverClass, String url, String username,
			String password, int maxActive, int maxIdle, int maxWait) {
		this.driverClass = driverClass;
		this.url = url;
		this.username = username;
		this.password = password;
		// Registers the driver class before the pool is configured. loadDriver returns false
		// instead of throwing when the class cannot be loaded.
		DbUtils.loadDriver(driverClass);
		dataSource = new BasicDataSource();
		dataSource.setUrl(url);
		dataSource.setUsername(username);
		dataSource.setPassword(password);
		dataSource.setMaxActive(maxActive);
		dataSource.setMaxIdle(maxIdle);
		dataSource.setMaxWait(maxWait);
		// The runner holds the pool, so its connection-less query and update calls borrow a
		// connection and give it back each time.
		query = new QueryRunner(dataSource);
		return dataSource;
	}

	/**
	 * Every constructor path sets query, so this only rebuilds it if it was cleared. In
	 * single-connection mode the returned runner has no data source, and callers must pass
	 * getConnection() themselves.
	 */
	public QueryRunner getQueryRunner() {
		if (query == null) {
			query = useConnection ? new QueryRunner() : new QueryRunner(dataSource);
		}
		return query;
	}

	public Connection getConnection() {
		try {
			// Single-connection mode hands back the same cached connection each time. Pooled mode
			// borrows a fresh one, which the caller must close to return it to the pool.
			if (useConnection) {
				if (connection == null) {
					DbUtils.loadDriver(driverClass);
					connection = DriverManager.getConnection(url, username, password);
				}
				return connection;
			} else {
				return dataSource.getConnection();
			}
		} catch (SQLException e) {
			log.error("无法获得数据库连接.");
		}
		// On SQLException the error is only logged, without its cause, and null is returned.
		return null;
	}

	public void destroy() {
		if (useConnection) {
			// closeQuietly ignores a null connection, so destroy() does nothing harmful before the
			// first query.
			DbUtils.closeQuietly(connection);
		} else {
			if (dataSource != null) {
				try {
					// Closing the pool closes its idle connections; a failure while closing is
					// swallowed.
					dataSource.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static synchronized <T> BeanListHandler<T> getBeanListHandler(Class<T> classType) {
		// The check and the insert run under the class lock, so concurrent callers for the same
		// class still create only one handler.
		BeanListHandler handler = beanListHandlerMapping.get(classType);
		if (handler == null) {
			handler = new BeanListHandler(classType, new BasicRowProcessor(new BeanCascadePropertyProcessor()));
			beanListHandlerMapping.put(classType, handler);
		}
		return handler;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static synchronized <T> BeanHandler<T> getBeanHandler(Class<T> classType) {
		BeanHandler handler = beanHandlerMapping.get(classType);
		if (handler == null) {
			handler = new BeanHandler(classType, new BasicRowProcessor(new BeanCascadePropertyProcessor()));
			beanHandlerMapping.put(classType, handler);
		}
		return handler;
	}

	public <T> Collection<T> query(String sql, Class<T> classType, Object... params)
			throws SQLException {
		BeanListHandler<T> handler = getBeanListHandler(classType);
		// In single-connection mode the shared connection is passed in and stays open afterwards;
		// otherwise the runner borrows from the pool. An empty result gives an empty list.
		return useConnection ? query.query(getConnection(), sql, handler, params) : query
				.query(sql, handler, params);
	}

	public <T> Collection<T> query(String sql, Class<T> classType) throws SQLException {
		BeanListHandler<T> handler = getBeanListHandler(classType);
		return useConnection ? query.query(getConnection(), sql, handler)
				: query.query(sql, handler);
	}

	public Collection<Map<String, Object>> queryMap(String sql) throws SQLException {
		return useConnection ? query.query(getConnection(), sql,
				new MapListHandler(new AliasRowProcessor())) : query.query(
				sql, new MapListHandler(new AliasRowProcessor()));
	}

	public Collection<Map<String, Object>> queryMap(String sql, Object... params)
			throws SQLException {
		return useConnection ? query.query(getConnection(), sql,
				new MapListHandler(new AliasRowProcessor()), params) : query.query(
				sql, new MapListHandler(new AliasRowProcessor()), params);
	}

	public <T> T get(String sql, Class<T> classType, Object... params) throws SQLException {
		// Uses the cached BeanHandler, which maps only the first row and gives null when there is
		// none.
		return get(sql, getBeanHandler(classType), params);
	}

	/**
	 * Accepts any handler, for example a ScalarHandler to read one value, and chooses the
	 * connection source by mode like the other queries.
	 */
	public <T> T get(String sql, ResultSetHandler<T> handler, Object... params) throws SQLException {
		return useConnection ? query.query(getConnection(), sql, handler, params)
				: query.query(sql, handler, params);
	}

	public Map<String, Object> getMap(String sql) throws SQLException {
		return useConnection ? query.query(getConnection(), sql,
				new MapHandler(new AliasRowProcessor())) : query.query(sql,
				new MapHandler(new AliasRowProcessor()));
	}

	public Map<String, Object> getMap(String sql, Object... params) throws SQLException {
		return useConnection ? query.query(getConnection(), sql,
				new MapHandler(new AliasRowProcessor()), params) : query.query(sql,
				new MapHandler(new AliasRowProcessor()), params);
	}

	public int update(String sql, Object... params) throws SQLException {
		// Returns the affected-row count reported by the driver.
		return useConnection ? query.update(getConnection(), sql, params) : query.update(sql,
				params);
	}

	public int update(String sql) throws SQLException {
		return useConnection ? query.update(getConnection(), sql) : query.update(sql);
	}

	/**
	 * Reads the first column of the first row, so the SQL is expected to be a COUNT or similar. A
	 * Long 42 becomes 42, and no row gives null and so 0. A value beyond int range is cut down by
	 * intValue().
	 */
	public int rowCount(String sql, Object... params) throws SQLException {
		Number count = null;
		if (useConnection) {
			count = (Number) query.query(getConnection(), sql, new ScalarHandler(), params);
		} else {
			count = (Number) query.query(sql, new ScalarHandler(), params);
		}
		return (count == null) ? 0 : count.intValue();
	}

	public int rowCount(String sql) throws SQLException {
		Number count = null;
		if (useConnection) {
			count = (Number) query.query(getConnection(), sql, new ScalarHandler());
		} else {
			count = (Number) query.query(sql, new ScalarHandler());
		}
		return (count == null) ? 0 : count.intValue();
	}
}
