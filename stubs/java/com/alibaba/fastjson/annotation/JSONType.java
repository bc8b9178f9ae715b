/*
 * Replacement for fastjson 1.x's @JSONType as this app declares it: names the field order of a
 * serialised bean. Nothing in the app serialises such a bean, so it only carries the order.
 */
package com.alibaba.fastjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JSONType {
    String[] orders() default {};
}
