package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.BaseTable;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.Table;

/**
 * Plugin provider api.
 */
public class PluginProviderApi implements AlbumPluginApi, MusicSharePluginApi, ShareFrameworkApi {

    /**
     * MetaData.
     */
    @Path(table = MetaData.class, operations = 9,
          cardinality = 2,
          fromApiVersion = 0)
    public static final String META_DATA = "meta_data";

    /**
     * Plugin changed broadcast.
     */
    public static final String PLUGIN_CHANGED = "com.sonyericsson.socialengine.PLUGIN_CHANGED";

    /**
     * Meta data.
     */
    @Table
    public static interface MetaData extends BaseTable {

        /**
         * Enabled.
         */
        @Column(type = 128)
        String ENABLED = "enabled";
    }
}
