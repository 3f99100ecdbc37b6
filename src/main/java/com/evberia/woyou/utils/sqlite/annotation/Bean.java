package com.evberia.woyou.utils.sqlite.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 将此注解写在一个类上，以此注解的类被认为是实体类
 * 
 * 最终生成
 * 
 * @Bean(catalog="main.db",name="news")
 *      public class News{
 * @Id    
 *      public int id;
 * @Transient
 *      public String title;
 *      ...
 *      }
 * 
 * 或者下面的情况
 * 
 * @Bean
 *      public class News{ @Id public int id; public String title; ... }
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bean {
    /**
     * 选择此类属于哪一个数据库文件
     */
    String catalog() default "";

    /**
     * 选择此类对应数据表名称
     */
    String name() default "";
}
