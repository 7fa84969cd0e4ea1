package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.Api;

/**
 * Api definition for music sharing.
 */
@Api
public interface MusicSharePluginApi {
}
