/*
 * Lists the database connection settings as ConfigureKey constants, each carrying the property
 * name used in loaded files, so callers pass CONNECTION_URL instead of "database.connection.url".
 */
package framework.configure;

/**
 * 数据库配置
 */
public enum DatabaseConfigureKey implements ConfigureKey {

    /**
     * 数据库方言
     */
    DIALECT("database.dialect"),
    /**
     * 数据库所使用的驱动类
     */
    CONNECTION_DRIVER_CLASS("database.connection.driver_class"),
    /**
     * 数据库链接路径
     */
    CONNECTION_URL("database.connection.url"),
    /**
     * 数据库链接用户名
     */
    CONNECTION_USERNAME("database.connection.username"),
    /**
     * 数据库链接密码
     */
    CONNECTION_PASSWORD("database.connection.password"),
    /**
     * 数据端口号
     */
    CONNECTION_PORT("database.connection.isPort"),
    ;

    /**
     * Property name returned by key().
     */
    final String property;

    DatabaseConfigureKey(String property) {
        this.property = property;
    }

    @Override
    public String key() {
        return property;
    }

}
