package framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * A new format per call, since SimpleDateFormat is not thread-safe.
	 * @return 日期时间, 如 "2015-03-07 08:00:00"
	 */
	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
