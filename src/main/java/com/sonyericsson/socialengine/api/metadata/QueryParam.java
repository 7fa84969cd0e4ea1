/*
 * Marks a query parameter name constant, with the type of its value and whether it is required.
 */
package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface QueryParam {

    int type();

    boolean required();
}
