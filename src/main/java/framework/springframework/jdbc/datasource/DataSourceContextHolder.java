package framework.springframework.jdbc.datasource;

/**
 * Holds, per thread, the key of the data source that MultiDataSource routes to.
 */
public class DataSourceContextHolder {

    private static final ThreadLocal<String> contextHolder = new ThreadLocal<String>();

    /**
     * Called by the application before it takes a connection.
     */
    public static void setDataSource(String dataSource) {
        contextHolder.set(dataSource);
    }

    public static String getDataSource() {
        return contextHolder.get();
    }

}
