package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.Api;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.OnlineTable;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.QueryParam;
import com.sonyericsson.socialengine.api.metadata.RootPath;
import com.sonyericsson.socialengine.api.metadata.Table;

/**
 * Api definition for sharing framework.
 */
@Api
public interface ShareFrameworkApi {

    /**
     * Share.
     */
    @RootPath(api = ShareFrameworkApi.class)
    @Path(table = Share.class,
          operations = 0,
          cardinality = 2,
          fromApiVersion = 2)
    String SHARE = "share";

    /**
     * Share.
     */
    @Table
    public interface Share {

        /**
         * Users path.
         */
        @Path(table = User.class,
              operations = 1,
              cardinality = 4,
              fromApiVersion = 2)
        String USERS = "users";

        /**
         * Me path.
         */
        @Path(table = User.class,
              operations = 1,
              cardinality = 2,
              fromApiVersion = 2)
        String ME = "me";

        /**
         * Image path.
         */
        @Path(table = Image.class,
              operations = 2,
              cardinality = 2,
              fromApiVersion = 2)
        String IMAGE = "image";

        /**
         * Albums path.
         */
        @Path(table = Album.class,
              operations = 3,
              cardinality = 2,
              fromApiVersion = 2)
        String ALBUMS = "albums";

        /**
         * Locations.
         */
        @Path(table = Location.class,
              operations = 1,
              cardinality = 2,
              fromApiVersion = 2)
        String LOCACTIONS = "locations";

        /**
         * Image share item.
         */
        @Table
        public interface Image extends OnlineTable {

            /**
             * Remote image URL.
             */
            @Column(type = 1)
            String IMAGE_URL = "image_url";

            /**
             * Message or description.
             */
            @Column(type = 1)
            String MESSAGE = "message";

            /**
             * Image title.
             */
            @Column(type = 1)
            String TITLE = "title";

            /**
             * Image description.
             */
            @Column(type = 1)
            String DESCRIPTION = "description";

            /**
             * Location id.
             */
            @QueryParam(type = 1 ,
                        required = false)
            String LOCATION_ID = "location_id";

            /**
             * Latitude.
             */
            @QueryParam(type = 32 ,
                        required = false)
            String LATITUDE = "latitude";

            /**
             * Longitude.
             */
            @QueryParam(type = 32 ,
                        required = false)
            String LONGITUDE = "longitude";

            /**
             * Album id.
             */
            @QueryParam(type = 1 ,
                        required = false)
            String ALBUM_ID = "album_id";

            /**
             * Images to send.
             */
            @QueryParam(type = 256 ,
                        required = false)
            String IMAGES = "images";

            /**
             * Users to share with.
             */
            @QueryParam(type = 256 ,
                        required = false)
            String TO_USERS = "to_users";
        }

        /**
         * Users.
         */
        @Table
        public interface User extends OnlineTable {

            /**
             * Full name.
             */
            @Column(type = 1)
            String FULL_NAME = "full_name";

            /**
             * Name.
             */
            @Column(type = 1)
            String NAME = "name";

            /**
             * User id.
             */
            @Column(type = 1)
            String USER_ID = "user_id";

            /**
             * Thumb image url.
             */
            @Column(type = 1)
            String THUMB = "thumbnail_image";

        }

        /**
         * Albums.
         */
        @Table
        public interface Album extends OnlineTable {

            /**
             * Title.
             */
            @Column(type = 1)
            String TITLE = "title";

            /**
             * Description.
             */
            @Column(type = 1)
            String DESCRIPTION = "description";

            /**
             * Thumb URL.
             */
            @Column(type = 1)
            String THUMB = "thumbnail_image";
        }

        /**
         * Locations.
         */
        @Table
        public interface Location extends OnlineTable {

            /**
             * Name.
             */
            @Column(type = 1)
            String NAME = "name";

            /**
             * Country.
             */
            @Column(type = 1)
            String COUNTRY = "country";

            /**
             * Latitude.
             */
            @QueryParam(type = 32 ,
                        required = true)
            String LATITUDE = "latitude";

            /**
             * Longitude.
             */
            @QueryParam(type = 32 ,
                        required = true)
            String LONGITUDE = "longitude";
        }
    }
}
