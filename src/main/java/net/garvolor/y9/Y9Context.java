/*
 * Keeps the ApplicationContext that Spring hands over in a static field, so objects outside the
 * container can fetch beans by name.
 */
package net.garvolor.y9;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 保存 Spring 容器，供非 Spring 管理的对象（如过滤器）按名称获取 bean
 */
public class Y9Context implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Y9Context.applicationContext = applicationContext;
    }

    /**
     * Throws NullPointerException if called before Spring has called setApplicationContext.
     */
    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
