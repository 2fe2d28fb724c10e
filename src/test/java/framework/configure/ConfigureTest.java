/*
 * Checks the static Configure: loading a classpath properties file, typed reads converted to
 * Integer, Date and File, setting and removing a property, and finding the webapp directory from a
 * WEB-INF/classes classpath root. Because Configure's state is static, the second test loads a
 * separate copy through its own class loader.
 */
package framework.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.util.ResourceUtils;

public class ConfigureTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsClasspathFileAndReadsTypedValues() throws Exception {
        Configure.configure().configures(new String[] { "configure-test.properties" });

        // Typed get converts the stored text to the requested class; start.date has to equal
        // 2015-03-07 as parsed with yyyy-MM-dd.
        assertEquals(Integer.valueOf(42), Configure.get("count", Integer.class));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2015-03-07"), Configure.get("start.date", Date.class));
        assertEquals(new File("src"), Configure.get("data.directory", File.class));

        Configure.configure().property("count", "7");
        assertEquals("7", Configure.get("count"));
        // After remove, get returns null and does not fall back to the file's value.
        Configure.configure().remove("count");
        assertNull(Configure.get("count"));
    }

    @Test
    public void webappDirectoryIsAboveWebInfClasses() throws Exception {
        File webapp = folder.newFolder("app");
        File classes = new File(webapp, "WEB-INF/classes");
        classes.mkdirs();
        // a fresh Configure whose classpath root is the webapp's WEB-INF/classes
        URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL(), location(Configure.class),
                location(Logger.class), location(ConvertUtils.class), location(LogFactory.class), location(ResourceUtils.class) },
                ClassLoader.getSystemClassLoader().getParent());

        // Reflection is needed because this Configure comes from the new loader, whose parent
        // leaves out the test's class path, so its static state starts fresh and its classpath
        // root is WEB-INF/classes.
        Object directory = loader.loadClass(Configure.class.getName()).getMethod("get", String.class, Class.class)
                .invoke(null, Configure.WEBAPP_DIRECTORY, File.class);
        // The expected directory is two levels above WEB-INF/classes, which here is the app
        // folder.
        assertEquals(webapp, directory);
        // Closing releases the files that the loader opened.
        loader.close();
    }

    private static URL location(Class<?> type) {
        // The jar or directory each class was loaded from, so the new loader can load it again.
        return type.getProtectionDomain().getCodeSource().getLocation();
    }
}
