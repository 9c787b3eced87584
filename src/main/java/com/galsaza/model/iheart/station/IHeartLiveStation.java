package com.galsaza.model.iheart.station;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.iheart.entity.SongItem;
import com.galsaza.model.iheartradio.content.HeartRadioEntry;
import com.galsaza.model.iheartradio.entities.ArtistItem;
import com.galsaza.model.iheartradio.entities.IHeartStation;
import com.galsaza.model.iheartradio.entities.LiveStation;
import com.galsaza.model.iheartradio.entities.TalkShowItem;
import com.galsaza.model.iheartradio.entities.TrackItem;

/**
 * An iHeartRadio station as the speaker plays it: its id, and its type ("LIVE" for a live
 * station, else a custom one built from an artist or a track). stationUrl is the address the
 * speaker resolves; the item it was made from is kept (entry, station, liveStation,
 * artist, track, talkShow, radioStation) for adding or deleting it as a favourite.
 */
public class IHeartLiveStation extends AlbumInfo {
    static final String LIVE_URL = "https://api2.iheart.com/api/v2/content/liveStations/%s";
    static final String ARTIST_URL = "https://api2.iheart.com/api/v1/radio/createStation/artistId/%s";
    static final String TRACK_URL = "https://api2.iheart.com/api/v1/radio/createStation/trackId/%s";
    static final String SHOW_URL = "https://api2.iheart.com/api/v1/talk/createStation/showId/%s";
    static final String FEATURED_URL = "https://api2.iheart.com/api/v2/playlists/%s/FEATUREDSTATION";

    public String stationId = "";
    public String stationType = "";
    public String name = "";
    public String description = "";
    public String stationUrl = "";
    public int level = 0;
    public String showId = "";
    public String episodeId = "";
    public String showTitle = "";
    /** The speaker the station was picked for (fromEntry). */
    public String deviceUuid = "";

    public HeartRadioEntry entry;
    public IHeartStation station;
    public LiveStation liveStation;
    public ArtistItem artist;
    public TrackItem track;
    public TalkShowItem talkShow;
    public SongItem radioStation;

    private static IHeartLiveStation create(String id, String name, String type, String urlFormat) {
        IHeartLiveStation s = new IHeartLiveStation();
        s.id = id;
        s.stationId = id;
        s.name = name;
        s.title = name;
        s.stationType = type;
        s.stationUrl = String.format(urlFormat, id);
        s.playUri = s.stationUrl;
        s.sourceName = "iHeartRadio";
        return s;
    }

    public static IHeartLiveStation from(LiveStation item) {
        IHeartLiveStation s = create(item.id, item.name, "LIVE", LIVE_URL);
        s.description = item.description;
        s.liveStation = item;
        return s;
    }

    public static IHeartLiveStation from(ArtistItem item) {
        IHeartLiveStation s = create(item.id, item.name, "ARTIST", ARTIST_URL);
        s.description = item.description;
        s.artist = item;
        return s;
    }

    public static IHeartLiveStation from(TrackItem item) {
        IHeartLiveStation s = create(item.trackId, item.title, "TRACK", TRACK_URL);
        s.description = item.description;
        s.track = item;
        return s;
    }

    public static IHeartLiveStation from(TalkShowItem item) {
        IHeartLiveStation s = create(item.id, item.title, "TALK", SHOW_URL);
        s.description = item.description;
        s.showId = item.id;
        s.showTitle = item.title;
        s.talkShow = item;
        return s;
    }

    /** A station of a list; LIVE stations play live, the others as the artist's radio. */
    public static IHeartLiveStation fromStation(IHeartStation item) {
        String kind = item.contentType != null && item.contentType.length() > 0 ? item.contentType : item.type;
        boolean live = kind != null && kind.toUpperCase().contains("LIVE");
        IHeartLiveStation s = create(item.id, item.name, live ? "LIVE" : kind, live ? LIVE_URL : ARTIST_URL);
        s.description = item.subtitle != null && item.subtitle.length() > 0 ? item.subtitle : item.name;
        s.station = item;
        return s;
    }

    /** An artist of a custom-radio genre. */
    public static IHeartLiveStation fromSongItem(SongItem item) {
        IHeartLiveStation s = create(item.id, item.name, "ARTIST", ARTIST_URL);
        s.description = item.artistName;
        s.radioStation = item;
        return s;
    }

    /** A "Perfect For" entry: "live" stations play live, "featured" ones as the playlist. */
    public static IHeartLiveStation fromEntry(HeartRadioEntry item, String deviceUuid) {
        boolean live = item.type != null && item.type.toLowerCase().contains("live");
        IHeartLiveStation s = create(item.id, item.name, live ? "LIVE" : item.type, live ? LIVE_URL : FEATURED_URL);
        s.entry = item;
        s.deviceUuid = deviceUuid;
        return s;
    }
}
