package framework.springframework.ui;

import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;

/**
 * Query conditions bound from request text such as "name=Tom, age=3".
 */
public class ConditionModel extends ModelMap {

    private static final long serialVersionUID = 1L;

    /**
     * Each comma-separated name=value pair becomes an attribute, name and value trimmed. Blank
     * text, or an item with no "=", adds nothing.
     */
    public ConditionModel(String text) {
        if (!StringUtils.hasText(text)) {
            return;
        }
        for (String item : StringUtils.commaDelimitedListToStringArray(text)) {
            int pos = item.indexOf('=');
            if (pos > -1) {
                addAttribute(item.substring(0, pos).trim(), item.substring(pos + 1).trim());
            }
        }
    }
}
