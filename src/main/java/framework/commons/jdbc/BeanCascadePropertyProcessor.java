package framework.commons.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.dbutils.BeanProcessor;

/**
 * Maps columns to properties as BeanProcessor does, and besides fills nested beans: a column
 * labelled "dept.name" sets the name of the dept property.
 */
public class BeanCascadePropertyProcessor extends BeanProcessor {

	@Override
	public <T> T toBean(ResultSet rs, Class<? extends T> type) throws SQLException {
		T bean = super.toBean(rs, type);
		ResultSetMetaData rsmd = rs.getMetaData();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String column = rsmd.getColumnLabel(i);
			if (column != null && column.indexOf('.') > 0) {
				setCascadeProperty(bean, column, rs.getObject(i));
			}
		}
		return bean;
	}

	/**
	 * Goes row by row through toBean, so every bean gets its nested properties.
	 */
	@Override
	public <T> List<T> toBeanList(ResultSet rs, Class<? extends T> type) throws SQLException {
		List<T> results = new ArrayList<T>();
		while (rs.next()) {
			results.add(this.<T> toBean(rs, type));
		}
		return results;
	}

	/**
	 * An intermediate bean that is null is created with its no-argument constructor; the value is
	 * converted to the property's type.
	 */
	private void setCascadeProperty(Object bean, String property, Object value) throws SQLException {
		try {
			String[] names = property.split("\\.");
			Object target = bean;
			for (int i = 0; i < names.length - 1; i++) {
				Object nested = PropertyUtils.getProperty(target, names[i]);
				if (nested == null) {
					nested = PropertyUtils.getPropertyType(target, names[i]).newInstance();
					PropertyUtils.setProperty(target, names[i], nested);
				}
				target = nested;
			}
			BeanUtils.setProperty(target, names[names.length - 1], value);
		} catch (Exception e) {
			throw new SQLException("Cannot set " + property + ": " + e.getMessage());
		}
	}
}
