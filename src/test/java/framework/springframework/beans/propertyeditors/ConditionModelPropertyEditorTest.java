/*
 * Checks that the editor turns name=value text into a ConditionModel: two pairs give two
 * attributes, an item without = is dropped, and blank text gives an empty model.
 */
package framework.springframework.beans.propertyeditors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import framework.springframework.ui.ConditionModel;

import org.junit.Test;

public class ConditionModelPropertyEditorTest {

    @Test
    public void bindsNameValuePairs() {
        ConditionModelPropertyEditor editor = new ConditionModelPropertyEditor();
        editor.setAsText("name=Tom, age=3, ignored");

        ConditionModel model = (ConditionModel) editor.getValue();
        assertEquals(2, model.size());
        assertEquals("Tom", model.get("name"));
        assertEquals("3", model.get("age"));

        // Blank text after earlier pairs must still give an empty model.
        editor.setAsText(" ");
        assertTrue(((ConditionModel) editor.getValue()).isEmpty());
    }
}
