/*
 * Contract for a single entry that yields its value as text or as a requested type.
 */
package framework.configure;

public interface Dictionary {

    /**
     * 获取指定项值
     */
    String value();

    /**
     * 获取指定项值
     */
    <T> T value(Class<T> clazz);

}
