package framework.commons.jdbc;

import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;

/**
 * ID产生策略类.
 */
public class HiLoGenerator {

	/**
	 * Static, so every instance shares the current block; all access goes through the synchronized
	 * generateHilo.
	 */
	private static int	hi;

	private static int	lo;

	private int	maxLo	= 32767;

	private static HiLoGenerator generator = new HiLoGenerator();

	private HiLoGenerator() {
		// Starting past maxLo forces a next_hi fetch on the first call.
		lo = maxLo + 1;
	}

	private int getNextHi(QueryRunner query) {
		int nexthi = 0;
		int updated = 0;
		try {
			ScalarHandler sh = new ScalarHandler();
			// No row is updated when another process took the same next_hi first; read again.
			while (updated == 0) {
				nexthi = (Integer) query
						.query("select next_hi from hibernate_unique_key", sh);
				updated = query
						.update(
								"update hibernate_unique_key set next_hi = ? where next_hi = ?",
								new Object[] { Integer.valueOf(nexthi + 1),
										Integer.valueOf(nexthi) });
			}
		} catch (SQLException e) {
			// Without a block the ids of block 0 would be handed out again.
			throw new IllegalStateException("取得next_hi失败", e);
		}
		return nexthi;
	}

	private synchronized long generateHilo(QueryRunner query) {
		if (lo > maxLo) {
			int hival = getNextHi(query);
			// Block 0 starts at 1, so id 0 is never returned. next_hi 2 gives ids 65536 to 98303.
			lo = (hival == 0) ? 1 : 0;
			hi = hival * (maxLo + 1);
		}
		return hi + lo++;
	}

	public static long generate(QueryRunner query) {
		return generator.generateHilo(query);
	}

}
