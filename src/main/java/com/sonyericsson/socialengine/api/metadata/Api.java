/*
 * Marks an interface that defines one API of the social engine plug-in surface.
 */
package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Api {
}
