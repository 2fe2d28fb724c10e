/*
 * Keeps one process-wide table of settings that every caller reads and writes through a lazily
 * created singleton or the static get/put helpers. Class loading registers String-to-Date patterns
 * with ConvertUtils and, when the class path root lies under /WEB-INF, stores the web application
 * root as a File. configures loads properties files from the class path into the same table. Reads
 * go through property(key, clazz), which returns the stored object, converts a String, or for File
 * requests turns a path String into a File.
 */
package framework.configure;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.log4j.Logger;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

public class Configure {

    private static final Logger log = Logger.getLogger(Configure.class);

    public static final String SESSION_TIMEOUT = "session.timeout";

    /**
     * WebApp目录
     */
    public static final String WEBAPP_DIRECTORY = "webapp.directory";

    /**
     * Static and shared by every instance and static helper; values may be any object, such as the
     * File stored for the web root, not only Strings.
     */
    private static final Properties properties;
    private static Configure configure;

    /**
     * 初始化properties,注册属性转换器
     */
    static {
        properties = new Properties();

        DateConverter dateConverter = new DateConverter();
        dateConverter.setPatterns(new String[]{"yyyy-M-d", "yyyy-M-d HH:mm:ss", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"});
        // Registration is global to ConvertUtils, so every String-to-Date conversion in the
        // application, not only this class's, tries these four patterns.
        ConvertUtils.register(dateConverter, Date.class);

        // The leading "/" is dropped only before a drive letter, e.g. "/C:/app/WEB-INF/classes/"
        // becomes "C:/app/WEB-INF/classes/", while "/srv/app/WEB-INF/classes/" stays as it is.
        String projectDirectory = Configure.class.getResource("/").getPath().replaceFirst("^/(?=[A-Za-z]:)", "");
        if (projectDirectory.indexOf("/WEB-INF") != -1) {
            // web
            projectDirectory = projectDirectory.substring(0, projectDirectory.indexOf("/WEB-INF") + 1);
            properties.put(WEBAPP_DIRECTORY, new File(projectDirectory));
            log.debug("WebApp Directory: " + projectDirectory);
        }
    }

    private Configure() {
    }

    /**
     * 配置加载
     */
    public static synchronized Configure configure() {
        // The instance has no fields of its own, so all state lives in the static table whichever
        // instance is used.
        if (configure == null) {
            configure = new Configure();
        }
        return configure;
    }

    /**
     * 加载指定的配置文件
     */
    public void configures(String[] configures) {
        if (configures != null && (configures.length > 0)) {
            for (String configure : configures) {
                InputStream is = null;
                try {
                    log.info("load configure file: " + configure);
                    // ResourceUtils.getFile needs the resource to exist as a file system file. A
                    // missing file, or one inside a jar, throws FileNotFoundException, which is
                    // logged below while the loop moves on to the next name.
                    File configureFile = ResourceUtils.getFile("classpath:" + configure);
                    is = new BufferedInputStream(new FileInputStream(configureFile));
                    // load adds to the existing table, so a key in a later file overwrites the
                    // same key from an earlier file or from put.
                    properties.load(is);
                } catch (IOException e) {
                    log.error("加载配置文件(" + configure + ")失败.", e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 添加配置
     */
    public void property(ConfigureKey key, Object value) {
        // Properties is a Hashtable, so a null key or value throws NullPointerException.
        properties.put(key.key(), value);
    }

    public void property(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * 根据key 类型 获取配置
     */
    public <T> T property(ConfigureKey key, Class<T> clazz) {
        return property(key.key(), clazz);
    }

    /**
     * 根据key 类型 获取配置
     */
    private <T> T property(String key, Class<T> clazz) {
        if (File.class.isAssignableFrom(clazz)) {
            return (T) propertyAsFile(key, null);
        }
        Object value = properties.get(key);
        if (value == null) {
            return null;
        }
        Class<?> valueClass = value.getClass();
        // The value is returned unchanged when it is an instance of the requested class. Other
        // Strings are converted by ConvertUtils; any other value gives null.
        if (clazz.isAssignableFrom(valueClass)) {
            return (T) value;
        } else if (valueClass.isAssignableFrom(String.class)) {
            // Example: a stored "30" read with Integer.class gives 30 through ConvertUtils.
            return (T) ConvertUtils.convert(value, clazz);
        }
        return null;
    }

    public File propertyAsFile(ConfigureKey key) {
        return propertyAsFile(key.key(), null);
    }

    public File propertyAsFile(ConfigureKey key, String child) {
        return propertyAsFile(key.key(), child);
    }

    private File propertyAsFile(String key, String child) {
        Object value = properties.get(key);
        File file = null;
        if (value == null) {
            return null;
        }
        // A value that is neither File nor String leaves file null, so the result is null or, with
        // a child, a File built from the child alone.
        if (value instanceof File) {
            file = (File) value;
        }
        if (value instanceof String) {
            String fileName = (String) value;
            if (!StringUtils.hasText(fileName)) {
                return null;
            }
            file = new File(fileName);
            // Writes the File back, so later reads find a File and skip conversion; a blank String
            // returns null and is left in place.
            property(key, file);
        }
        // The child is appended whether or not the base exists yet.
        if (StringUtils.hasText(child)) {
            // Example: base "/srv/data" with child "img" gives "/srv/data/img". The combined File
            // is not stored.
            file = new File(file, child);
            return file;
        }
        return file;
    }

    /**
     * 删除指定key的配置
     */
    public void remove(ConfigureKey key) {
        remove(key.key());
    }

    public void remove(String key) {
        properties.remove(key);
    }

    public void setConfigures(String[] configures) {
        configures(configures);
    }

    public static void put(ConfigureKey key, Object value) {
        configure().property(key, value);
    }

    /**
     * A stored non-String value such as a File is neither returned nor converted here, so this
     * gives null for it.
     */
    public static String get(ConfigureKey key) {
        return configure().property(key, String.class);
    }

    public static String get(String key) {
        return configure().property(key, String.class);
    }

    public static <T> T get(ConfigureKey key, Class<T> clazz) {
        return configure().property(key, clazz);
    }

    public static <T> T get(String key, Class<T> clazz) {
        return configure().property(key, clazz);
    }

    public static File getAsFile(ConfigureKey key) {
        return configure().propertyAsFile(key);
    }

    public static File getAsFile(ConfigureKey key, String child) {
        return configure().propertyAsFile(key, child);
    }

    public static void main(String[] args) {
        System.out.println(Configure.class.getResource("/"));
    }

}
