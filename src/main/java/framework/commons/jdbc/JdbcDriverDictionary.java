/*
 * Maps each supported database to the JDBC driver class name that value() returns; value(Class)
 * always returns null.
 */
package framework.commons.jdbc;

import framework.configure.Dictionary;

public enum JdbcDriverDictionary implements Dictionary {

	MYSQL_DRIVER("com.mysql.jdbc.Driver"),

	SQLSERVER_DRIVER("com.microsoft.sqlserver.jdbc.SQLServerDriver"),

	GREENPLUM_DRIVER("org.postgresql.Driver"),

	HIVE_DRIVER("org.apache.hadoop.hive.jdbc.HiveDriver");

	final String driverClass;

	JdbcDriverDictionary(String driverClass) {
		this.driverClass = driverClass;
	}

	@Override
	public String value() {
		return driverClass;
	}

	@Override
	@Deprecated
	public <T> T value(Class<T> valueType) {
		return null;
	}

}
