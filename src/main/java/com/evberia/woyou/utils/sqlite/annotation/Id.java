/*
 * Marks a single field or method as the table id; runtime retention keeps it readable by
 * reflection, and ids are auto-increment unless isAuto is false.
 */
package com.evberia.woyou.utils.sqlite.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * 标识此项目为表的id
 * 作用在方法或类属性上
 * 表示该属性为表的ID，默认为自增(true)
 * </pre>
 * <b>此属性被认为是表的id,在一个类中只有一个属性/方法可以被标识为id</b>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Id {
    public boolean isAuto() default true; //此id是否自增
}
