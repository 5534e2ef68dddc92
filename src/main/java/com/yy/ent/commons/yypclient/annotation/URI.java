/*
 * Puts a numeric YYP uri on a request class, kept at runtime for reflection. ClientJobsTest shows
 * that a class without it makes the object-sending sendAndWait return null.
 */
package com.yy.ent.commons.yypclient.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求对象的YYP uri，见YYPClientPool#sendAndWait(Object, Class)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface URI {
	int value();
}
