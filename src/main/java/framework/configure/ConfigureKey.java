package framework.configure;

/**
 * 配置对象key
 */
public interface ConfigureKey {

    /**
     * 获取key
     */
    String key();

}
