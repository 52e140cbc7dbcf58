/*
 * Gathers the player's fixed values into public static final fields of one class, grouped under
 * short Javadoc headers by area: networking, parsing, buffering, ad and manifest markup,
 * configuration keys and device checks. The class has no methods and no mutable fields, so callers
 * simply read the fields by name. Literal strings, numbers and booleans are compile-time constants
 * that Java inlines into the reading class, so reading them does not initialize this class. The
 * package name, the charset name and the two seek parameters are computed when the class is
 * initialized instead. Each array field is one shared instance created during that initialization.
 */
package com.galsavio.android.uvp.player.core.util;

import com.galsavio.android.uvp.player.exception.ApplicationException;
import com.galsavio.android.uvp.player.exception.ConfigurationException;
import com.galsavio.android.uvp.player.exception.MonitoringException;
import com.galsavio.android.uvp.player.exception.NetworkConnectivityException;
import com.galsavio.android.uvp.player.exception.OfflineException;
import com.galsavio.android.uvp.player.exception.PlaybackAssetAccessException;
import com.galsavio.android.uvp.player.exception.PlaybackDRMException;
import com.galsavio.android.uvp.player.exception.PlaybackDecoderException;
import com.galsavio.android.uvp.player.exception.PlaybackException;
import com.galsavio.android.uvp.player.exception.PlaybackManifestException;
import com.galsavio.android.uvp.player.exception.PlaybackTimeoutException;
import com.galsavio.android.uvp.player.exception.RenditionsUnavailableException;
import com.galsavio.android.uvp.player.exception.ResourceProviderException;
import com.galsavio.android.uvp.player.exception.TrackerException;
import com.galsavio.android.uvp.player.exception.UnSupportedException;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;
import com.google.android.exoplayer2.SeekParameters;

import java.nio.charset.StandardCharsets;

/**
 * The constants.
 */
public class Constants {
	
	/**
	 * general constants 
	 */
	public final static String EMPTY_RIDA = "00000000-0000-0000-0000-000000000000";
	public final static String DEFAULT_LANGUAGE_CODE = "";
	/**
	 * Computed during class initialization rather than inlined, because the value comes from a
	 * method call on UVPAPI.class. The first read of this field therefore runs Util.getPackageName
	 * along with the other non-constant initializers of this class.
	 */
	public static final String UVP_BASE_PACKAGE = Util.getPackageName(UVPAPI.class, 1);
	public static final boolean OKHTTP_RETRY_ON_CONNECTION_FAILURE = false;
	/**
	 * The value -1 is also used by NO_ERROR_CODE and NO_CODE_POINT, so once any of them is stored
	 * in a plain int, -1 alone cannot tell which meaning was intended.
	 */
	public static final int UNKNOWN = -1;
	/**
	 * The three state labels hold the verb stems CREATE, READ and RELEASE, not the past-tense
	 * spellings in the field names, so comparisons have to use these fields rather than literals
	 * guessed from the names.
	 */
	public static final String CREATED = "CREATE";
	public static final String READING = "READ";
	public static final String RELEASED = "RELEASE";
	
	/**
	 * resource/asset streaming constants
	 */
	public static final int BUFFER_EVAL_INTERVAL = 500;
	
	/**
	 * token constants
	 */
	public static final String PROXY_PARAM = "{0}";
	/**
	 * In query-string form "=" joins a key to its value and "&" separates pairs, as in a=1&b=2;
	 * the ";" marker is a different character from both.
	 */
	public final static String URL_PARAM_EQUAL = "=";
	public final static String URL_PARAM_FREEWHEEL_MARKER = ";";
	public final static String URL_PARAM_DELIMITER = "&";
	public final static String VALUE_SEPARATOR = ",";
	/**
	 * The four prefixes are the lowercase first letters of false, true, no and yes, so they equal
	 * the first character of "true" but not of "True" unless the text is lowercased first.
	 */
	public final static String FALSE_VALUE_PREFIX = "f";
	public final static String TRUE_VALUE_PREFIX = "t";
	public final static String NO_VALUE_PREFIX = "n";
	public final static String YES_VALUE_PREFIX = "y";
	
	/**
	 * parsing constants
	 */
	public final static String EXO_LIB_CHECK_METHOD_NAME = "setReleaseTimeout";
	public final static int NO_ERROR_CODE = -1;
	public final static int GENERAL_ERROR_CODE = 6999;
	/**
	 * Includes the leading dot, so stripping it from "Foo.class" leaves "Foo" with no trailing
	 * dot.
	 */
	public final static String JAVA_CLASS_FILE_EXTENSION = ".class";

	/**
	 * charset/encoding/format constants
	 */
	public final static String CHARSET_ENCODING = StandardCharsets.UTF_8.displayName();
	/**
	 * "MD5" is the standard algorithm name that java.security.MessageDigest.getInstance accepts.
	 */
	public final static String MD5_TAG = "MD5";
	/**
	 * Formats a number as uppercase hexadecimal, zero-padded to 32 digits, the length of a 128-bit
	 * MD5 digest; for example, a value of 0xAB prints as 30 zeros followed by AB.
	 */
	public final static String MD5_STRING_FORMAT = "%032X";
	/**
	 * Hours, minutes and seconds are separated by ":" and milliseconds follow ".", the same shape
	 * as ADBREAK_START_TIME_VALUE, 00:00:00.000.
	 */
	public static final String TIME_FORMAT_DELIMITER = ":";
	public static final String TIME_FORMAT_MSEC_DELIMITER = ".";
	/**
	 * Uses the hh:mm:ss shape with every digit set to 9, so as text of the same length it sorts
	 * after any real time such as 23:59:59.
	 */
	public static final String MAX_TIMESTAMP = "99:99:99";
	
	/**
	 * miscellaneous value constants
	 */
	public final static float MUTE_VALUE = 0f;
	/**
	 * Mute and unmute are the float endpoints 0 and 1, while MAX_VOLUME is the integer 100, so
	 * these values sit on two different scales.
	 */
	public final static float UNMUTE_VALUE = 1f;
	public final static int MAX_VOLUME = 100;
	public final static long MIN_BUFFERING_TIMEOUT = 15;
	public final static int VTT_HEADER_LENGTH = 100;
	/**
	 * UHD_DIMENSIONS is written as width, the separator, then height: splitting "3840x2160" on "x"
	 * gives 3840 and 2160.
	 */
	public final static String DIMENSION_SEPARATOR_TAG = "x";
	public final static String UHD_DIMENSIONS = "3840x2160";
	/**
	 * The prefix keeps its slash, so "image/png" starts with it but a type such as "imagex/foo"
	 * does not.
	 */
	public final static String IMAGE_MIMETYPE_PREFIX = "image/";
	/**
	 * The HDR10 entry is the generic HEVC MIME type, so this string alone does not separate HDR10
	 * from ordinary HEVC video. Dolby Vision has its own distinct type.
	 */
	public final static String MIMETYPE_HDR10 = "video/hevc";	
	public final static String MIMETYPE_DOLBY_VISION = "video/dolby-vision";
	/**
	 * Orders eac3-joc, eac3, then ac3, while PREMIUM_AUDIO_MIMETYPES holds the same three strings
	 * in the reverse order. Both arrays repeat literals instead of referring to the named audio
	 * MIME fields below.
	 */
	public final static String[] AUDIO_CODEC_PRIORITY = { "audio/eac3-joc", "audio/eac3", "audio/ac3" };	
	public static final String[] PREMIUM_AUDIO_MIMETYPES = { "audio/ac3", "audio/eac3", "audio/eac3-joc" };
	public static final long BLACKLIST_DURATION = 30000;
	public static final String KILO_ID = "K";
	public static final String MEGA_ID = "M";
	/**
	 * Unicode code points are never negative, so -1 cannot collide with a real code point.
	 */
	public static final int NO_CODE_POINT = -1;
	/**
	 * A 12-digit decimal number can reach 999,999,999,999, which is beyond Integer.MAX_VALUE
	 * (2,147,483,647) but fits in a long.
	 */
	public static final int RANDOM_NUMBER_LENGTH_FOR_ADS = 12;
	public static final int GOOGLE_LOAD_TIMEOUT = 15000;
	public static final int IMA_RP_AD_LOAD_TIMEOUT = 15000;
	public static final long AD_MARKER_TIMEOUT = 5000;
	
	/**
	 * mimetype/extension constants
	 */
	public final static String MIMETYPE_JSON = "application/json";
	public static final String MIMETYPE_OCTET_STREAM = "application/octet-stream";
	public static final String MIMETYPE_XML = "text/xml";
	public static final String MIMETYPE_HTML = "text/html";
	/**
	 * Each extension keeps its leading dot, so endsWith(".mpd") matches "a.mpd" but not a name
	 * that merely ends in the letters mpd.
	 */
	public static final String HLS_FILE_EXTENSION = ".m3u8";
	public static final String DASH_FILE_EXTENSION = ".mpd";
	public static final String MP4_FILE_EXTENSION = ".mp4";
	public static final String MP3_FILE_EXTENSION = ".mp3";
	public static final String WEBM_FILE_EXTENSION = ".webm";
	public static final String MOV_FILE_EXTENSION = ".mov";
	/**
	 * Both 3GPP spellings are separate entries. Neither is a suffix of the other, so a name ending
	 * in .3gpp matches only GPP_FILE_EXTENSION.
	 */
	public static final String GPP_FILE_EXTENSION = ".3gpp";
	public static final String GPP2_FILE_EXTENSION = ".3gp";
	public static final String F4V_FILE_EXTENSION = ".f4v";
	public static final String M4V_FILE_EXTENSION = ".m4v";
	public static final String MPG_FILE_EXTENSION = ".mpg";
	/**
	 * The audio MIME strings here also appear as literals in AUDIO_CODEC_PRIORITY,
	 * PREMIUM_AUDIO_MIMETYPES and AUDIO_CODEC_NAMES. Those arrays do not reference these fields,
	 * so an edit here has to be repeated there.
	 */
	public final static String AAC_MIMETYPE = "audio/mp4a-latm";
	public final static String DOLBY_DIGITAL_MIMETYPE = "audio/ac3";
	public final static String DOLBY_DIGITAL_PLUS_MIMETYPE = "audio/eac3";
	public final static String DOLBY_ATMOS_MIMETYPE = "audio/eac3-joc";
	public static final String CAPTION_MIME_TYPE_SAMPLE = "application/ttml+xml";
	/**
	 * Holds all eleven extension fields above, in a different order from their declarations. An
	 * extension field added later is not covered until it is also added to this array.
	 */
	public final static String[] SUPPORTED_FILE_EXTENSIONS = { HLS_FILE_EXTENSION, DASH_FILE_EXTENSION, MP4_FILE_EXTENSION, WEBM_FILE_EXTENSION, MP3_FILE_EXTENSION,
																GPP_FILE_EXTENSION, GPP2_FILE_EXTENSION, F4V_FILE_EXTENSION, MOV_FILE_EXTENSION, M4V_FILE_EXTENSION, MPG_FILE_EXTENSION };

	/**
	 * path/separator constants
	 */
	public final static String PATH_SEPARATOR = "/";
	/**
	 * CRLF is the two-character carriage return plus line feed that ends HTTP header lines, and LF
	 * is the newline alone. Splitting CRLF text on LF therefore leaves a trailing \r on each
	 * piece.
	 */
	public static final String CRLF = "\r\n";
	public static final String LF = "\n";
	/**
	 * A cookie pair is written name=value and ended by ";", as in id=42;
	 */
	public static final String HEADER_COOKIE_NAME_VALUE_DELIMITER = "=";
	public static final String HEADER_COOKIE_TERMINATOR = ";";
	/**
	 * "//" begins a protocol-relative URL such as //host/path, which takes its scheme from the
	 * context the URL appears in.
	 */
	public static final String PROTOCOL_REL_PREFIX = "//";
	/**
	 * The "asset" scheme prefix includes both slashes.
	 */
	public static final String ASSET_FILE_PREFIX =  "asset://";
	
	/**
	 * UVP exception constants
	 */
	public static final Class[] UVP_EXCEPTIONS = { ApplicationException.class, ConfigurationException.class, MonitoringException.class, NetworkConnectivityException.class, 
													OfflineException.class, PlaybackAssetAccessException.class, PlaybackDecoderException.class, 
													PlaybackDRMException.class, PlaybackException.class, PlaybackManifestException.class,
													PlaybackTimeoutException.class, ResourceProviderException.class, TrackerException.class, UnSupportedException.class,
													RenditionsUnavailableException.class };
	
	/**
	 * xml/vast/tracking constants
	 */
	public final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * XML element and attribute names are case-sensitive, so each VAST tag must match the
	 * document's spelling exactly, for example InLine with a capital L.
	 */
	public final static String VAST_AD_NODE_TAG = "Ad";
	/**
	 * The same "id" attribute name serves the Ad, Creative and MediaFile elements, and "type"
	 * likewise serves Extension, Companion and MediaFile.
	 */
	public final static String VAST_AD_ID_ATTRIBUTE_TAG = "id";
	public final static String VAST_WRAPPER_NODE_TAG = "Wrapper";
	/**
	 * In VAST, a Wrapper's VASTAdTagURI carries the URL of another VAST response rather than ad
	 * media.
	 */
	public final static String VAST_WRAPPER_URL_NODE_TAG = "VASTAdTagURI";
	public final static String VAST_INLINE_NODE_TAG = "InLine";
	public final static String VAST_SYSTEM_NODE_TAG = "AdSystem";
	public final static String VAST_TITLE_NODE_TAG = "AdTitle";
	public final static String VAST_DESCRIPTION_NODE_TAG = "Description";
	public final static String VAST_IMPRESSION_NODE_TAG = "Impression";
	public final static String VAST_CREATIVES_NODE_TAG = "Creatives";
	public final static String VAST_CREATIVE_NODE_TAG = "Creative";
	public final static String VAST_CREATIVE_ID_ATTRIBUTE_TAG = "id";
	public final static String VAST_LINEAR_NODE_TAG = "Linear";
	public final static String VAST_CLICKTHROUGH_NODE_TAG = "ClickThrough";
	public final static String VAST_VIDEOCLICK_NODE_TAG = "VideoClicks";
	public final static String VAST_CLICKTRACK_NODE_TAG = "ClickTracking";
	public final static String VAST_EXTENSIONS_NODE_TAG = "Extensions";
	public final static String VAST_EXTENSION_NODE_TAG = "Extension";
	public final static String VAST_EXTENSION_TYPE_ATTRIBUTE_TAG = "type";
	public final static String VAST_EXTENSION_TYPE_ATTRIBUTE_VALUE_TAG = "activeview";
	/**
	 * In VAST, skipoffset is an attribute of Linear whose value is a time in HH:MM:SS form or a
	 * percentage.
	 */
	public final static String VAST_SKIP_OFFSET_TAG = "skipoffset";
	public final static String VAST_EXENSION_CUSTOM_TRACKING_NODE_TAG = "CustomTracking";
	/**
	 * "Tracking" and "event" are the same strings used by TrackingEvents, so only the parent
	 * element tells custom tracking apart from regular tracking.
	 */
	public final static String VAST_EXENSION_CUSTOM_TRACKING_TRACKING_NODE_TAG = "Tracking";
	public final static String VAST_EXENSION_CUSTOM_TRACKING_TRACKING_EVENT_ATTRIBUTE_TAG = "event";
	public final static String VAST_DURATION_NODE_TAG = "Duration";
	public final static String VAST_TRACKINGEVENTS_NODE_TAG = "TrackingEvents";
	public final static String VAST_TRACKINGEVENT_NODE_TAG = "Tracking";
	public final static String VAST_TRACKINGEVENT_TYPE_ATTRIBUTE_TAG = "event";
	public final static String VAST_COMPANION_NODE_TAG = "Companion";
	public final static String VAST_COMPANION_WIDTH_ATTRIBUTE_TAG = "width";
	public final static String VAST_COMPANION_HEIGHT_ATTRIBUTE_TAG = "height";
	public final static String VAST_COMPANION_TYPE_ATTRIBUTE_TAG = "type";
	public final static String VAST_COMPANION_IFRAME_RESOURCE_NODE_TAG = "IFrameResource";
	public final static String VAST_COMPANION_STATIC_RESOURCE_NODE_TAG = "StaticResource";
	public final static String VAST_COMPANION_CLICKTHROUGH_NODE_TAG = "CompanionClickThrough";
	public final static String VAST_COMPANION_API_FRAMEWORK_ATTRIBUTE_TAG = "apiFramework";
	public final static String VAST_COMPANIONS_NODE_TAG = "CompanionAds";
	public final static String VAST_MEDIAFILES_NODE_TAG = "MediaFiles";
	public final static String VAST_MEDIAFILE_NODE_TAG = "MediaFile";
	public final static String VAST_MEDIAFILE_ID_ATTRIBUTE_TAG = "id";
	public final static String VAST_MEDIAFILE_TYPE_ATTRIBUTE_TAG = "type";
	public final static String VAST_MEDIAFILE_BITRATE_ATTRIBUTE_TAG = "bitrate";
	/**
	 * The VAST event names do not always match the field names: the second quartile is "midpoint"
	 * and the end is "complete".
	 */
	public final static String VAST_TRACKING_CREATIVEVIEW_TAG = "creativeView";
	public final static String VAST_TRACKING_START_TAG = "start";
	public final static String VAST_TRACKING_FIRSTQUARTILE_TAG = "firstQuartile";
	public final static String VAST_TRACKING_SECONDQUARTILE_TAG = "midpoint";
	public final static String VAST_TRACKING_THIRDQUARTILE_TAG = "thirdQuartile";
	public final static String VAST_TRACKING_MUTE_TAG = "mute";
	public final static String VAST_TRACKING_UNMUTE_TAG = "unmute";
	public final static String VAST_TRACKING_PAUSE_TAG = "pause";
	public final static String VAST_TRACKING_RESUME_TAG = "resume";
	public final static String VAST_TRACKING_END_TAG = "complete";
	public final static String VAST_TRACKING_SKIP_TAG = "skip";
		
	/**
	 * vtt constants
	 */
	public final static String VTT_TIME_SEPARATOR = "-->";
	/**
	 * "#xywh=" is the media-fragment form for a spatial region, followed by x, y, width and height
	 * separated by commas, as in sprite.jpg#xywh=0,0,160,90.
	 */
	public final static String VTT_URL_PARAMETERS_TAG = "#xywh=";
	public final static String VTT_URL_PARAMETERS_SEPARATOR = ",";
	/**
	 * A WebVTT file begins with the text WEBVTT.
	 */
	public final static String VTT_IDENTIFIER = "WEBVTT";

	/**
	 * header constants
	 */
	public static final String HTTP_COOKIE_TAG = "COOKIE";
	public static final String HTTP_RESPONSE_CODE_TAG = "CODE";
	public static final String HTTP_EXCEPTION_TAG = "EXCEPTION";
	public static final String CDN_HEADER_TAG = "X-CDN";
	public static final String HTTP_CONTENT_TAG = "CONTENT";
	public static final String HTTP_HEADER_PREFIX_TAG = "HEADER.";
	/**
	 * HTTP header names are case-insensitive, so the lowercase set-cookie and the capitalized
	 * Cookie and Location name their headers regardless of case.
	 */
	public static final String SET_COOKIE_HEADER = "set-cookie";
	public static final String LOCATION_HEADER_NAME = "Location";
	public static final String COOKIE_HEADER_NAME = "Cookie";
	public final static String CONTENT_TYPE_HEADER_NAME = "Content-Type";
	public final static String ACCEPT_LANGUAGE_HEADER_NAME = "Accept-Language";
	/**
	 * Prefers US English at the default weight 1, then any English at weight 0.8.
	 */
	public final static String ACCEPT_LANGUAGE_HEADER_VALUE = "en-US,en;q=0.8";
	public final static String USER_AGENT_HEADER_NAME = "User-Agent";
	public final static String USER_AGENT_PLAYER = "AVIA_Player";
	public final static String CONNECTION_HEADER_NAME = "Connection";
	/**
	 * The header "Connection: Close" asks the server to close the connection after the response.
	 */
	public final static String CONNECTION_HEADER_VALUE = "Close";
	/**
	 * SOAPAction header name and the action URI sent with a SOAP license acquisition request; the
	 * value is sent exactly as written.
	 */
	public final static String SOAP_ACTION_HEADER_NAME = "SOAPAction";
	public final static String SOAP_ACTION_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense";
	public static final String NETWORK_STAT_URL_TAG = "URL";
	public static final String NETWORK_STAT_TIME_TAG = "TIME";
	public static final String NETWORK_STAT_CACHE_TAG = "CACHE";
	
	/**
	 * mpd parser constants
	 */
	public static final String DASH_REPRESENTATION_PARSER_TAG = "Representation";
	/**
	 * In an MPD, the elements nest as Period, then AdaptationSet, then Representation, and
	 * SegmentTemplate may appear at any of those levels. The names are case-sensitive.
	 */
	public static final String DASH_ESSENTIAL_PROPERTY_PARSER_TAG = "EssentialProperty";
	public static final String DASH_ADAPTATION_SET_PARSER_TAG = "AdaptationSet";
	public static final String DASH_SEGMENT_TEMPLATE_PARSER_TAG = "SegmentTemplate";
	public static final String DASH_PERIOD_PARSER_TAG = "Period";
	public static final String DASH_VALUE_ATTRIBUTE_PARSER_TAG = "value";
	public static final String DASH_WIDTH_ATTRIBUTE_PARSER_TAG = "width";
	public static final String DASH_HEIGHT_ATTRIBUTE_PARSER_TAG = "height";
	public static final String DASH_ID_ATTRIBUTE_PARSER_TAG = "id";
	public static final String DASH_DURATION_ATTRIBUTE_PARSER_TAG = "duration";
	/**
	 * startNumber gives the number of the first segment for $Number$ templates; when it is absent,
	 * the DASH default is 1.
	 */
	public static final String DASH_STARTNUMBER_ATTRIBUTE_PARSER_TAG = "startNumber";
	/**
	 * The dashes on both sides make this marker match only when "AD" is set off inside an id, not
	 * inside a word such as LOAD.
	 */
	public static final String DASH_AD_PERIOD_ID_TAG = "-AD-";
	
	/**
	 * playback buffer constants
	 */
	public static final int PLAYBACK_BUFFER_MS = 1000;
	public static final int PLAYBACK_BUFFER_AFTER_REBUFFER_MS = 1000;
	
	/**
	 * android os constants
	 */
	public static final boolean PLAYER_RELEASE_ON_BACKGROUND = false;
	public static final boolean FIX_CAPTION_ALIGNMENT = true;
	public static final String OS_TYPE = "Android";
	public static final long PLAYER_RELEASE_TIMEOUT = 1000;
	public static final boolean PLAYER_START_IN_FRONT_OF_QUEUE = false;
	public static final String STATE_STORAGE_AUDIO = "::AUDIO";
	public static final String STATE_STORAGE_CAPTIONS = "::CC";
	
	/**
	 * sdk constants
	 */
	public static final int MIN_SDK_DECODER_CHECK = 21;
	/**
	 * These are Android API levels: 16 is Android 4.1, 17 is 4.2, 19 is 4.4, 21 is 5.0 and 24 is
	 * 7.0.
	 */
	public static final int MIN_SDK_HDR_CHECK = 24;
	public static final int MIN_SDK_DRM = 19;
	public static final int MIN_SDK_EXO = 16;
	public static final int MIN_SDK_VR360 = 17;

	/**
	 * token constants
	 */
	public final static String TEALIUM_REGEX = "try\\{try\\{(.*?)\\}catch";
	/**
	 * Each entry is a MIME type, a colon, then a label. MIME types contain no colon, so splitting
	 * "audio/eac3:Dolby+" on ":" gives "audio/eac3" and "Dolby+".
	 */
	public final static String[] AUDIO_CODEC_NAMES = { "audio/eac3-joc:Atmos", "audio/ac3:Dolby", "audio/eac3:Dolby+", "audio/mp4a-latm:Stereo" };
	public static final String[] INNOVID_AD_TAG_TOKENS = { "html", "php" };
	
	/**
	 * adbreak constants
	 */
	public final static String ADBREAK_START_TIME_VALUE = "00:00:00.000";

	/**
	 * framework lib check constants
	 */
	public final static String TRACKING_LIB_CHECK_CLASS_NAME = "com.galsavio.android.uvp.tracking.TrackingInitializer";
	/**
	 * This is the package part of the tracking class name above, so renaming that package means
	 * changing both strings.
	 */
	public final static String TRACKING_LIB_CHECK_PACKAGE_NAME = "com.galsavio.android.uvp.tracking";
	/**
	 * Binary class names in dotted form with no .class suffix, the form that Class.forName takes.
	 */
	public final static String FREEWHEEL_AD_LIB_CHECK_CLASS_NAME = "tv.freewheel.ad.AdManager";
	public final static String GOOGLE_AD_LIB_CHECK_CLASS_NAME = "com.google.ads.interactivemedia.v3.api.AdEvent";
	public static final String IVS_LIB_CHECK_CLASS_NAME = "com.amazonaws.ivs.player.MediaPlayer";
	
	/**
	 * devicetype/manufacturer constants
	 */
	public static final String CHIPSET_KEY = "chipSet";
	public static final String MODEL_KEY = "model";
	public static final String MANUFACTURER_KEY = "manufacturer";
	public static final String NETWORK_KEY = "network";
	public static final String OS_KEY = "os";

	/**
	 * ad id constants
	 */
	public final static String CLICK_TRACK_ID = "CLK_TRK";
	public final static String COMPANION_APIFRAMEWORK_ID = "COMP_API";
	public final static String COMPANION_TYPE_ID = "COMP_TYP";
	public final static String COMPANION_CLICK_ID = "COMP_CLK";
	/**
	 * COMPANION_ID "COMP" is a prefix of the three COMP_ ids, just as CLK starts CLK_TRK and AD
	 * starts ADCONTAINER. A startsWith test on the shorter id also matches the longer ones.
	 */
	public final static String COMPANION_ID = "COMP";
	public final static String CLICK_ID = "CLK";
	public final static String IMPRESSION_ID = "IMP";
	public final static String DESC_ID = "DESC";
	public final static String AD_ID = "ID";
	public final static String TITLE_ID = "TTL";
	public final static String DURATION_ID = "DUR";
	public final static String TRACK_ID = "TRK";
	/**
	 * PARTNER_TAGS reuses this field as its last, unescaped entry.
	 */
	public final static String PARTNER_TAG = "PARTNER";
	public final static String CREATIVE_ID = "CID";
	public final static String SYSTEM_ID = "SYS";
	public final static String AD_MEDIA_URL_ID = "AD";
	public final static String AD_CONTAINER_PREFIX = "ADCONTAINER";
	public final static String EXTENSION_TRACKING_ID = "EXTTRK";
	public final static String SKIP_OFFSET_ID = "SKIP_OFS";
	public final static String OMID_OBSTRUCTION_PURPOSE = "OMID";

	/**
	 * event listener tag constants
	 */
	public final static String MEDIA_LISTENER_TAG = "MEDIA";
	public final static String VIDEO_LISTENER_TAG = "VIDEO";
	public final static String AUDIO_LISTENER_TAG = "AUDIO";
	
	/**
	 * timing constants
	 */
	public static final long RETRY_DELAY_DURATION = 500;
	public static final int ID3_DEBUG_LENGTH = 10;
	public static final int DRM_RETRY_COUNT = 1;
	public static final long DRM_RETRY_DELAY_DURATION = 500;
	public static final long CPU_USAGE_CHECK_INTERVAL = 10000;
	public static final int SEEK_INTERVAL = 10000;
	public static final int MIN_AD_DURATION = 2000;
	public static final long MAX_SEEK_DURATION_FOR_THUMBNAIL =  10000;
	public static final long SEEK_THUMBNAIL_LOAD_TIMEOUT_FACTOR =  5;
	public static final long SEEK_THUMBNAIL_TIMEOUT =  30000;
	/**
	 * This is decimal 4,000,000, a little under 4 MiB (4,194,304).
	 */
	public static final long MAX_THUMBNAIL_FILE_SIZE = 4000000;
	public static final long SEEK_THUMBNAIL_LOAD_TIMEOUT = 10000;
	/**
	 * 10 and 1 equal java.lang.Thread.MAX_PRIORITY and MIN_PRIORITY, the range Thread.setPriority
	 * accepts. They are not android.os.Process niceness values, which run from -20 to 19.
	 */
	public static final int THREAD_PRIORITY_HIGH = 10;
	public static final int THREAD_PRIORITY_LOW = 1;
	public static final int CUSTOM_THREAD_FREQUENCY = 500;
	public static final long DAI_LOOK_AHEAD = 1000;
	public static final int SKIP_AD_POSITION = 5000;
	/**
	 * The token includes the .m3u8 extension, so it matches the playlist file name and not just
	 * the word master.
	 */
	public static final String[] CACHEABLE_REQUEST_TOKENS = { "master.m3u8" };
	public static final float HLS_TARGET_DURATION_VARIATION = 1.5f;
	public static final boolean ENABLE_LIVE_HLS_TARGETDURATION_ADJUSTMENT = false;

	/**
	 * licensing constants
	 */
	public static final String WIDEVINE_SECURITY_LEVEL = "securityLevel";
	/**
	 * Property names are case-sensitive; securityLevel and hdcpLevel must keep this exact camel
	 * case.
	 */
	public static final String WIDEVINE_HDCP_LEVEL = "hdcpLevel";
	
	/**
	 * socket constants
	 */
	public final static int HTTP_TIMEOUT = 60000;
	public static final int MAX_REDIRECTS = 3;
	public static final int MAX_AD_REDIRECTS = 3;
	public static final int MAX_RETRY_COUNT = 1;
	public static final long RESUME_OFFSET = 2;
	public static final long RESUME_AT_BEGIN_OFFSET = 1;
	public static final long LIVE_EDGE_SEGMENTS = 4;
	public static final long LIVE_EDGE_OFFSET = 40000;
	/**
	 * 1024 * 1024 is computed in int arithmetic as 1,048,576 and then widened to long. A larger
	 * product here would need a long operand, because an int product overflows before it is
	 * widened.
	 */
	public static final long MAX_REQUEST_CACHE_SIZE = 1024 * 1024;
	public static final long LIVE_MAX_SEGMENT_SIZE = 10000;
	public static final int MIN_SEGMENT_SIZE = 2000;
	public static final int MEMORY_RELOAD_CHECK_INTERVAL = 60000;
	/**
	 * As a fraction, 0.9f keeps 90 percent of a value; for example, 5,000,000 becomes 4,500,000.
	 */
	public static final float BANDWIDTH_FRACTION = 0.9f;
	public static final boolean ALLOW_CONNECTION_POOL = false;
	public static final int MAX_IDLE_CONNECTIONS = 20;
	public static final int MIN_IDLE_CONNECTIONS = 10;
	public static final int MAX_THUMBNAIL_FILE_COUNT = 1000;
	/**
	 * Holds twelve 4xx and 5xx codes in unsorted order, so a lookup must scan the whole array;
	 * Arrays.binarySearch needs sorted input. Neither 404 nor 410 is here; both belong to the next
	 * array.
	 */
	public static final int[] NO_RELOAD_RESPONSE_CODES = { 401, 405, 406, 407, 403, 411, 412, 413, 414, 400, 402, 503 };
	public static final int[] CONTINUE_PLAYBACK_RESPONSE_CODES = { 404, 410 };
	
	/**
	 * loading/buffering constants
	 */
	public static final int MIN_PREVIEW_BUFFER_SIZE = 10000;
	/**
	 * Each MIN size is below its matching MAX: preview sizes are 10000 to 20000, non-live 20000 to
	 * 60000, and live 5000 to 30000.
	 */
	public static final int MAX_PREVIEW_BUFFER_SIZE = 20000;
	public static final int MAX_NON_LIVE_BUFFER_SIZE = 60000;
	public static final int MIN_NON_LIVE_BUFFER_SIZE = 20000;
	public static final int MAX_LIVE_BUFFER_SIZE = 30000;
	public static final int MIN_LIVE_BUFFER_SIZE = 5000;
	public static final int MAX_SPEED_FACTOR = 2;
	public static final int RESET_PLAYER_TIMEOUT_FACTOR = 10;
	public static final int BACK_BUFFER_DURATION = 20000;
	public static final boolean LOAD_WHILE_PAUSED_AND_LOW_BUFFER = true;
	public static final boolean USE_EXO_DEFAULT_ABR_FOR_LIVE = true;
	public static final long ABR_RESET_INTERVAL = 10000;
	/**
	 * Expressed out of 100, so for a 60000 buffer, 75 percent is 45000.
	 */
	public static final int BUFFER_FILL_PERCENTAGE = 75;
	/**
	 * The braces are escaped because { starts a quantifier in java.util.regex, so a literal {TYPE}
	 * has to be written as \\{TYPE\\}.
	 */
	public static final String TYPE_TAGS[] = { "\\{TYPE\\}" };
	public static final String RDID_TAGS[] = { "\\{RDID\\}" };
	public static final String ISLAT_TAGS[] = { "\\{ISLAT\\}" };
	/**
	 * Square brackets are escaped because [ starts a character class, and %5B and %5D are the
	 * percent-encoded [ and ]. The bare word also occurs inside both bracketed forms, so if the
	 * patterns are applied one after another, keeping the bracketed entries first stops a bare
	 * match from leaving stray brackets around the value.
	 */
	public static final String PARTNER_TAGS[] = { "\\[PARTNER\\]", "\\%5BPARTNER\\%5D", PARTNER_TAG };
	/**
	 * Follows the same pattern as PARTNER_TAGS, with one more placeholder written in brace form.
	 */
	public static final String MPX_REF_ID_TAGS[] = { "\\[MPXREFID\\]", "\\%5BMPXREFID\\%5D", "MPXREFID", "\\{mediaReferenceId\\}" };
	public static final String NULLIFY_ID_TAGS[] = { "\\{ptype\\}", "\\{VGUID\\}", "\\{SESSION\\}", "\\{SUB_SESSION\\}" };
	/**
	 * The eight entries are two words times two letter cases times two forms, with either raw
	 * brackets or the percent-encoded %5B and %5D.
	 */
	public static final String TIMESTAMP_TAGS[] = { "\\[timestamp\\]", "\\[TIMESTAMP\\]", "\\[random\\]", "\\[RANDOM\\]", "\\%5Btimestamp\\%5D", "\\%5BTIMESTAMP\\%5D", "\\%5Brandom\\%5D", "\\%5BRANDOM\\%5D" };
	/**
	 * Every entry begins with "AVIA."; some end with "_" or ".", and the rest are complete names.
	 */
	public static final String[] OBJECTSTORE_RETAIN_TAGS = { "AVIA.externalObjects_", "AVIA.AppSettings.", "AVIA.startBitrate_", "AVIA.minBitrate_", "AVIA.maxBitrate_", "AVIA.videoPlayer.ProcessEnd_", 
			"AVIA.supportsAds", "AVIA.currentBitrate_", "AVIA.resourceDoneTime_", "AVIA.backgroundForegroundRewind", "AVIA.systemVolumeMute", "AVIA.systemVolume", "AVIA.id3PrivOwners_", "AVIA.userAgent",
			"AVIA.masterManifestToken", "AVIA.maxResolution_", "AVIA.trackingId", "AVIA.hasCaptions_", "AVIA.useCaptionsInternally_", "AVIA.minLiveVideoBuffer_", "AVIA.minVideoBuffer_", "AVIA.maxVideoBuffer_", 
			"AVIA.AppSettings.", "AVIA.seekOperationCount_", "AVIA.defaultLanguageCode", "AVIA.httpVersion_", "AVIA.maxClientSideAdBitrate_", "AVIA.maxFrameRate_", "AVIA.trackingClassMap_",
			"AVIA.hdrFilter", "AVIA.adaptiveVR360", "AVIA.temporaryFilePath", "AVIA.segmentSize_", "AVIA.softwareCodecPrefix", 
			"AVIA.maxPreviewBitrate", "AVIA.ccLanguage_", "AVIA.enableEmbeddedCaptionsForNonLive_", "AVIA.adHoliday_", "AVIA.useLargeSeekThumbnail", "AVIA.customAdParams_",
			"AVIA.hdmiSwitch", "AVIA.limitPremiumAudio", "AVIA.supportslowLatencyPlayer", "AVIA.seekSync", "AVIA.casting_", "AVIA.releasePlayerOnBackground", "AVIA.drmKeyLoadCount_" };
	
	/**
	 * videotrack constants
	 */
	public static final int MAX_FRAME_RATE = 30;
	public static final int AUDIO_TYPE = 3;

	/**
	 * ad play constants
	 */
	public static final int AUTO_SEEK_SYNC_OFFSET =  2000;
	public static final int AUTO_SEEK_SYNC_TIMEOUT =  2000;
	public static final int POST_SEEK_BANDWIDTH_FACTOR = 4;
	public static final long DEFAULT_BITRATE =  900000;
	/**
	 * These are the ExoPlayer seek modes. PREVIOUS_SYNC lands on the nearest sync point at or
	 * before the requested position, and NEXT_SYNC on the nearest one at or after it. With a
	 * keyframe every 2 s, a seek to 5.0 s lands at 4.0 s or 6.0 s respectively. Both are read from
	 * ExoPlayer when this class is initialized.
	 */
	public static final SeekParameters SEEK_SYNC = SeekParameters.PREVIOUS_SYNC;
	public static final SeekParameters SEEK_SYNC_WATCHED_AD_POD = SeekParameters.NEXT_SYNC;

	/**
	 * miscellaneous player constants
	 */
	public static final int SEEK_THUMBNAIL_ADJUSTMENT =  3000;
	public static final int ABR_SLIDING_WINDOW_MAX_WEIGHT =  2000;
	public static final int FORCED_GC_INTERVAL =  10000;
	/**
	 * Each delay is ten times the one before it: 10, 100, then 1000.
	 */
	public static final int DELAY_SHORT = 10;
	public static final int DELAY_MEDIUM = 100;
	public static final int DELAY_LONG = 1000;
	public static final boolean FORCE_ATMOS_FOR_TESTING = false;
	public static final boolean DEFAULT_ENABLE_EMBEDDED_CAPTIONS_FOR_NON_LIVE = false;
	/**
	 * The prefix ends with the same "_" used as the field separator, so splitting "AVIA_ST_a_b" on
	 * "_" yields AVIA, ST, a and b.
	 */
	public static final String PRELOAD_THUMBNAIL_FILE_PREFIX = "AVIA_ST_";
	public static final String PRELOAD_THUMBNAIL_FILE_FIELD_SEPARATOR = "_";
	/**
	 * 3,000,000, which is more than three times DEFAULT_BITRATE's 900,000.
	 */
	public static final long MAX_NON_STITCHED_AD_BITRATE = 3000000;

	public final static long CDN_CHECK_INTERVAL =  5000;
	/**
	 * $1 and $2 are placeholders inside the text: the first sits where top's -o field list goes
	 * and the second where the process id for -p goes. The option -n 1 requests a single refresh.
	 */
	public final static String PROC_STAT_COMMAND_1 =  "top -o $1 -p $2 -n 1";
	/**
	 * -m 10 limits the listing to 10 processes, and -n 1 requests a single refresh.
	 */
	public final static String PROC_STAT_COMMAND_2 =  "top -m 10 -n 1";
	/**
	 * Three alternatives for the -o field list, differing only in how the CPU column is spelled.
	 */
	public final static String[] PROC_STAT_COMMAND_1_FIELD_OPTIONS =  new String[] { "PID,CPU", "PID,%CPU", "PID,CPU%" };

	/**
	 * product/vendor constants
	 */
	public static final String AMAZON = "Amazon";
	public static final String ANDROID_IDFA_TYPE = "google_advertising_id";
	public static final String AMAZON_IDFA_TYPE = "amazon_advertising_id";
	public static final String FW_PREFIX_TAG = "imafw_";
	public static final String FW_ID_FOR_VENDORS_TAG = "_fw_did";
	public static final String FW_OPT_OUT_TRACKING_TAG = "_fw_is_lat";
	public static final String FW_AD_VERSION_TAG = "ima_sdkv";
	public static final String FW_PLAYER_VERSION_TAG = "playername_version";
	/**
	 * %3A is the percent-encoded form of ":", so these two hold the same character in raw and
	 * URL-encoded form.
	 */
	public static final String FW_DAI_ADVERTISER_ID_ENCODE = ":";
	public static final String FW_IMA_ADVERTISER_ID_ENCODE = "%3A";
	public static final String GOOGLE_ID_FOR_VENDORS_TAG = "rdid";
	public static final String GOOGLE_OPT_OUT_TRACKING_TAG = "is_lat";
	public static final String AMAZON_LIMIT_AD_TRACKING_TAG = "limit_ad_tracking";
	public static final String AMAZON_ADVERTISER_ID_TAG = "advertising_id";
	public static final String GOOGLE_AD_VERSION = "3.28.2";
	
	/**
	 * child protection tag constants
	 */
	public static final String[] CHILD_PROTECTED_TAGS = { "tfcd=1", "tfcd%3D1", "tfcd%3d1" };
	
	/**
	 * other constants
	 */
	public static final String CUSTOM_PARAMS = "cust_params";
	public static final String PPID_TAG = "ppid";
	/**
	 * Refers to the thumbnail prefix field rather than repeating its text, so changing that prefix
	 * also changes this list.
	 */
	public static final String[] TEMP_FILE_PREFIXES = { PRELOAD_THUMBNAIL_FILE_PREFIX };
	public static final boolean SECURE_RENDERING = false;
	
	/**
	 * configuration constants
	 */
	public final static String CONFIGURATION_TAG = "configuration";
	/**
	 * RESULT_TAG is uppercase while the other configuration tags are lowercase. Keys are matched
	 * as exact strings, so the case matters.
	 */
	public final static String RESULT_TAG = "RESULT";
	public final static String CONDITION_TAG = "condition";
	public final static String DESCRIPTION_TAG = "description";
	public final static String MAX_FRAME_RATE_KEY = "maxFrameRate";
	public final static String MAX_RESOLUTION_KEY = "maxResolution";
	public final static String MAX_BUFFER_KEY = "maxBuffer";
	public final static String MIN_BUFFER_KEY = "minBuffer";
	/**
	 * Note the capital R in maxBitRate compared with the lowercase r in maxClientSideAdBitrate;
	 * each key must be spelled exactly as written.
	 */
	public final static String MAX_BITRATE_KEY = "maxBitRate";
	public final static String HTTP_VERSIONS_KEY = "httpVersions";
	public final static String USE_SOFTWARE_DECODER_KEY = "enableSoftwareDecoder";
	public final static String LIMIT_PREMIUM_AUDIO_KEY = "limitPremiumAudio";
	public final static String USE_HDMI_SWITCH_KEY = "enableHdmiSwitch";
	public final static String USE_SMALL_SEEK_THUMBNAIL_KEY = "enableSmallSeekThumbnail";
	public final static String HDR_FILTER_KEY = "enableHdrFilter";
	public final static String RELEASE_PLAYER_ON_BACKGROUND_KEY = "releasePlayerOnBackground";
	public final static String SEEK_SYNC_KEY = "seekSync";
	public final static String MAX_CLIENT_SIDE_AD_BITRATE_KEY = "maxClientSideAdBitrate";
	/**
	 * The key text names a snap-back threshold for AD_QUIRK_KEY and a snap-forward threshold for
	 * CONTENT_QUIRK_KEY.
	 */
	public final static String AD_QUIRK_KEY = "dashAdSnapBackThreshold";
	public final static String CONTENT_QUIRK_KEY = "dashAdSnapForwardThreshold";
	/**
	 * HLS snaps back by 0 and DASH by 2000, and every snap-forward value is 1000.
	 */
	public final static int AD_SNAPBACK_HLS = 0;
	public final static int AD_SNAPBACK_DASH = 2000;
	public final static int AD_SNAPFORWARD1_HLS = 1000;
	public final static int AD_SNAPFORWARD2_HLS = 1000;
	public final static int AD_SNAPFORWARD1_DASH = 1000;
	public final static int AD_SNAPFORWARD2_DASH = 1000;
	public static final int END_CHECK_ERROR = 1000;
	
	/**
	 * Of the quirk values, only the DASH snap-back differs from its counterpart above, at 4000
	 * instead of 2000. The HLS values are unchanged at 0 and 1000.
	 */
	public final static int AD_SNAPBACK_QUIRK_HLS = 0;
	public final static int AD_SNAPFORWARD_QUIRK_HLS = 1000;
	public final static int AD_SNAPBACK_QUIRK_DASH = 4000;
	public final static int AD_SNAPFORWARD_QUIRK_DASH = 1000;
	/**
	 * The key text is in the disabling sense, starting with "disable", unlike the enable-prefixed
	 * keys above.
	 */
	public static final String ADAPTIVE_VR360_KEY = "disableAdaptiveVR360";
	
	/**
	 * chunk parser constants
	 */
	public static final int BUFFER_READ_BLOCK_SIZE = 65536;
	/**
	 * 32 * 1024 is 32,768, half of BUFFER_READ_BLOCK_SIZE's 65,536.
	 */
	public static final int ALLOCATOR_BLOCK_SIZE = 32 * 1024;
	
	/**
	 * premium audio constants
	 */
	public static final String DISABLE_PREMIUM_AUDIO_FOR_ADS_KEY = "disablePremiumAudioForAds";
	/**
	 * "disablePremiumAudio" is a prefix of "disablePremiumAudioForAds", so a prefix or contains
	 * test on the shorter key matches both.
	 */
	public static final String DISABLE_PREMIUM_AUDIO_KEY = "disablePremiumAudio";

	/**
	 * content encoding constants
	 */
	public static final String CONTENT_ENCODING_GZIP_HEADER_VALUE = "gzip";
	/**
	 * "gzip" is the standard content-coding token. The header name is lowercase, but HTTP header
	 * names compare without regard to case.
	 */
	public static final String CONTENT_ENCODING_HEADER = "content-encoding";
	
	/**
	 * decoder constants
	 */
	public final static String SOFTWARE_DECODER_NAME_PREFIX = "omx.google.";
}
