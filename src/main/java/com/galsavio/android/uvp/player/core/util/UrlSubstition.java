/*
 * Builds an ad request URL by adding and rewriting query parameters in a fixed order: ppid, the
 * muted-play size, caller-supplied extra parameters, a merged cust_params value, prefixed app and
 * session custom metadata, extra player parameters and finally placeholder tags. Duplicate
 * separators are collapsed twice, once before the extra player parameters and once at the very
 * end. getSubstring splits the URL around cust_params for the merge step, and mapMutedPlayAdUrl
 * rewrites or appends the sz parameter. Any exception stops the remaining steps, and the URL built
 * up to that point is returned.
 */
package com.galsavio.android.uvp.player.core.util;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.player.core.VideoPlayer;
import com.galsavio.android.uvp.player.dao.ApplicationData;
import com.galsavio.android.uvp.player.dao.IMAResourceConfiguration;
import com.galsavio.android.uvp.player.dao.ResourceConfiguration;
import com.galsavio.android.uvp.player.dao.SessionData;

import java.util.Map;

/**
 * AD Url Utillity Methods
 */
public final class UrlSubstition {

	private static final String TAG = UrlSubstition.class.getName();

	/**
	 * Applies Tag Substitutions
	 * 
	 * @param url
	 * @param videoData
	 * @param resourceConfig
	 * 
	 * @return String The substituted URL
	 */
	public static String applySubstitutions(String playerId, String url, ApplicationData appData, SessionData sessionData, VideoPlayer.VideoData videoData, String metaPrefix, ResourceConfiguration resourceConfig, Map<String, String> additionalAdParams) {
		AviaLog.d("Before URL Subtitutions: " + url); //debug message
		try {
			// add ppid
			if ((!url.contains("ppid")) && (Util.emptyIfNull((String) appData.getMetadata(102)).length() > 0)) {
				url = Util.concatenate(url, "&", "ppid", "=", Util.urlEncode(Util.emptyIfNull((String) appData.getMetadata(102))));
			}
				
			// The muted flag must be a Boolean. A value of any other type throws
			// ClassCastException, which skips every later step.
			if ((resourceConfig != null) && (resourceConfig.getMetadata(IMAResourceConfiguration.MUTED_AD_PLAY) != null) && (((Boolean) resourceConfig.getMetadata(IMAResourceConfiguration.MUTED_AD_PLAY)).booleanValue() == true)) {
				url = mapMutedPlayAdUrl(url, resourceConfig.getMetadata(IMAResourceConfiguration.MUTED_AD_SZ_OVERRIDE));
			}

			if (additionalAdParams != null) {
			// add any additional Ad Params(if specified)
				for (String addParamKey: additionalAdParams.keySet()) {
					// A key counts as present when "key=" appears anywhere in the URL, so a longer
					// parameter name that ends with the key also blocks it.
					if (url.contains(Util.concatenate(addParamKey, "="))) {
						AviaLog.d("Ad URL already contains '" + addParamKey + "' - Ignoring Additional Ad Parameter");
					} else {
						String addParamVal = additionalAdParams.get(addParamKey);
						if (addParamVal != null) {
							// Only a cust_params value that contains "=" is encoded; every other
							// value is appended as given. Because this runs before the cust_params
							// step below, an added cust_params sends that step into its merge
							// branch.
							if ((addParamKey.equals("cust_params")) && (addParamVal.contains("="))) {
								addParamVal = Util.urlEncode(addParamVal);
							}
							url = Util.concatenate(url, "&", addParamKey, "=", addParamVal);
						}
					}
				}
			}
			
			// add cust_params
			if ((!url.contains("cust_params")) && (appData.getMetadata(103) != null)) {
				url = Util.concatenate(url, "&", "cust_params", "=", Util.urlEncode(Util.emptyIfNull((String) appData.getMetadata(103))));
			} else {
				String urlStart = getSubstring(url, "cust_params", true);
				String urlEnd = getSubstring(url, "cust_params", false);
				if ((urlStart != null) && (urlEnd != null)) {
					String firstAdUrlPart = "";
					String secondAdUrlPart = "";
					// For example, "…&cust_params=a%3D1&sz=1" gives urlStart "…&", first part
					// "=a%3D1" and second part "&sz=1". With no later parameter, the whole
					// remainder becomes the first part.
					int nextAmperstand = urlEnd.indexOf("&");
					if (nextAmperstand > -1) {
						firstAdUrlPart = urlEnd.substring(0,nextAmperstand);
						secondAdUrlPart = urlEnd.substring(nextAmperstand);
					} else {
						firstAdUrlPart = urlEnd;
						secondAdUrlPart = "";
					}
					// When the existing cust_params value is followed by other parameters, or an
					// app value follows it, an encoded "&" is appended so the app value joins that
					// list, e.g. "=a%3D1" becomes "=a%3D1%26" before the app value.
					if ((firstAdUrlPart.length() > 0) && ((secondAdUrlPart.length() > 0) || (Util.emptyIfNull((String) appData.getMetadata(103)).length() > 0))) {
						firstAdUrlPart = Util.concatenate(firstAdUrlPart,Util.urlEncode("&"));
					}
					String separator1 = (urlStart.endsWith("&")?"":"&");
					String separator2 = (firstAdUrlPart.startsWith("=")?"":"=");
					// The second part already starts with "&", so this prefix yields "&&". The
					// cleanup passes below collapse it to a single "&".
					String separator3 = (secondAdUrlPart.equals("")?"":Util.concatenate("&", secondAdUrlPart));
					url = Util.concatenate(urlStart, separator1, "cust_params", separator2, firstAdUrlPart, Util.urlEncode(Util.emptyIfNull((String) appData.getMetadata(103))), separator3);
				}
			}

			// app custom properties
			for (String customMetadataProperty: appData.getCustomMetadata().keySet()) {
				// The prefix is stripped to form the parameter name, and only String values are
				// added. A null metaPrefix throws at startsWith and ends the substitutions.
				if (customMetadataProperty.startsWith(metaPrefix)) {
					String customProp = customMetadataProperty.substring(metaPrefix.length());
					if (appData.getCustomMetadata().get(customMetadataProperty) instanceof String) {
						url = Util.addParameterToUrl(url, customProp, (String) appData.getCustomMetadata().get(customMetadataProperty), "&", "=");
					}
				}
			}

			// session custom properties
			for (String customMetadataProperty: sessionData.getCustomMetadata().keySet()) {
				if (customMetadataProperty.startsWith(metaPrefix)) {
					String customProp = customMetadataProperty.substring(metaPrefix.length());
					if (sessionData.getCustomMetadata().get(customMetadataProperty) instanceof String) {
						url = Util.addParameterToUrl(url, customProp, (String) sessionData.getCustomMetadata().get(customMetadataProperty), "&", "=");
					}
				}
			}

			// cleanup
			url = Util.replace(url, "&amp;", "&");
			url = Util.replace(url, Util.concatenate("&","&"), "&");

			// extra parameters
			Object freewheelMode = ObjectStore.getInstance().get(Util.concatenate("AVIA.freewheelMode_", playerId));
			url = Util.populateExtraAdParameters(playerId, Util.getContext(playerId), url, ((freewheelMode != null) && ((Boolean) freewheelMode).booleanValue()));

			for (String adUrlSubstitutionKey : Constants.PARTNER_TAGS) {
				// replaceAll treats each tag as a regular expression. "$" and "\" in the
				// replacement value are read as group references and escapes.
				url = url.replaceAll(adUrlSubstitutionKey,
							Util.emptyIfNull((String) appData.getMetadata(100)));
			}

			for (String adUrlSubstitutionKey : Constants.MPX_REF_ID_TAGS) {
				url = url.replaceAll(adUrlSubstitutionKey, Util.emptyIfNull(videoData.getContentExternalId()));
			}

			for (String adUrlSubstitutionKey : Constants.NULLIFY_ID_TAGS) {
				url = url.replaceAll(adUrlSubstitutionKey, "");
			}

			// One timestamp is taken, so every timestamp tag in the URL gets the same value.
			long timestampMillis = System.currentTimeMillis();
			for (String adUrlSubstitutionKey : Constants.TIMESTAMP_TAGS) {
				url = url.replaceAll(adUrlSubstitutionKey, String.valueOf(timestampMillis));
			}

			// cleanup
			while (url.contains("&&")) {
				url = Util.replace(url, "&&", "&");
			}
		} catch (Exception e) {
			AviaLog.e("Exception (36): " + e.getMessage(),e); //debug message
		}

		AviaLog.d("After URL Subtitutions: " + url); //debug message
		AviaLog.d("Ad Url: " + url); //debug message
		return url;
	}

	/**
	 * Returns the substing in relation to the start of a token
	 */
	private static String getSubstring(String source, String token, boolean before) {
		String retVal = null;
		int tokenPos = source.indexOf(token);
		if (tokenPos > -1) {
			if (before) {
				retVal = source.substring(0,tokenPos);
			} else {
				retVal = source.substring(tokenPos + token.length());
			}
		}

		return retVal;
	}
	
	/**
	 * Uses the override as the sz value, or "sz=640x483" if there is none, adding "sz=" when it is
	 * missing. The first "sz=" is replaced up to the next "&", which is kept. For example,
	 * "?iu=1&sz=1x1&e=2" with "400x300" becomes "?iu=1&sz=400x300&e=2". With no "sz=", the
	 * parameter is appended instead. A non-String override throws ClassCastException.
	 */
	private static String mapMutedPlayAdUrl(String url, Object mutedPlaySize) {
		String mutedPlayParam = (mutedPlaySize != null ? (String)mutedPlaySize : "sz=640x483");
		if (!mutedPlayParam.startsWith("sz=")) {
			mutedPlayParam = Util.concatenate("sz=",mutedPlayParam);
		}
		int szPos = url.indexOf("sz=");
		if (szPos >= 0) {
			String urlStart = url.substring(0,szPos);
			String urlEnd = "";
			for (int i = szPos; i < url.length(); i++) {
				if (url.charAt(i) == '&') {
					urlEnd = url.substring(i);
					break;
				}
			}
			if (urlStart.endsWith("&")) {
				url = Util.concatenate(urlStart, mutedPlayParam, urlEnd);
			} else if (urlStart.endsWith("?")) {
				url = Util.concatenate(urlStart, mutedPlayParam, urlEnd);
			} else {
				url = Util.concatenate(urlStart, "&", mutedPlayParam, urlEnd);
			}
		} else {
			if (url.endsWith("&")) {
				url = Util.concatenate(url, mutedPlayParam);
			} else {
				url = Util.concatenate(url, "&", mutedPlayParam);
			}
		}
		return(url);
	}
}
