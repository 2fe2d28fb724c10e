/*
 * Checks that values read from configure-test.properties override the defaults while the defaults
 * supply every missing key, and that ConfigurationFactory keeps one Configuration per name.
 */
package framework.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import framework.commons.jdbc.JdbcDriverDictionary;

import java.io.File;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void userFileOverridesDefaultsAndDefaultsFillTheRest() {
		Configuration configuration = new Configuration();
		configuration.addConfigurationFile("configure-test.properties");

		assertEquals("jdbc:h2:mem:configure", configuration.getString(DatabaseConfigureKey.CONNECTION_URL));
		// The test file does not set the driver, so the default MySQL driver comes through.
		assertEquals(JdbcDriverDictionary.MYSQL_DRIVER.value(), configuration.getString(DatabaseConfigureKey.CONNECTION_DRIVER_CLASS));
		assertEquals(42, configuration.getInt("count"));
		assertEquals(Integer.valueOf(42), configuration.getInteger("count", null));
		// getInteger returns the given default, here null, for an absent key.
		assertNull(configuration.getInteger("absent", null));
		// the child is appended whether or not the configured directory exists yet
		assertEquals(new File("src", "main"), configuration.getFile("data.directory", "main"));
		assertEquals(new File("no-such-directory", "main"), configuration.getFile("data.missing", "main"));
	}

	@Test
	public void factoryKeepsOneConfigurationPerName() {
		Configuration configuration = ConfigurationFactory.getConfiguration("configuration-test",
				new String[] { "configure-test.properties" });

		// Asking again by name, without files, returns the same instance.
		assertSame(configuration, ConfigurationFactory.getConfiguration("configuration-test"));
		assertEquals("jdbc:h2:mem:configure", configuration.getString(DatabaseConfigureKey.CONNECTION_URL));
		assertEquals("swweb", configuration.getString(MessageConfigureKey.DEFAULT_SMS_PLATFORM));
	}
}
