/*
 * Runtime annotation that maps a field or method to an XML element, giving its name, whether it is
 * required, an explicit type and a default value.
 */
package com.evberia.woyou.utils.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unset members hold sentinels, ##default for name and DEFAULT.class for type, which cannot be
 * real XML names or bean types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XmlElement {

    /**
     * XML 元素名称。默认名称为映射字段名称。
     */
    String name() default "##default";
    
    /**
     * 如果该 XML元素是必允元素。
     * @return 默认是false。
     */
    boolean required() default false;
    
    /**
     * JavaBean 字段或属性的类型。
     * @return 默认是DEFAULT，是什么类型由Java编译确定。
     */
    Class<?> type() default DEFAULT.class;
    
    /**
     * JavaBean 字段的默认值。
     * @return 默认是'\0'
     */
    String defaultValue() default "\0";
    
    /**
     * 标识一种类型是默认的类型。它用于类型注释和XML属性。
     */
    public final class DEFAULT {
    }
}
