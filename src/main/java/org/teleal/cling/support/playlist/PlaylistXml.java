/*
 * Builds playlist documents as XML strings from a DidlItem or DidlResource header plus a list of
 * AlbumInfo tracks. Every public builder follows the same path: an XML declaration, a PlayList
 * root with ListName, a ListInfo block of header fields, then an optional Tracks block. In that
 * block the track at position i becomes element Track(i+1), holding some of URL, Source, Id, a
 * search Key and the Metadata text from MetadataBuilder. Text values pass through
 * TextCodec.normalize and XmlEscaper.escape, which delegates to TextCodec. Several builders write
 * back into the DidlItem they receive, escaping searchUrl and in some cases replacing quality, so
 * the item's state after one call feeds the next builder that reads those fields. Header values
 * such as Quality and Login_username may be read from the shared QualityLevel.current or the
 * AccountManager singleton at the moment of the call.
 */
package org.teleal.cling.support.playlist;

import com.galsaza.api.account.AccountManager;
import com.galsaza.model.AlbumInfo;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import org.applog.LogUtil;
import org.teleal.cling.support.c.a.e.CompressType;
import org.teleal.cling.support.app.playlist.info.DidlResource;
import org.teleal.cling.support.app.playlist.model.item.DidlItem;
import org.teleal.cling.support.app.playlist.util.MetadataBuilder;
import org.teleal.cling.support.c.a.f.QualityLevel;
import org.teleal.cling.support.app.playlist.util.TextCodec;

/**
 * Holds only static builders and keeps no state of its own, so the only thing that lasts between
 * calls is what a builder writes into the item it was given.
 */
public class PlaylistXml {

	/**
	 * Header Quality comes from QualityLevel.current, and each track carries URL, Source, Id, a
	 * search Key and Metadata; a null or empty tracks list gives TrackNumber 0 and no Tracks
	 * element at all.
	 */
	public static String buildSearchKeyPlaylist(DidlItem playlistCustom, List<AlbumInfo> tracks) {
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		// Radio is written as 1 or 0 from the boolean, and the same flag is passed to
		// MetadataBuilder for every track below.
		xml.append("<Radio>" + (playlistCustom.isRadio ? 1 : 0) + "</Radio>");
		// TrackNumber counts the list itself, which matches the number of Track elements, because
		// every entry is emitted even when its metadata fails; null counts as 0.
		int trackNumber = tracks == null ? 0 : tracks.size();
		// The escaped searchUrl is stored back on the item, so afterwards the item holds the
		// escaped form, and a later builder given the same item passes that form through escape
		// again; null becomes an empty string so the SearchUrl element is still written.
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		// SearchUrl reads the field just rewritten, so here escaping comes first and normalizing
		// second, the reverse of ListName and SourceName.
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		// This is the enum position of the current quality level. Reordering the CompressType
		// constants changes the number sent, even for the same setting.
		xml.append("<Quality>" + QualityLevel.current.ordinal() + "</Quality>");
		xml.append("</ListInfo>");

		// Both checks are needed: size() on null would throw, and an empty list skips the wrapper
		// so no empty Tracks element is written.
		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				// Each track is built in its own buffer and appended whole, and the element name
				// uses the 1-based position, so the first entry is Track1, the second Track2.
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				// A null entry in tracks makes this field read throw NullPointerException, which
				// nothing here catches, so the whole build ends without a result.
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.source)) + "</Source>");
				// trackId is joined by string concatenation with no escaping or normalizing.
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");

				String encodedTitle = "";
				try {
					// UTF-8 is a charset every Java runtime supports, so this catch does not run
					// in practice and encodedTitle keeps the encoded title. A null title or artist
					// is encoded as an empty text, as URLEncoder throws NullPointerException on null.
					encodedTitle = URLEncoder.encode(playlistTrack.title == null ? "" : playlistTrack.title, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
				}
				String encodedArtist = "";
				try {
					encodedArtist = URLEncoder.encode(playlistTrack.artist == null ? "" : playlistTrack.artist, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}

				// The two %s slots receive the already encoded title and artist, separated by one
				// literal space; URLEncoder writes spaces as '+', so the encoded parts hold none.
				// Title "a b" and artist "c" give q=a+b c, which the next step turns into
				// q=a+b%20c.
				String searchKey = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&size=50&page=1", encodedTitle, encodedArtist);

				// replaceAll takes a regular expression, but a lone space matches only itself, so
				// each space in the key becomes %20.
				searchKey = searchKey.replaceAll(" ", "%20");
				// The finished key, with its '&' parameter separators, goes through
				// XmlEscaper.escape like the other text fields before becoming element text.
				tmp.append("<Key>" + XmlEscaper.escape(searchKey) + "</Key>");

				tmp.append("<Metadata>");
				// Any exception from MetadataBuilder is printed and swallowed, leaving an empty
				// Metadata element; the track is still emitted with the fields already appended,
				// and the loop moves on to the next entry.
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, playlistCustom.isRadio));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");

				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		// With false, writeDebugFile writes nothing; the returned string comes from a second
		// toString call on the same buffer.
		writeDebugFile(false, xml.toString());
		return xml.toString();
	}

	/**
	 * Same layout as buildSearchKeyPlaylist, with four extra header fields after Quality:
	 * RealIndex from the index argument, the item's lastPlayIndex, srcParent and picUrl.
	 */
	public static String buildIndexedSearchKeyPlaylist(DidlItem playlistCustom, List<AlbumInfo> tracks, int index) {
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		xml.append("<Radio>" + (playlistCustom.isRadio ? 1 : 0) + "</Radio>");
		int trackNumber = tracks == null ? 0 : tracks.size();
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<Quality>" + QualityLevel.current.ordinal() + "</Quality>");
		// index is written exactly as passed, with no range check against the track count.
		xml.append("<RealIndex>" + index + "</RealIndex>");
		xml.append("<LastPlayIndex>" + playlistCustom.lastPlayIndex + "</LastPlayIndex>");
		// srcParent and picUrl are normalized first and escaped second, the same order used for
		// ListName and SourceName.
		xml.append("<SrcParent>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.srcParent)) + "</SrcParent>");
		xml.append("<PicUrl>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.picUrl)) + "</PicUrl>");
		xml.append("</ListInfo>");

		// The track body is the same as in buildSearchKeyPlaylist: URL, Source, Id, Key, then
		// Metadata.
		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.source)) + "</Source>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");

				String encodedTitle = "";
				try {
					encodedTitle = URLEncoder.encode(playlistTrack.title == null ? "" : playlistTrack.title, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
				}
				String encodedArtist = "";
				try {
					encodedArtist = URLEncoder.encode(playlistTrack.artist == null ? "" : playlistTrack.artist, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}

				String searchKey = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&size=50&page=1", encodedTitle, encodedArtist);

				searchKey = searchKey.replaceAll(" ", "%20");
				tmp.append("<Key>" + XmlEscaper.escape(searchKey) + "</Key>");

				tmp.append("<Metadata>");
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, playlistCustom.isRadio));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");

				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		writeDebugFile(false, xml.toString());
		return xml.toString();
	}

	/**
	 * Header fills the paging fields with fixed values (LastPlayIndex 1, pages 0) and adds the
	 * user name from AccountManager's login info. Each track has URL, Metadata, Id and Source, in that order.
	 */
	public static String buildLoginPlaylist(DidlItem playlistCustom, List<AlbumInfo> tracks) {
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		xml.append("<Radio>" + (playlistCustom.isRadio ? 1 : 0) + "</Radio>");
		int trackNumber = tracks == null ? 0 : tracks.size();
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		// Overwrites the item's quality with the position of COMPRESS_DEFINITION in CompressType,
		// as a string, and the old value is lost; a builder that later prints
		// playlistCustom.quality for the same item, such as buildEmptyPlayerPlaylist, sends this
		// value.
		playlistCustom.quality = CompressType.COMPRESS_DEFINITION.ordinal() + "";
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		// The user name is read from AccountManager at build time and written with no escaping or
		// normalizing; getLoginInfo() must return non-null, or the field read throws
		// NullPointerException.
		xml.append("<Login_username>" + AccountManager.getInstance().getLoginInfo().userName + "</Login_username>");
		xml.append("<Quality>" + playlistCustom.quality + "</Quality>");
		xml.append("<UpdateTime>0</UpdateTime>");
		xml.append("<LastPlayIndex>1</LastPlayIndex>");
		xml.append("<SwitchPageMode>0</SwitchPageMode>");
		xml.append("<CurrentPage>0</CurrentPage>");
		xml.append("<TotalPages>0</TotalPages>");
		xml.append("</ListInfo>");

		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				// Track fields come in the order URL, Metadata, Id, Source, and no search Key is
				// built.
				tmp.append("<Metadata>");
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, playlistCustom.isRadio));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.source)) + "</Source>");

				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		// Unlike the search-key builders, this one does not call writeDebugFile.
		return xml.toString();
	}

	/**
	 * Same output as buildLoginPlaylist without Login_username, except that each track's Metadata
	 * comes from MetadataBuilder.buildItemMetadata instead of buildMetadata.
	 */
	public static String buildItemMetadataPlaylist(DidlItem playlistCustom, List<AlbumInfo> tracks) {
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		xml.append("<Radio>" + (playlistCustom.isRadio ? 1 : 0) + "</Radio>");
		int trackNumber = tracks == null ? 0 : tracks.size();
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		// Quality is replaced before it is printed, so the element always carries the
		// COMPRESS_DEFINITION position, whatever quality the item had before the call.
		playlistCustom.quality = CompressType.COMPRESS_DEFINITION.ordinal() + "";
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		xml.append("<Quality>" + playlistCustom.quality + "</Quality>");
		xml.append("<UpdateTime>0</UpdateTime>");
		xml.append("<LastPlayIndex>1</LastPlayIndex>");
		xml.append("<SwitchPageMode>0</SwitchPageMode>");
		xml.append("<CurrentPage>0</CurrentPage>");
		xml.append("<TotalPages>0</TotalPages>");
		xml.append("</ListInfo>");

		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Metadata>");
				try {
					// The only builder here that uses buildItemMetadata; a failure still leaves an
					// empty Metadata element, as elsewhere.
					tmp.append(MetadataBuilder.buildItemMetadata(playlistTrack, playlistCustom.isRadio));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.source)) + "</Source>");

				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		return xml.toString();
	}

	/**
	 * Header-only list with zero tracks. Quality, CurrentPage and TotalPages are fixed at 1, and
	 * the user name comes from AccountManager's session info.
	 */
	public static String buildEmptySessionPlaylist(DidlItem playlistCustom) {
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		// searchUrl is escaped and stored back even though no tracks follow, so the item is
		// changed by this call too.
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		// getSessionInfo() must return non-null; only the userName it returns is null-checked, and
		// a null name becomes an empty Login_username element.
		String user = AccountManager.getInstance().getSessionInfo().userName;
		user = user == null ? "" : user;
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<Login_username>" + TextCodec.normalize(user) + "</Login_username>");
		xml.append("<MarkSearch>0</MarkSearch>");
		// TrackNumber is always 0 and Tracks is written as an empty element, unlike the list
		// builders, which leave Tracks out when there are no tracks.
		xml.append("<TrackNumber>" + 0 + "</TrackNumber>");
		// Quality here is the literal 1, not QualityLevel.current or the item's stored quality.
		xml.append("<Quality>" + "1" + "</Quality>");
		xml.append("<LastPlayIndex>" + "0" + "</LastPlayIndex>");
		xml.append("<SwitchPageMode>" + "0" + "</SwitchPageMode>");
		xml.append("<CurrentPage>" + "1" + "</CurrentPage>");
		xml.append("<TotalPages>" + "1" + "</TotalPages>");

		xml.append("</ListInfo>");
		xml.append("<Tracks>" + "" + "</Tracks>");
		xml.append("</PlayList>");
		return xml.toString();
	}

	/**
	 * Same header as buildItemMetadataPlaylist, and each track has URL, Metadata, Id and Source in
	 * that order, with Metadata from buildMetadata; this is buildLoginPlaylist without
	 * Login_username.
	 */
	public static String buildCompressedPlaylist(DidlItem playlistCustom, List<AlbumInfo> tracks) {
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		xml.append("<Radio>" + (playlistCustom.isRadio ? 1 : 0) + "</Radio>");
		int trackNumber = tracks == null ? 0 : tracks.size();
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		// As in buildLoginPlaylist, the item's quality is overwritten and the new value stays on
		// the item after the call.
		playlistCustom.quality = CompressType.COMPRESS_DEFINITION.ordinal() + "";
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		xml.append("<Quality>" + playlistCustom.quality + "</Quality>");
		xml.append("<UpdateTime>0</UpdateTime>");
		xml.append("<LastPlayIndex>1</LastPlayIndex>");
		xml.append("<SwitchPageMode>0</SwitchPageMode>");
		xml.append("<CurrentPage>0</CurrentPage>");
		xml.append("<TotalPages>0</TotalPages>");
		xml.append("</ListInfo>");

		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Metadata>");
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, playlistCustom.isRadio));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.source)) + "</Source>");

				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		return xml.toString();
	}

	/**
	 * Same as buildEmptySessionPlaylist, except the user name comes from AccountManager's profile.
	 * CurrentPage and TotalPages come from the item instead of being fixed at 1.
	 */
	public static String buildEmptyProfilePlaylist(DidlItem playlistCustom) {
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		// getProfile() must return non-null; a null userName becomes an empty string.
		String user = AccountManager.getInstance().getProfile().userName;
		user = user == null ? "" : user;
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<Login_username>" + TextCodec.normalize(user) + "</Login_username>");
		xml.append("<MarkSearch>0</MarkSearch>");
		xml.append("<TrackNumber>" + 0 + "</TrackNumber>");
		xml.append("<Quality>" + "1" + "</Quality>");
		xml.append("<LastPlayIndex>" + "0" + "</LastPlayIndex>");
		xml.append("<SwitchPageMode>" + "0" + "</SwitchPageMode>");
		// currentPage and totalPages are printed as stored on the item, with no default or range
		// check.
		xml.append("<CurrentPage>" + playlistCustom.currentPage + "</CurrentPage>");
		xml.append("<TotalPages>" + playlistCustom.totalPages + "</TotalPages>");

		xml.append("</ListInfo>");
		xml.append("<Tracks>" + "" + "</Tracks>");
		xml.append("</PlayList>");
		return xml.toString();
	}

	/**
	 * Empty list for the player. The user name comes from AccountManager's device info. Quality is the item's
	 * current value, which this method does not overwrite.
	 */
	public static String buildEmptyPlayerPlaylist(DidlItem playlistCustom) {
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		// getDeviceInfo() must return non-null; only its userName is null-checked.
		String user = AccountManager.getInstance().getDeviceInfo().userName;
		user = user == null ? "" : user;
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		// TrackNumber, MarkSearch and SearchUrl come in a different order than in the other
		// empty-list builders, and Quality sits before Login_username.
		xml.append("<TrackNumber>" + 0 + "</TrackNumber>");
		xml.append("<MarkSearch>0</MarkSearch>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		// Reads the item's quality without setting it, so after buildLoginPlaylist or a similar
		// builder has run on the same item this prints the COMPRESS_DEFINITION position stored
		// there; a null quality prints as the text null.
		xml.append("<Quality>" + playlistCustom.quality + "</Quality>");
		xml.append("<Login_username>" + TextCodec.normalize(user) + "</Login_username>");
		xml.append("<LastPlayIndex>" + "0" + "</LastPlayIndex>");
		xml.append("<SwitchPageMode>" + "0" + "</SwitchPageMode>");
		xml.append("<CurrentPage>" + "1" + "</CurrentPage>");
		xml.append("<TotalPages>" + "1" + "</TotalPages>");

		xml.append("</ListInfo>");
		xml.append("<Tracks>" + "" + "</Tracks>");
		xml.append("</PlayList>");
		return xml.toString();
	}

	/**
	 * Wraps one track as Track1, taking Quality from the item's stored quality rather than
	 * QualityLevel.current.
	 */
	public static String buildSingleTrackPlaylist(DidlItem playlistCustom, AlbumInfo playlistTrack) {
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		xml.append("<Radio>" + (playlistCustom.isRadio ? 1 : 0) + "</Radio>");
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		// TrackNumber says 1 even when playlistTrack is null, in which case no Tracks element
		// follows.
		xml.append("<TrackNumber>" + 1 + "</TrackNumber>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<Quality>" + playlistCustom.quality + "</Quality>");
		xml.append("</ListInfo>");

		if (playlistTrack != null) {
			xml.append("<Tracks>");

			StringBuffer tmp = new StringBuffer();
			tmp.append("<Track" + 1 + ">");
			// Source is only normalized here, not passed through XmlEscaper.escape as it is in the
			// list builders.
			tmp.append("<Source>" + TextCodec.normalize(playlistTrack.source) + "</Source>");
			tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
			tmp.append("<Metadata>");
			try {
				tmp.append(MetadataBuilder.buildMetadata(playlistTrack, playlistCustom.isRadio));
			} catch (Exception e) {
				e.printStackTrace();
				tmp.append("");
			}
			tmp.append("</Metadata>");
			tmp.append("<Id>" + playlistTrack.trackId + "</Id>");

			tmp.append("</Track" + 1 + ">");
			xml.append(tmp.toString());

			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		// Same call as in the search-key builders; with false it writes nothing.
		writeDebugFile(false, xml.toString());
		return xml.toString();
	}

	/**
	 * The header includes Login_username from AccountManager.getAccount(), and the item's
	 * includeTracks flag decides both the TrackNumber value and whether any tracks are written.
	 */
	public static String buildAccountPlaylist(DidlItem playlistCustom, List<AlbumInfo> tracks) {
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);

		int radioInt = playlistCustom.isRadio ? 1 : 0;
		// getAccount() must return non-null, and its userName goes to TextCodec.normalize with no
		// null check, unlike the empty-list builders.
		String username = AccountManager.getInstance().getAccount().userName;

		xml.append("<Radio>" + radioInt + "</Radio>");
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<Login_username>" + TextCodec.normalize(username) + "</Login_username>");
		// With includeTracks false, TrackNumber is 0 whatever the list holds; with it true, a list
		// of 3 gives 3 and a null list gives 0.
		xml.append("<TrackNumber>" + (playlistCustom.includeTracks ? (tracks == null ? 0 : tracks.size()) : 0) + "</TrackNumber>");
		xml.append("<Quality>" + playlistCustom.quality + "</Quality>");
		xml.append("<UpdateTime>0</UpdateTime>");
		xml.append("<LastPlayIndex>0</LastPlayIndex>");
		xml.append("<SwitchPageMode>0</SwitchPageMode>");
		xml.append("<CurrentPage>0</CurrentPage>");
		xml.append("<TotalPages>0</TotalPages>");
		xml.append("</ListInfo>");

		// Without the tracks flag only the list header is sent
		if (!playlistCustom.includeTracks) {
			xml.append("</PlayList>");
			return xml.toString();
		}

		// Reached only with includeTracks true; a null or empty list then gives exactly the same
		// document as includeTracks false, since TrackNumber is 0 in both cases and no Tracks
		// element is written.
		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Metadata>");
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, playlistCustom.isRadio));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.source)) + "</Source>");

				tmp.append("</Track" + (i + 1) + ">");

				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		return xml.toString();
	}

	/**
	 * Same as buildAccountPlaylist without the Login_username field and without any AccountManager
	 * call.
	 */
	public static String buildOptionalTracksPlaylist(DidlItem playlistCustom, List<AlbumInfo> tracks) {
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);

		xml.append("<Radio>" + (playlistCustom.isRadio ? 1 : 0) + "</Radio>");
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<TrackNumber>" + (playlistCustom.includeTracks ? (tracks == null ? 0 : tracks.size()) : 0) + "</TrackNumber>");
		xml.append("<Quality>" + playlistCustom.quality + "</Quality>");
		xml.append("<UpdateTime>0</UpdateTime>");
		xml.append("<LastPlayIndex>0</LastPlayIndex>");
		xml.append("<SwitchPageMode>0</SwitchPageMode>");
		xml.append("<CurrentPage>0</CurrentPage>");
		xml.append("<TotalPages>0</TotalPages>");
		xml.append("</ListInfo>");

		// Without the tracks flag only the list header is sent
		if (!playlistCustom.includeTracks) {
			xml.append("</PlayList>");
			return xml.toString();
		}

		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Metadata>");
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, playlistCustom.isRadio));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.source)) + "</Source>");

				tmp.append("</Track" + (i + 1) + ">");

				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		return xml.toString();
	}

	/**
	 * Single-track variant that takes Quality from QualityLevel.current instead of the item and
	 * writes no Id for the track.
	 */
	public static String buildSingleTrackDefaultQualityPlaylist(DidlItem playlistCustom, AlbumInfo playlistTrack) {
		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.listName)) + "</ListName>");
		xml.append("<ListInfo>");
		xml.append("<Radio>" + (playlistCustom.isRadio ? 1 : 0) + "</Radio>");
		playlistCustom.searchUrl = (playlistCustom.searchUrl == null) ? "" : XmlEscaper.escape(playlistCustom.searchUrl);
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(playlistCustom.sourceName)) + "</SourceName>");
		xml.append("<TrackNumber>" + 1 + "</TrackNumber>");
		xml.append("<SearchUrl>" + TextCodec.normalize(playlistCustom.searchUrl) + "</SearchUrl>");
		xml.append("<Quality>" + QualityLevel.current.ordinal() + "</Quality>");
		xml.append("</ListInfo>");

		if (playlistTrack != null) {
			xml.append("<Tracks>");

			StringBuffer tmp = new StringBuffer();
			tmp.append("<Track" + 1 + ">");
			// As in buildSingleTrackPlaylist, Source is normalized but not escaped.
			tmp.append("<Source>" + TextCodec.normalize(playlistTrack.source) + "</Source>");
			tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
			tmp.append("<Metadata>");
			try {
				tmp.append(MetadataBuilder.buildMetadata(playlistTrack, playlistCustom.isRadio));
			} catch (Exception e) {
				e.printStackTrace();
				tmp.append("");
			}
			tmp.append("</Metadata>");

			tmp.append("</Track" + 1 + ">");
			xml.append(tmp.toString());

			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		writeDebugFile(false, xml.toString());
		return xml.toString();
	}

	/**
	 * Builds from a DidlResource, which is only read, so unlike the DidlItem builders it leaves
	 * the caller's object unchanged; LastPlayIndex and the page fields come from the resource.
	 */
	public static String buildResourcePlaylist(DidlResource tvCustom, List<AlbumInfo> tracks) {
		String tvName = tvCustom.listName;
		String tvSourceName = tvCustom.sourceName;
		String searchUrl = tvCustom.searchUrl;

		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(tvName)) + "</ListName>");
		xml.append("<ListInfo>");
		int trackNumber = tracks == null ? 0 : tracks.size();
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(tvSourceName)) + "</SourceName>");
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		// searchUrl is normalized first and escaped second here, the reverse of the DidlItem
		// builders, and nothing is stored back.
		xml.append("<SearchUrl>" + XmlEscaper.escape(TextCodec.normalize(searchUrl)) + "</SearchUrl>");
		xml.append("<Quality>" + QualityLevel.current.ordinal() + "</Quality>");

		xml.append("<LastPlayIndex>" + tvCustom.lastPlayIndex + "</LastPlayIndex>");
		xml.append("<CurrentPage>" + tvCustom.currentPage + "</CurrentPage>");
		xml.append("<TotalPages>" + tvCustom.totalPages + "</TotalPages>");

		xml.append("</ListInfo>");

		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			// Logs the list size once, then one success or error line per track index, all under
			// the same tag.
			LogUtil.log("MTrack", "totlen:" + tracks.size());
			for (int i = 0; i < tracks.size(); i++) {

				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				// Every track's Source is the resource's sourceName, not the track's own source
				// field.
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(tvSourceName)) + "</Source>");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Metadata>");
				try {
					// The radio flag is fixed at false for resource lists, so metadata is always
					// built as for a non-radio item.
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, false));
					LogUtil.log("MTrack", "success:tracklist:" + i);
				} catch (Exception e) {
					LogUtil.log("MTrack", "error:tracklist:" + i);
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");

				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		writeDebugFile(false, xml.toString());
		return xml.toString();
	}

	/**
	 * Like buildResourcePlaylist with a Login_username from AccountManager's device info. A null name becomes an
	 * empty string. Each track also gets an Id.
	 */
	public static String buildPlayerResourcePlaylist(DidlResource tvCustom, List<AlbumInfo> tracks) {
		String tvName = tvCustom.listName;
		String tvSourceName = tvCustom.sourceName;
		String searchUrl = tvCustom.searchUrl;

		// getDeviceInfo() must return non-null; its userName may be null and is replaced by an
		// empty string when written below.
		String username = AccountManager.getInstance().getDeviceInfo().userName;

		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(tvName)) + "</ListName>");
		xml.append("<ListInfo>");

		xml.append("<SearchUrl>" + XmlEscaper.escape(TextCodec.normalize(searchUrl)) + "</SearchUrl>");
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(tvSourceName)) + "</SourceName>");
		xml.append("<Login_username>" + XmlEscaper.escape(TextCodec.normalize(username == null ? "" : username)) + "</Login_username>");
		xml.append("<MarkSearch>0</MarkSearch>");
		// TrackNumber counts the list, which equals the number of Track elements, since every
		// entry is emitted even when its metadata fails.
		int trackNumber = tracks == null ? 0 : tracks.size();
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		// Quality is whatever AccountManager reports, not the resource's own quality.
		xml.append("<Quality>" + AccountManager.getInstance().getQuality() + "</Quality>");

		// UpdateTime is the constant 1 held in a long; no clock is read.
		long updateTime = 1;
		xml.append("<UpdateTime>" + updateTime + "</UpdateTime>");
		xml.append("<LastPlayIndex>" + tvCustom.lastPlayIndex + "</LastPlayIndex>");
		xml.append("<CurrentPage>" + tvCustom.currentPage + "</CurrentPage>");
		xml.append("<TotalPages>" + tvCustom.totalPages + "</TotalPages>");

		xml.append("</ListInfo>");

		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(tvSourceName)) + "</Source>");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Metadata>");
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, false));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");
				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		return xml.toString();
	}

	/**
	 * Custom group list. The header carries a fixed Group_name and no SearchUrl. Each track gets a
	 * search Key built from its URL-encoded title and artist.
	 */
	public static String buildCustomGroupPlaylist(DidlResource tvCustom, List<AlbumInfo> tracks) {
		String tvName = tvCustom.listName;
		String tvSourceName = tvCustom.sourceName;

		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(tvName)) + "</ListName>");
		xml.append("<ListInfo>");
		int trackNumber = tracks == null ? 0 : tracks.size();
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(tvSourceName)) + "</SourceName>");
		// Group_name is a constant literal that goes through the same normalize and escape steps
		// as the other text fields.
		xml.append("<Group_name>" + XmlEscaper.escape(TextCodec.normalize("WiimuCustomList")) + "</Group_name>");
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		xml.append("<Quality>" + QualityLevel.current.ordinal() + "</Quality>");

		xml.append("<LastPlayIndex>" + tvCustom.lastPlayIndex + "</LastPlayIndex>");
		xml.append("<CurrentPage>" + tvCustom.currentPage + "</CurrentPage>");
		xml.append("<TotalPages>" + tvCustom.totalPages + "</TotalPages>");

		xml.append("</ListInfo>");

		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.source)) + "</Source>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");

				// Here the title and artist are URL-encoded into the key, and a null value is
				// encoded as an empty text. The page and size parameters are in the other
				// order and size is 10, not 50.
				String searchKey = "http://so.ard.iyyin.com/s/song_with_out?q=%s %s&page=1&size=10";
				try {
					// URLEncoder turns a space inside the title or artist into '+', a '+' into %2B
					// and a '%' into %25, so the single space between the two %s is the only space
					// left, and the replaceAll turns it into %20. For example, title "a+b" and
					// artist "c" give q=a%2Bb%20c.
					searchKey = String.format(searchKey, URLEncoder.encode(playlistTrack.title == null ? "" : playlistTrack.title, "UTF-8"),
							URLEncoder.encode(playlistTrack.artist == null ? "" : playlistTrack.artist, "UTF-8"));
					searchKey = searchKey.replaceAll(" ", "%20");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				tmp.append("<Key>" + XmlEscaper.escape(searchKey) + "</Key>");

				tmp.append("<Metadata>");
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, false));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");

				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		writeDebugFile(false, xml.toString());
		return xml.toString();
	}

	/**
	 * Same as buildCustomGroupPlaylist, with the resource's searchUrl added to the header between
	 * LastPlayIndex and CurrentPage.
	 */
	public static String buildCustomGroupSearchPlaylist(DidlResource tvCustom, List<AlbumInfo> tracks) {
		String tvName = tvCustom.listName;
		String tvSourceName = tvCustom.sourceName;

		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(tvName)) + "</ListName>");
		xml.append("<ListInfo>");
		int trackNumber = tracks == null ? 0 : tracks.size();
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(tvSourceName)) + "</SourceName>");
		xml.append("<Group_name>" + XmlEscaper.escape(TextCodec.normalize("WiimuCustomList")) + "</Group_name>");
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		xml.append("<Quality>" + QualityLevel.current.ordinal() + "</Quality>");

		xml.append("<LastPlayIndex>" + tvCustom.lastPlayIndex + "</LastPlayIndex>");
		xml.append("<SearchUrl>" + XmlEscaper.escape(TextCodec.normalize(tvCustom.searchUrl)) + "</SearchUrl>");
		xml.append("<CurrentPage>" + tvCustom.currentPage + "</CurrentPage>");
		xml.append("<TotalPages>" + tvCustom.totalPages + "</TotalPages>");

		xml.append("</ListInfo>");

		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.source)) + "</Source>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");

				String searchKey = "http://so.ard.iyyin.com/s/song_with_out?q=%s %s&page=1&size=10";
				try {
					searchKey = String.format(searchKey, URLEncoder.encode(playlistTrack.title == null ? "" : playlistTrack.title, "UTF-8"),
							URLEncoder.encode(playlistTrack.artist == null ? "" : playlistTrack.artist, "UTF-8"));
					searchKey = searchKey.replaceAll(" ", "%20");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				tmp.append("<Key>" + XmlEscaper.escape(searchKey) + "</Key>");

				tmp.append("<Metadata>");
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, false));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");

				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		writeDebugFile(false, xml.toString());
		return xml.toString();
	}

	/**
	 * Header-only document: TrackNumber is fixed at 0 and no Tracks element is written, while
	 * Quality, LastPlayIndex and the page fields come from the resource.
	 */
	public static String buildResourceHeader(DidlResource tvCustom, List<AlbumInfo> tracks) {
		String tvName = tvCustom.listName;
		String tvSourceName = tvCustom.sourceName;
		String searchUrl = tvCustom.searchUrl;

		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(tvName)) + "</ListName>");
		xml.append("<ListInfo>");
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(tvSourceName)) + "</SourceName>");
		xml.append("<TrackNumber>" + 0 + "</TrackNumber>");
		xml.append("<SearchUrl>" + XmlEscaper.escape(TextCodec.normalize(searchUrl)) + "</SearchUrl>");
		xml.append("<Quality>" + tvCustom.quality + "</Quality>");

		xml.append("<LastPlayIndex>" + tvCustom.lastPlayIndex + "</LastPlayIndex>");
		xml.append("<CurrentPage>" + tvCustom.currentPage + "</CurrentPage>");
		xml.append("<TotalPages>" + tvCustom.totalPages + "</TotalPages>");

		xml.append("</ListInfo>");
		xml.append("</PlayList>");
		writeDebugFile(false, xml.toString());
		return xml.toString();
	}

	/**
	 * Like buildPlayerResourcePlaylist, but Login_username comes from the resource's loginUserName
	 * and Quality from the resource's own quality, with no AccountManager call.
	 */
	public static String buildLoginResourcePlaylist(DidlResource tvCustom, List<AlbumInfo> tracks) {
		String tvName = tvCustom.listName;
		String tvSourceName = tvCustom.sourceName;
		String searchUrl = tvCustom.searchUrl;

		String username = tvCustom.loginUserName;

		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" ?>");
		xml.append("<PlayList>");

		xml.append("<ListName>" + XmlEscaper.escape(TextCodec.normalize(tvName)) + "</ListName>");
		xml.append("<ListInfo>");

		xml.append("<SearchUrl>" + XmlEscaper.escape(TextCodec.normalize(searchUrl)) + "</SearchUrl>");
		xml.append("<SourceName>" + XmlEscaper.escape(TextCodec.normalize(tvSourceName)) + "</SourceName>");
		xml.append("<Login_username>" + XmlEscaper.escape(TextCodec.normalize(username == null ? "" : username)) + "</Login_username>");
		xml.append("<MarkSearch>0</MarkSearch>");
		int trackNumber = tracks == null ? 0 : tracks.size();
		xml.append("<TrackNumber>" + trackNumber + "</TrackNumber>");
		xml.append("<Quality>" + tvCustom.quality + "</Quality>");

		long updateTime = 1;
		xml.append("<UpdateTime>" + updateTime + "</UpdateTime>");
		xml.append("<LastPlayIndex>" + tvCustom.lastPlayIndex + "</LastPlayIndex>");
		xml.append("<CurrentPage>" + tvCustom.currentPage + "</CurrentPage>");
		xml.append("<TotalPages>" + tvCustom.totalPages + "</TotalPages>");

		xml.append("</ListInfo>");

		if (tracks != null && tracks.size() > 0) {
			xml.append("<Tracks>");
			for (int i = 0; i < tracks.size(); i++) {
				AlbumInfo playlistTrack = tracks.get(i);
				StringBuffer tmp = new StringBuffer();
				tmp.append("<Track" + (i + 1) + ">");
				tmp.append("<Source>" + XmlEscaper.escape(TextCodec.normalize(tvSourceName)) + "</Source>");
				tmp.append("<URL>" + XmlEscaper.escape(TextCodec.normalize(playlistTrack.playUri)) + "</URL>");
				tmp.append("<Metadata>");
				try {
					tmp.append(MetadataBuilder.buildMetadata(playlistTrack, false));
				} catch (Exception e) {
					e.printStackTrace();
					tmp.append("");
				}
				tmp.append("</Metadata>");
				tmp.append("<Id>" + playlistTrack.trackId + "</Id>");

				try {
					URLEncoder.encode(playlistTrack.title == null ? "" : playlistTrack.title, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
				}
				try {
					URLEncoder.encode(playlistTrack.artist == null ? "" : playlistTrack.artist, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}

				tmp.append("</Track" + (i + 1) + ">");
				xml.append(tmp.toString());
			}
			xml.append("</Tracks>");
		}
		xml.append("</PlayList>");
		return xml.toString();
	}

	// Dumps the generated XML to external storage when the flag is set
	private static void writeDebugFile(boolean enabled, String xml) {
		// Nothing happens unless enabled is true.
		if (enabled) {
			// mkdir creates only the last directory level; if the parent is missing it returns
			// false without throwing, and opening the stream below then fails with
			// FileNotFoundException, which is printed.
			File dir = new File("/mnt/sdcard/m");
			if (!dir.exists()) {
				try {
					dir.mkdir();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The same file name is used on every call.
			File file = new File("/mnt/sdcard/m/a.txt");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// The stream is opened without append, so the file is truncated and each dump
				// replaces the one before.
				FileOutputStream out = new FileOutputStream(file);
				try {
					// getBytes() uses the platform default charset, not the UTF-8 used for the
					// search keys.
					out.write(xml.getBytes());
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Abstract so it is never instantiated; both methods are static and hand their argument
	 * straight to TextCodec.
	 */
	public static abstract class XmlEscaper {
		public static String escape(String text) {
			return TextCodec.escape(text);
		}

		public static String unescape(String text) {
			return TextCodec.unescape(text);
		}
	}
}
