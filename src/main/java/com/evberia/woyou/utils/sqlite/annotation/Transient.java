package com.evberia.woyou.utils.sqlite.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法或字段{@link Transient}注释将表示该转置要在持久性操作中将被忽略。
 * 入库的时候，此项目将被忽略操作
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Transient {
}
