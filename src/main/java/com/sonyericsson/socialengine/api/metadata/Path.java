/*
 * Marks a path constant: the table it serves, the operations it allows, its cardinality and the
 * API version it first appeared in.
 */
package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Path {

    Class<?> table();

    int operations();

    int cardinality();

    int fromApiVersion();
}
