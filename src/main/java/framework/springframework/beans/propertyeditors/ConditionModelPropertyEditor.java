/*
 * Spring property editor that turns a text value into a ConditionModel by passing the whole string
 * to its constructor, so bound parameters arrive as that model.
 */
package framework.springframework.beans.propertyeditors;

import framework.springframework.ui.ConditionModel;

import java.beans.PropertyEditorSupport;

public class ConditionModelPropertyEditor extends PropertyEditorSupport {

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        ConditionModel model = new ConditionModel(text);
        this.setValue(model);
    }
}
