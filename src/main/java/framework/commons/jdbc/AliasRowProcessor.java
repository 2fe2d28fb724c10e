package framework.commons.jdbc;

import org.apache.commons.dbutils.BasicRowProcessor;

/**
 * Builds each row's map keyed by the column label (the SQL alias), e.g. "select name as n"
 * gives the key "n". BasicRowProcessor.toMap already does this since dbutils 1.7: keys are the
 * labels, a column with an empty label is keyed by its name, and lookups are case-insensitive.
 */
public class AliasRowProcessor extends BasicRowProcessor {
}
