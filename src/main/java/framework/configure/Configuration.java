/*
 * Wraps a commons-configuration CompositeConfiguration built from a list of properties files and
 * forwards every interface method, plus ConfigureKey overloads that resolve key.key(), to it. File
 * names ending in "-default.properties" go into a separate set that is loaded after the user
 * files, so a key found in a user file takes precedence over the same key in a default file.
 * Adding files only discards the composite; the next accessor call rebuilds it from all recorded
 * names through getConf. Values changed with setProperty, addProperty or clear live only in the
 * current composite and are gone after the next rebuild.
 */
package framework.configure;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * 配置类
 * 
 */
public class Configuration implements org.apache.commons.configuration.Configuration {
	private static final Logger log = Logger.getLogger(Configuration.class);
	/**
	 * Null means stale; getConf builds it on demand.
	 */
	private CompositeConfiguration configuration;
	/**
	 * LinkedHashSet keeps insertion order, which is the lookup priority inside each group, and
	 * silently drops a name added twice.
	 */
	private Collection<String> defaultConfigurationFiles;
	private Collection<String> configurationFiles;
	
	public Configuration() {
		defaultConfigurationFiles = new LinkedHashSet<String>();
		configurationFiles = new LinkedHashSet<String>();
		
		// These calls only record the names and null the composite; nothing is read from disk
		// until the first accessor runs.
		addConfigurationFile("configure-default.properties");
		addConfigurationFile("message-sender-default.properties");
	}
	
	public void addConfigurationFile(String... configurationFiles) {
		// A null or empty argument returns before the reload, so the current composite survives.
		if (configurationFiles == null || configurationFiles.length == 0) {
			return;
		}

		for (String configurationFile : configurationFiles) {
			// The suffix test is case-sensitive: "app-Default.properties" is treated as a user
			// file and loaded before the defaults.
			if (configurationFile.endsWith("-default.properties")) {
				defaultConfigurationFiles.add(configurationFile);
			} else {
				this.configurationFiles.add(configurationFile);
			}
		}
		
		reloadConfigurationFiles();
	}

	/**
	 * Rebuilds in a fixed order, user files first and defaults last, which sets the lookup
	 * priority: if database.properties has a=1 and configure-default.properties has a=2,
	 * getString("a") returns "1". A file that fails to load is logged and skipped, so one bad name
	 * never stops the others from loading.
	 */
	private CompositeConfiguration getConf() {
		if (configuration == null) {
			configuration = new CompositeConfiguration();
			
			// add user defined properties
			String configurationFile = null;
			Iterator<String> iter = configurationFiles.iterator();
			while (iter.hasNext()) {
				configurationFile = iter.next();
				try {
					configuration.addConfiguration(new PropertiesConfiguration(
							configurationFile));
					log.info("load configuration \""+ configurationFile + "\" ---- OK.");
				} catch (ConfigurationException e) {
					log.warn("load configuration \""+ configurationFile + "\" ---- Fail.");
				}
			}
			
			// add default configuration lastly
			iter = defaultConfigurationFiles.iterator();
			while (iter.hasNext()) {
				configurationFile = iter.next();
				try {
					configuration.addConfiguration(new PropertiesConfiguration(
							configurationFile));
					log.info("load default configuration \"" + configurationFile
							+ "\" ---- OK.");
				} catch (ConfigurationException e) {
					e.printStackTrace();
					log.warn("load default configuration \"" + configurationFile + "\" ---- Fail.");
				}
			}
		}
		
		return configuration;
	}
	
	private void reloadConfigurationFiles() {
		// Nulling rather than rebuilding keeps several addConfigurationFile calls in a row cheap;
		// the next getConf does the loading once.
		configuration = null;
	}

	/**
	 * Demonstrates adding a user file on top of the defaults and reading one key by ConfigureKey
	 * and one by string.
	 */
	public static void main(String[] args) {
		Configuration conf = new Configuration();
		conf.addConfigurationFile("database.properties");
		log.info(conf.getString(MessageConfigureKey.SWWEB_URL));
		log.info(conf.getString("database.connection.username"));
	}

	public void addProperty(String key, Object value) {
		// addProperty appends to any existing value, turning it into a list, while setProperty
		// replaces it.
		getConf().addProperty(key, value);
	}

	public void addProperty(ConfigureKey key, Object value) {
		// Every ConfigureKey overload reads key.key(), so a null ConfigureKey throws
		// NullPointerException here.
		getConf().addProperty(key.key(), value);
	}

	public void clear() {
		// Clears only the current composite; the next addConfigurationFile call rebuilds from the
		// files and the keys come back.
		getConf().clear();
	}

	public void clearProperty(String key) {
		getConf().clearProperty(key);
	}

	public void clearProperty(ConfigureKey key) {
		clearProperty(key.key());
	}

	public boolean containsKey(String key) {
		return getConf().containsKey(key);
	}

	public boolean containsKey(ConfigureKey key) {
		return containsKey(key.key());
	}

	public BigDecimal getBigDecimal(String key) {
		// Without a default, a missing key makes commons-configuration return null for object
		// types such as BigDecimal.
		return getConf().getBigDecimal(key);
	}

	public BigDecimal getBigDecimal(ConfigureKey key) {
		return getBigDecimal(key.key());
	}

	public BigDecimal getBigDecimal(String key, BigDecimal defaultValue) {
		return getConf().getBigDecimal(key, defaultValue);
	}

	public BigDecimal getBigDecimal(ConfigureKey key, BigDecimal defaultValue) {
		return getConf().getBigDecimal(key.key(), defaultValue);
	}

	public BigInteger getBigInteger(String key) {
		return getConf().getBigInteger(key);
	}

	public BigInteger getBigInteger(ConfigureKey key) {
		return getConf().getBigInteger(key.key());
	}

	public BigInteger getBigInteger(String key, BigInteger defaultValue) {
		return getConf().getBigInteger(key, defaultValue);
	}

	public BigInteger getBigInteger(ConfigureKey key, BigInteger defaultValue) {
		return getConf().getBigInteger(key.key(), defaultValue);
	}

	@Override
	public boolean getBoolean(String key) {
		return getConf().getBoolean(key);
	}

	public boolean getBoolean(ConfigureKey key) {
		return getConf().getBoolean(key.key());
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return getConf().getBoolean(key, defaultValue);
	}

	public boolean getBoolean(ConfigureKey key, boolean defaultValue) {
		return getConf().getBoolean(key.key(), defaultValue);
	}

	public Boolean getBoolean(String key, Boolean defaultValue) {
		return getConf().getBoolean(key, defaultValue);
	}

	public Boolean getBoolean(ConfigureKey key, Boolean defaultValue) {
		return getConf().getBoolean(key.key(), defaultValue);
	}

	public byte getByte(String key) {
		return getConf().getByte(key);
	}
	
	public byte getByte(ConfigureKey key) {
		return getConf().getByte(key.key());
	}

	public byte getByte(String key, byte defaultValue) {
		return getConf().getByte(key, defaultValue);
	}

	public Byte getByte(String key, Byte defaultValue) {
		return getConf().getByte(key, defaultValue);
	}
	
	public byte getByte(ConfigureKey key, byte defaultValue) {
		return getConf().getByte(key.key(), defaultValue);
	}
	
	public Byte getByte(ConfigureKey key, Byte defaultValue) {
		return getConf().getByte(key.key(), defaultValue);
	}

	public double getDouble(String key) {
		return getConf().getDouble(key);
	}

	public double getDouble(ConfigureKey key) {
		return getConf().getDouble(key.key());
	}

	public double getDouble(String key, double defaultValue) {
		return getConf().getDouble(key, defaultValue);
	}

	public double getDouble(ConfigureKey key, double defaultValue) {
		return getConf().getDouble(key.key(), defaultValue);
	}

	public Double getDouble(String key, Double defaultValue) {
		return getConf().getDouble(key, defaultValue);
	}

	public Double getDouble(ConfigureKey key, Double defaultValue) {
		return getConf().getDouble(key.key(), defaultValue);
	}

	public float getFloat(String key) {
		return getConf().getFloat(key);
	}

	public float getFloat(ConfigureKey key) {
		return getConf().getFloat(key.key());
	}

	public float getFloat(String key, float defaultValue) {
		return getConf().getFloat(key, defaultValue);
	}

	public float getFloat(ConfigureKey key, float defaultValue) {
		return getConf().getFloat(key.key(), defaultValue);
	}

	public Float getFloat(String key, Float defaultValue) {
		return getConf().getFloat(key, defaultValue);
	}
	
	public Float getFloat(ConfigureKey key, Float defaultValue) {
		return getConf().getFloat(key.key(), defaultValue);
	}

	public int getInt(String key) {
		// For primitive getters without a default, commons-configuration throws
		// NoSuchElementException on a missing key; the overloads with a default return that value
		// instead.
		return getConf().getInt(key);
	}

	public int getInt(ConfigureKey key) {
		return getConf().getInt(key.key());
	}

	public int getInt(String key, int defaultValue) {
		return getConf().getInt(key, defaultValue);
	}

	public int getInt(ConfigureKey key, int defaultValue) {
		return getConf().getInt(key.key(), defaultValue);
	}

	public Integer getInteger(String key, Integer defaultValue) {
		return getConf().getInteger(key, defaultValue);
	}

	public Integer getInteger(ConfigureKey key, Integer defaultValue) {
		return getConf().getInteger(key.key(), defaultValue);
	}

	public Iterator getKeys() {
		// Keys come from every loaded file and any in-memory additions of the current composite.
		return getConf().getKeys();
	}

	/**
	 * @param key - The key prefix.
	 * @return The keys starting with the given prefix.
	 */
	public Iterator getKeys(String key) {
		return getConf().getKeys(key);
	}

	public Iterator getKeys(ConfigureKey key) {
		return getConf().getKeys(key.key());
	}

	/**
	 * @param key - The configuration key.
	 * @return The list of property values for the given key.
	 */
	public List getList(String key) {
		// PropertiesConfiguration splits values on commas by default, so a line x=a,b,c comes back
		// as a list of three strings.
		return getConf().getList(key);
	}

	public List getList(ConfigureKey key) {
		return getConf().getList(key.key());
	}

	/**
	 * @param key - The configuration key.
	 * @param defaultValue - The default value.
	 * @return The list of property values for the given key. 
	 * If the key doesn't map to an existing object, the default value is returned.
	 */
	public List getList(String key, List defaultValue) {
		return getConf().getList(key, defaultValue);
	}

	public List getList(ConfigureKey key, List defaultValue) {
		return getConf().getList(key.key(), defaultValue);
	}

	/**
	 * @param key - The configuration key.
	 * @return The long associated with the key.
	 */
	public long getLong(String key) {
		return getConf().getLong(key);
	}

	public long getLong(ConfigureKey key) {
		return getConf().getLong(key.key());
	}

	public long getLong(String key, long defaultValue) {
		return getConf().getLong(key, defaultValue);
	}

	public long getLong(ConfigureKey key, long defaultValue) {
		return getConf().getLong(key.key(), defaultValue);
	}

	public Long getLong(String key, Long defaultValue) {
		return getConf().getLong(key, defaultValue);
	}

	public Long getLong(ConfigureKey key, Long defaultValue) {
		return getConf().getLong(key.key(), defaultValue);
	}

	public Properties getProperties(String key) {
		return getConf().getProperties(key);
	}

	public Properties getProperties(ConfigureKey key) {
		return getConf().getProperties(key.key());
	}

	public Object getProperty(String key) {
		return getConf().getProperty(key);
	}

	public Object getProperty(ConfigureKey key) {
		return getConf().getProperty(key.key());
	}

	/**
	 * @param key - The configuration key.
	 * @return The short associated with the key.
	 */
	public short getShort(String key) {
		return getConf().getShort(key);
	}

	public short getShort(ConfigureKey key) {
		return getConf().getShort(key.key());
	}

	/**
	 * @return The short associated with the key, or the given default value if no such property exists.
	 */
	public short getShort(String key, short defaultValue) {
		return getConf().getShort(key, defaultValue);
	}

	public short getShort(ConfigureKey key, short defaultValue) {
		return getConf().getShort(key.key(), defaultValue);
	}

	public Short getShort(String key, Short defaultValue) {
		return getConf().getShort(key, defaultValue);
	}
	
	public Short getShort(ConfigureKey key, Short defaultValue) {
		return getConf().getShort(key.key(), defaultValue);
	}

	/**
	 * @param key The configuration key.
	 * @return The string associated with the key.
	 */
	@Override
	public String getString(String key) {
		return getConf().getString(key);
	}

	public String getString(ConfigureKey key) {
		return getConf().getString(key.key());
	}

	/**
	 * @return The string associated with the key, or the given default value if no such property exists.
	 */
	public String getString(String key, String defaultValue) {
		return getConf().getString(key, defaultValue);
	}

	public String getString(ConfigureKey key, String defaultValue) {
		return getConf().getString(key.key(), defaultValue);
	}

	@Override
	public String[] getStringArray(String key) {
		return getConf().getStringArray(key);
	}

	public String[] getStringArray(ConfigureKey key) {
		return getConf().getStringArray(key.key());
	}
	
	

	/**
	 * @return 配置的目录
	 */
	public File getFile(ConfigureKey key) {
		// Passes a null fileName, so the configured path itself is returned.
		return getFile(key.key(), null);
	}
	
	public File getFile(ConfigureKey key, String fileName) {
		return getFile(key.key(), fileName);
	}

	/**
	 * @return 配置的目录
	 */
	public File getFile(String key) {
		return getFile(key, null);
	}
	
	/**
	 * 配置的目录下的fileName文件
	 */
	public File getFile(String key, String fileName) {
		// Accepts a value stored either as a File or as a path String; any other type leaves file
		// null, so the result is null without a fileName and a File of fileName alone with one.
		Object value = getConf().getProperty(key);
		
		File file = null;
		if (value == null) {
			return null;
		}
		
		if (value instanceof File) {
			file = (File) value;
		}
		
		if (value instanceof String) {
			String f = (String) value;
			// A blank or whitespace-only path counts as unset and yields null.
			if (!StringUtils.hasText(f)) {
				return null;
			}
			
			file = new File(f);
			// Stores the File back under the key so later calls take the File branch; that cached
			// value lives only in the current composite and disappears on rebuild.
			setProperty(key, file);
		}
		
		// fileName is appended whether or not the configured path exists yet, e.g. "/data" plus
		// "a.txt" gives "/data/a.txt".
		if (StringUtils.hasText(fileName)) {
			file = new File(file, fileName);
			return file;
		}
		
		return file;
	}

	public boolean isEmpty() {
		return getConf().isEmpty();
	}

	public void setProperty(String key, Object value) {
		// Writes to the composite's in-memory part, which is consulted before the loaded files, so
		// the new value wins until the next rebuild.
		getConf().setProperty(key, value);
	}

	public void setProperty(ConfigureKey key, Object value) {
		getConf().setProperty(key.key(), value);
	}

	public org.apache.commons.configuration.Configuration subset(String prefix) {
		// The returned view drops the prefix and its dot, so subset("db") exposes "db.user" as
		// "user".
		return getConf().subset(prefix);
	}
}
