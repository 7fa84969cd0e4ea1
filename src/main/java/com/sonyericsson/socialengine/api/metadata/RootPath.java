/*
 * Marks a path constant that sits at the root of the given API.
 */
package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RootPath {

    Class<?> api();
}
