/*
 * Carries one track's metadata as public, serializable fields, nearly all with non-null defaults.
 * copyFrom copies a fixed subset of fields from another instance. fromUpnpItem builds an instance
 * from a UPnP item, taking the artist from its creator and the play address from its first
 * non-blank resource. Equality is left to MusicItemBase.
 */
package com.galsaza.model;

import java.io.Serializable;

import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.Item;

import com.galsaza.view.pagesmsccontent.mymusic.model.MusicItemBase;

/**
 * 歌曲详情
 */
public class AlbumInfo extends MusicItemBase implements Serializable
{

    public String title = "";
    public String album = "";
    public String creator = "";
    public String artist = "";
    public String albumArtUri = "";
    public String playUri = "";
    /**
     * Defaults to 1 rather than 0.
     */
    public long duration = 1;
    public int flags = 0;
    public String sourceType = "";
    public int index = 0;
    public int count = 0;
    /**
     * track and trackNumber default to the text "0", not an empty string.
     */
    public String track = "0";

    public String genre = "";
    public String year = "";

    public int quality = 0;
    public String remark = "";
    public String subtitle = "";
    public String subtitleText = "";
    /**
     * The only string field without a default, so it starts as null.
     */
    public String query;
    public long songId = 0;
    public long singerId = 0;
    public String format = "";
    public String size = "";
    public String publishTime = "";
    public String typeDescription = "";// ("Type_Description")
    public int type = 0;
    public long albumId = 0;
    public String picUrl = "";
    public int codec = 0;
    public int bitrate = 0;
    public String id = "";
    public String trackId = "";
    public String trackNumber = "0";
    public String source = "";
    public String sourceName = "";
    public String trackSource = "";
    public String queueName = "";
    public String singer = "";
    public long artistId = 0;
    public String albumArtUrl = "";
    public String albumArtURI = "";
    public String artUrl = "";
    public String coverUrl = "";
    public String imageUrl = "";
    public long stationId = 0;
    public String playGuid = "";
    public String songIds = "";
    public int pickCount = 0;
    public int bitRate = 0;

    public AlbumInfo()
    {

    }

    /**
     * Copies 22 fields. genre, year, flags, id, the various image URL fields and the rest keep
     * this object's own values.
     */
    public void copyFrom(AlbumInfo original)
    {
        title = original.title;
        album = original.album;
        creator = original.creator;
        artist = original.artist;
        albumArtUri = original.albumArtUri;
        playUri = original.playUri;
        duration = original.duration;
        sourceType = original.sourceType;
        index = original.index;
        count = original.count;
        publishTime = original.publishTime;
        songId = original.songId;
        singerId = original.singerId;
        format = original.format;
        size = original.size;
        typeDescription = original.typeDescription;
        type = original.type;
        albumId = original.albumId;
        picUrl = original.picUrl;
        track = original.track;
        quality = original.quality;
        subtitleText = original.subtitleText;
    }

    @Override
    public String toString()
    {
        // The labels song_id, Singer_ID and album_id differ from the field names. albumArtUri is
        // printed under albumArtURI, which is also the name of a separate field.
        return "AlbumInfo [title=" + title + ", album=" + album + ", creator=" + creator
                + ", artist=" + artist + ", albumArtURI=" + albumArtUri + ", playUri=" + playUri
                + ", duration=" + duration + ", sourceType=" + sourceType + ", song_id=" + songId
                + ", Singer_ID=" + singerId + ", Format=" + format + ", Size=" + size
                + ", publish_time=" + publishTime + ", Type_Description=" + typeDescription
                + ", type=" + type + ", album_id=" + albumId
                + ", track=" + track
                + ", quality=" + quality
                + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        // None of AlbumInfo's own fields are compared; the result is whatever MusicItemBase
        // defines.
        return super.equals(o);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getArtist()
    {
        return artist;
    }

    /** The album and artist the music search matches (MyMusicSearchFragment). */
    public String getAlbumName()
    {
        return album;
    }

    /**
     * Returns the same field as getArtist.
     */
    public String getArtistName()
    {
        return artist;
    }

    public String getSourceType()
    {
        return sourceType;
    }

    public static AlbumInfo fromUpnpItem(Item item)
    {
        // A null item yields null rather than an empty AlbumInfo.
        if (item != null)
        {
            AlbumInfo mi = new AlbumInfo();
            mi.title = item.getTitle();

            mi.creator = item.getCreator();
            // A missing creator becomes "" and is copied into artist, so neither field is null.
            mi.creator = (mi.creator == null) ? "" : mi.creator;
            mi.artist = mi.creator;

            // Every instance built here is tagged as coming from a UPnP server.
            mi.sourceType = "UPnPServer";

            // 取第一个非空的资源地址作为播放地址
            String uri = null;
            for (Res res : item.getResources())
            {
                String temp = res.getValue();
                // Values that are null, empty or only whitespace are skipped: for values null, "
                // ", "a", "b" the result is "a".
                if (temp != null && temp.trim().length() != 0)
                {
                    uri = temp;
                    break;
                }
            }
            // With no usable resource, playUri is set to an empty string rather than null.
            if (uri != null)
            {
                mi.playUri = uri;
            }
            else
            {
                mi.playUri = "";
            }

            mi.albumArtUri = org.c.a.b.DlnaObjects.coverUri(item);

            return mi;
        }
        return null;
    }
}
