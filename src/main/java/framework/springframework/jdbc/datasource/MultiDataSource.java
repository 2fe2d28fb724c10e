/*
 * Routing data source whose target is chosen on each connection request by the key that
 * DataSourceContextHolder.getDataSource() returns at that moment.
 */
package framework.springframework.jdbc.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

@Deprecated
public class MultiDataSource extends AbstractRoutingDataSource {

    @Override
    protected Object determineCurrentLookupKey() {
        return DataSourceContextHolder.getDataSource();
    }

}
