package com.galsavio.android.uvp.player.core.util;

import com.galsavio.android.uvp.common.logging.AviaLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp specific cookie jar implementation.
 */
public final class OkHttpCookieJar implements CookieJar {

  private static final String TAG = OkHttpCookieJar.class.getName();
  private final Map <String, Map <String, Cookie>> cookieMap;
  private final List <Cookie> emptyList;
  private final String playerId;

  /**
   * Creates an instance of OkHttpCookieJar.
   *
   * @param playerId playerId.
   */
  private OkHttpCookieJar(final String playerId) {
    this.playerId = playerId;
    cookieMap = new HashMap <>();
    emptyList = new ArrayList <>();
  }

  /**
   * Gets the OkHttpCookieJar instance for the playerId.
   * <p>
   *
   * @param playerId The playerId.
   * @return The OkHttpCookieJar object.
   */
  public static OkHttpCookieJar getInstance(final String playerId) {
    OkHttpCookieJar instance;
    synchronized (OkHttpCookieJar.class) {
      final Object instanceObject =
          ObjectStore.getInstance().get(Util
              .concatenate("AVIA.cookieJar_", playerId));
      if (instanceObject == null) {
        instance = new OkHttpCookieJar(playerId);
        ObjectStore.getInstance().put(Util
            .concatenate("AVIA.cookieJar_", playerId), instance);
      } else {
        instance = (OkHttpCookieJar) instanceObject;
      }
    }
    AviaLog.d("CookieJar for '" + playerId + "'");
    return instance;
  }

  /**
   * Cleans up the OkHttpCookieJar.
   * <p>
   */
  public void cleanup() {
    cookieMap.clear();
  }

  /**
   * Saves the cookie into the map.
   * <p>
   *
   * @param url          The url.
   * @param cookies      The cookies.
   */
  @Override
  public void saveFromResponse(final HttpUrl url, final List <Cookie> cookies) {
    // Cookies are keyed by domain and then by name, so a later cookie with the same name replaces
    // the earlier one. The path is not used for matching; secure cookies are sent only over https.
    if (cookies.size() > 0) {
      synchronized (cookieMap) {
        for (final Cookie cookie : cookies) {
          if (cookie.domain() != null && cookie.name() != null) {
            Map <String, Cookie> domainMap = cookieMap.get(cookie.domain());
            if (domainMap == null) {
              domainMap = new HashMap <>();
              cookieMap.put(cookie.domain(), domainMap);
            }
            domainMap.put(cookie.name(), cookie);
          }
        }
      }
    }
  }

  /**
   * Loads the cookie for the required request.
   * <p>
   *
   * @param url The url.
   * @return The cookie.
   */
  @Override
  public List <Cookie> loadForRequest(final HttpUrl url) {
    synchronized (cookieMap) {
      if (cookieMap.size() > 0) {
        final List <Cookie> list = new ArrayList <>();
        final String host = url.host();
        final long now = System.currentTimeMillis();

        // Expired cookies are removed lazily while they are being loaded. Cookies whose expiresAt
        // is negative are always sent.
        for (final String key : cookieMap.keySet()) {
          if (domainMatches(host, key)) {
            final Map <String, Cookie> domainMap = cookieMap.get(key);
            if (domainMap != null) {
              final Iterator <String> iterator = domainMap.keySet().iterator();
              while (iterator.hasNext()) {
                final String name = iterator.next();
                final Cookie cookie = domainMap.get(name);
                if (cookie != null && (!cookie.secure() || url.isHttps())) {
                  final long expiryTime = cookie.expiresAt();
                  if (expiryTime < 0L) {
                    list.add(cookie);
                  } else if (expiryTime >= now) {
                    list.add(cookie);
                  } else {
                    iterator.remove();
                  }
                }
              }
            }
          }
        }
        return list;
      } else {
        // The shared empty list is returned, so callers must not add to it.
        return emptyList;
      }
    }
  }

  /**
   * The domain matches the exact host or a dot-separated suffix of it. For example,
   * "a.example.com" matches "example.com", but "badexample.com" does not.
   */
  private static boolean domainMatches(final String host, final String domain) {
    if (host.equals(domain)) {
      return true;
    }
    return host.endsWith(domain)
        && host.length() > domain.length()
        && host.charAt(host.length() - domain.length() - 1) == '.';
  }
}
