/*
 * Base type of a table whose rows are fetched online.
 */
package com.sonyericsson.socialengine.api.metadata;

public interface OnlineTable {
}
