package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.Api;
import com.sonyericsson.socialengine.api.metadata.Column;
import com.sonyericsson.socialengine.api.metadata.OnlineTable;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.RootPath;
import com.sonyericsson.socialengine.api.metadata.Table;

/**
 * Api definition for Album Plugins.
 */
@Api
public interface AlbumPluginApi {

    /**
     * Albums provided by plugin.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(table = Album.class, operations = 1,
          cardinality = 4,
          fromApiVersion = 0)
    String ALBUMS = "albums";

    /**
     * Photos of users contacts.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(table = ForeignPhoto.class,
          operations = 1,
          cardinality = 4,
          fromApiVersion = 0)
    String CONTACTS_RECENT_PHOTOS = "contacts_recent_photos";

    /**
     * Videos of users contacts.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(table = ForeignVideo.class,
          operations = 1,
          cardinality = 4,
          fromApiVersion = 0)
    String CONTACTS_RECENT_VIDEOS = "contacts_recent_videos";

    /**
     * Photos of users media library.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(table = ForeignPhoto.class,
          operations = 1,
          cardinality = 4,
          fromApiVersion = 2)
    String LIBRARY_PHOTOS = "library_photos";

    /**
     * Videos of users media library.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(table = ForeignVideo.class,
          operations = 1,
          cardinality = 4,
          fromApiVersion = 2)
    String LIBRARY_VIDEOS = "library_videos";

    /**
     * Photos of current user.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(table = ForeignPhoto.class,
          operations = 1,
          cardinality = 4,
          fromApiVersion = 0)
    String ME_PHOTOS = "me_photos";

    /**
     * Videos of current user.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(table = ForeignVideo.class,
          operations = 1,
          cardinality = 4,
          fromApiVersion = 0)
    String ME_VIDEOS = "me_videos";

    /**
     * Albums shared by users contacts.
     */
    @RootPath(api = AlbumPluginApi.class)
    @Path(table = Album.class,
          operations = 1,
          cardinality = 4,
          fromApiVersion = 2)
    String CONTACTS_SHARED_ALBUMS = "contacts_shared_albums";

    /**
     * Album.
     */
    @Table
    public static interface Album extends OnlineTable {

        /**
         * Album title.
         */
        @Column(type = 1)
        String TITLE = "title";

        /**
         * Date created.
         */
        @Column(type = 8)
        String DATE_CREATED = "date_created";

        /**
         * Date updated.
         */
        @Column(type = 8)
        String DATE_UPDATED = "date_updated";

        /**
         * Owner name.
         */
        @Column(type = 1)
        String OWNER_NAME = "owner_name";

        /**
         * Owner thumbnail url.
         */
        @Column(type = 1)
        String OWNER_THUMB = "owner_thumb";

        /**
         * Number of photos in album.
         */
        @Column(type = 2)
        String NBR_PHOTOS = "nbr_photos";

        /**
         * Photos in album.
         */
        @Path(table = Photo.class,
              operations = 1,
              cardinality = 4,
              fromApiVersion = 0)
        String PHOTOS = "photos";

        /**
         * Videos in album.
         */
        @Path(table = Video.class,
              operations = 1,
              cardinality = 4,
              fromApiVersion = 0)
        String VIDEOS = "videos";

    }

    /**
     * Our photo.
     */
    @Table
    public static interface Photo extends OnlineTable {

        /**
         * Date created.
         */
        @Column(type = 8)
        String DATE_CREATED = "date_created";

        /**
         * Date updated.
         */
        @Column(type = 8)
        String DATE_UPDATED = "date_updated";

        /**
         * Photo title.
         */
        @Column(type = 1)
        String TITLE = "title";

        /**
         * Photo mime type.
         */
        @Column(type = 1)
        String MIME_TYPE = "mime_type";

        /**
         * Url to thumbnail.
         */
        @Column(type = 1)
        String THUMB_URL = "thumb_url";

        /**
         * Url to image file.
         */
        @Column(type = 1)
        String IMAGE_URL = "image_url";

        /**
         * Image height in pixels.
         */
        @Column(type = 2)
        String HEIGHT = "height";

        /**
         * Image width in pixels.
         */
        @Column(type = 2)
        String WIDTH = "width";

        /**
         * Image rotation in degrees.
         */
        @Column(type = 2)
        String ROTATION = "rotation";

        /**
         * Likes for this photo.
         */
        @Path(table = Like.class, operations = 1,
              cardinality = 4,
              fromApiVersion = 0)
        String LIKES = "likes";

        /**
         * Is it liked by current user.
         */
        @Path(table = MyLike.class,
              operations = 9,
              cardinality = 2,
              fromApiVersion = 0)
        String MY_LIKE = "my_like";

        /**
         * Comments for this photo.
         */
        @Path(table = Comment.class, operations = 3,
              cardinality = 4,
              fromApiVersion = 0)
        String COMMENTS = "comments";

        /**
         * Content binary stream.
         */
        @Path(table = ContentStream.class,
              operations = 64,
              cardinality = 2,
              fromApiVersion = 2)
        String CONTENT = "content";

        /**
         * Thumbnail binary stream.
         */
        @Path(table = ContentStream.class,
              operations = 64,
              cardinality = 2,
              fromApiVersion = 2)
        String THUMBNAIL = "thumbnail";

        /**
         * Content stream.
         */
        @Table
        public static interface ContentStream {

            /**
             * File descriptor to content stream.
             */
            String FILE_DESCR = "file_descr";

            /**
             * Result code.
             */
            String RESULT = "result";

            /**
             * Failure.
             */
            int RESULT_FAIL = 0;

            /**
             * File descriptor for stream should be fetched.
             */
            int RESULT_GOT_STREAM = 1;

            /**
             * Not modified since last requested.
             */
            int RESULT_NOT_MODIFIED = 2;

            /**
             * Response header name array.
             */
            String RESPONSE_HEADER_NAMES = "response_header_names";

            /**
             * Response header value array.
             */
            String RESPONSE_HEADER_VALUES = "response_header_values";

            /**
             * Request header name array.
             */
            String REQUEST_HEADER_NAMES = "request_header_names";

            /**
             * Request header value array.
             */
            String REQUEST_HEADER_VALUES = "request_header_values";

        }

    }

    /**
     * Shared videos.
     */
    @Table
    public static interface Video extends Photo {

        /**
         * Url to video.
         */
        @Column(type = 1)
        String CONTENT_URL = "content_url";

    }

    /**
     * Our ForeignPhoto.
     */
    @Table
    public static interface ForeignPhoto extends Photo {

        /**
         * Owner name.
         */
        @Column(type = 1)
        String OWNER_NAME = "owner_name";

        /**
         * Owner thumbnail url.
         */
        @Column(type = 1)
        String OWNER_THUMB = "owner_thumb";

    }

    /**
     * Shared videos.
     */
    @Table
    public static interface ForeignVideo extends Video {

        /**
         * Owner name.
         */
        @Column(type = 1)
        String OWNER_NAME = "owner_name";

        /**
         * Owner thumbnail url.
         */
        @Column(type = 1)
        String OWNER_THUMB = "owner_thumb";

    }

    /**
     * A comment.
     */
    @Table
    public static interface Comment extends OnlineTable {

        /**
         * Comment message.
         */
        @Column(type = 1)
        String MESSAGE = "message";

        /**
         * Message was created.
         */
        @Column(type = 8)
        String DATE_CREATED = "date_created";

        /**
         * Name of the comment creator.
         */
        @Column(type = 1)
        String OWNER_NAME = "owner_name";

        /**
         * Url to owner thumbnail.
         */
        @Column(type = 1)
        String OWNER_THUMB = "owner_thumb";

    }

    /**
     * If a media object is liked.
     */
    @Table
    public static interface Like extends OnlineTable {

        /**
         * Name of liker.
         */
        @Column(type = 1)
        String OWNER_NAME = "owner_name";

        /**
         * Url to thumbnail.
         */
        @Column(type = 1)
        String OWNER_THUMB = "owner_thumb";

    }

    /**
     * MyLike.
     */
    @Table
    public static interface MyLike {

        /**
         * Is the object liked.
         */
        @Column(type = 128)
        String IS_LIKED = "is_liked";

    }

}
