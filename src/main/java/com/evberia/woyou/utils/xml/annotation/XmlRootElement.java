package com.evberia.woyou.utils.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义了xml的根节点的名称。
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface XmlRootElement {

    /** 根XML元素名称
     * @return 默认是"##default"
     */
    String name() default "##default";
}
