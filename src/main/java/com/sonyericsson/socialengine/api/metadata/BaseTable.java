/*
 * Base type of a table description.
 */
package com.sonyericsson.socialengine.api.metadata;

public interface BaseTable {
}
