package framework.commons.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * Builds each row's map keyed by the column label (the SQL alias), e.g. "select name as n"
 * gives the key "n".
 */
public class AliasRowProcessor extends BasicRowProcessor {

	/**
	 * Keys keep the column order and are looked up case-insensitively. A column with an empty
	 * label is keyed by its name.
	 */
	@Override
	public Map<String, Object> toMap(ResultSet rs) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int cols = rsmd.getColumnCount();
		Map<String, Object> result = new LinkedCaseInsensitiveMap<Object>(cols);
		for (int i = 1; i <= cols; i++) {
			String column = rsmd.getColumnLabel(i);
			if (column == null || column.length() == 0) {
				column = rsmd.getColumnName(i);
			}
			result.put(column, rs.getObject(i));
		}
		return result;
	}
}
