/*
 * Marks a column name constant and gives the type of its values.
 */
package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    int type();
}
