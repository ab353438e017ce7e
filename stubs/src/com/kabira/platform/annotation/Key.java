/*
 * Stand-in for the node runtime: a key of a managed class, over some of its fields.
 */
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Repeatable(KeyList.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key
{
	String name();

	String[] fields();

	boolean unique() default true;
}
