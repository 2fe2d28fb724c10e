package framework.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ConfigureTest {

    @Test
    public void loadsClasspathFileAndReadsTypedValues() throws Exception {
        Configure.configure().configures(new String[] { "configure-test.properties" });

        assertEquals(Integer.valueOf(42), Configure.get("count", Integer.class));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2015-03-07"), Configure.get("start.date", Date.class));
        assertEquals(new File("src"), Configure.get("data.directory", File.class));

        Configure.configure().property("count", "7");
        assertEquals("7", Configure.get("count"));
        Configure.configure().remove("count");
        assertNull(Configure.get("count"));
    }
}
