/*
 * Runs a one-off network diagnosis of a player's content URL on a background thread and reports it
 * as a player event. ping skips offline playback and drops a call when a worker for the same URL
 * is still running. Otherwise it starts a worker through PlayListManager. The worker records the
 * URL in the shared checkedUrls list and times a DNS lookup and a TCP connect to the URL's
 * endpoint. If DNS resolved, it also times a header fetch of the full URL. The results go as
 * NetworkStats entries into a per-player list held in ObjectStore, and then event 29 is sent. The
 * finally block removes the URL from checkedUrls and deregisters the worker, so a later ping for
 * that URL can run.
 */
package com.galsavio.android.uvp.player.extensions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galsavio.android.uvp.player.core.PlayListManager;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.NetworkStats;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.dao.VideoData;
import com.galsavio.android.uvp.player.logger.LogManager;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetworkCheck {
    private static final String logTag = (NetworkCheck.class).getName();

    /**
     * Returns at once, and the diagnosis runs on the worker thread. The exception e is handed to
     * Util.getNetworkAccessUrl, so the URL that gets checked can depend on the error that led to
     * this call.
     */
    public static void ping(String playerId, VideoData videoData, Exception e) {
        if (videoData.isOfflinePlayback()) {
            return;
        }
        if (videoData.getContentUri() != null && NetworkCheck.isNetworkConnected(videoData.getContext())) {
            String networkAccessUrl = Util.getNetworkAccessUrl(videoData, e);
            // A URL is in checkedUrls only while its worker runs, so this drops a ping that
            // overlaps a check still in progress. With no content URI or no network, the call
            // falls through and the worker returns early.
            if (checkedUrls.contains(networkAccessUrl)) {
                if (UVPAPI.getInstance().isDebugMode()) {
                    LogManager.getInstance().debug(logTag, Util.concatenate("Network Check Duplicate: ", networkAccessUrl));
                }
                return;
            }
        }
        
        Runnable r = new Runnable() {
            public void run() {
                String url = null;
                String host = null;
                String ip = null;
                try {
                    // These conditions are tested again on the worker because connectivity can
                    // change after ping returns. Each early return still passes through the
                    // finally block.
                    if (videoData.getContentUri() == null) {
                        return;
                    }
                    if (!NetworkCheck.isNetworkConnected(videoData.getContext())) {
                        return;
                    }
                    url = Util.getNetworkAccessUrl(videoData, e);
                    checkedUrls.add(url);
                    List<NetworkStats> additionalStatsList = null;
                    // The stats list is keyed by playerId, so each player keeps one list across
                    // successive pings.
                    Object obj = ObjectStore.getInstance().get(Util.concatenate("UVP.criticalErrorAdditionalStats_", playerId));
                    if (obj != null) {
                        additionalStatsList = (List<NetworkStats>) obj;
                        if (additionalStatsList.size() > 0) {
                            // Null entries and entries from an earlier ping of the same URL are
                            // removed, so the list keeps only the latest results for each URL.
                            Iterator<NetworkStats> iter = additionalStatsList.iterator();
                            while (iter.hasNext()) {
                                NetworkStats stats = iter.next();
                                if (stats == null || stats.getUrl().equals(url)) {
                                    iter.remove();
                                }
                            }
                        }
                    } else {
                        additionalStatsList = new ArrayList<NetworkStats>();
                        ObjectStore.getInstance().put(Util.concatenate("UVP.criticalErrorAdditionalStats_", playerId), additionalStatsList);
                    }
                    // The constructor argument separates this DNS/connect entry (0) from the
                    // header-fetch entry (1) built below.
                    NetworkStats masterStats = new NetworkStats(0);
                    masterStats.setError(null);
                    masterStats.setUrl(url);
                    String requestUrl = url;
                    if (url.startsWith("http://")) {
                        requestUrl = requestUrl.substring(7, requestUrl.indexOf("/", 7));
                        if (!requestUrl.contains(":")) {
                            requestUrl = Util.concatenate("http://",requestUrl,":","80");
                        }
                    } else
                    if (url.startsWith("https://")) {
                        requestUrl = requestUrl.substring(8, requestUrl.indexOf("/", 8));
                        if (!requestUrl.contains(":")) {
                            requestUrl = Util.concatenate("https://",requestUrl,":","443");
                        }
                    }
                    String netName = NetworkCheck.getNetworkTypeName(videoData.getContext());
                    masterStats.setNet(netName);
                    try {
                        URL dns = new URL(requestUrl);
                        // DNS time covers only getByName. Connect time runs from the end of DNS
                        // until the socket has closed. The socket is opened to the resolved IP, so
                        // no second lookup happens.
                        long startTimeDNS = System.currentTimeMillis();
                        InetAddress inetAddr = InetAddress.getByName(dns.getHost());
                        ip = inetAddr.getHostAddress();
                        long endTimeDNS = System.currentTimeMillis();
                        Socket connection = new Socket(ip, dns.getPort());
                        connection.close();
                        long endTimeConnect = System.currentTimeMillis();
                        masterStats.setDNSTime((int)(endTimeDNS - startTimeDNS));
                        masterStats.setStatTime((int)(endTimeConnect - endTimeDNS));
                        host = dns.getHost();
                        masterStats.setHost(host);
                        masterStats.setIP(ip);
                    } catch (Exception connectException) {
                        masterStats.setError(connectException.getMessage());
                    }
                    additionalStatsList.add(masterStats);
                    if (ip != null) {
                        NetworkStats diagStats = new NetworkStats(1);
                        try {
                            diagStats.setNet(netName);
                            diagStats.setUrl(url);
                            diagStats.setHost(host);
                            diagStats.setIP(ip);
                            // This request goes to the full original URL, not the endpoint.
                            // getHeaderFields opens the connection and reads the response headers,
                            // so the time covers everything up to header receipt.
                            URL cdnUrl = new URL(url);
                            long startTimeCDN = System.currentTimeMillis();
                            URLConnection cdnConnection = cdnUrl.openConnection();
                            Map<String,List<String>> headerFields = cdnConnection.getHeaderFields();
                            long endTimeCDN = System.currentTimeMillis();
                            diagStats.setStatTime((int)(endTimeCDN - startTimeCDN));
                            if (headerFields != null) {
                                // Headers are flattened as name:value lines, with each value
                                // followed by CRLF and each header closed by a further CRLF. For
                                // example, Server with value nginx gives "Server:nginx\r\n\r\n".
                                StringBuilder content = new StringBuilder();
                                for (String m : headerFields.keySet()) {
                                    content.append(m);
                                    content.append(":");
                                    if (headerFields.get(m) != null) {
                                        for (String v : headerFields.get(m)) {
                                            content.append(v);
                                            content.append("\r\n");
                                        }
                                    }
                                    content.append("\r\n");
                                }
                                diagStats.setContent(content.toString());
                            }
                        } catch (Exception headerException) {
                                diagStats.setError(headerException.getMessage());
                        }
                        additionalStatsList.add(diagStats);
                    }

                    // The event carries only playerId, and the stats themselves stay in the
                    // ObjectStore list. It is sent once per finished check, whether or not the
                    // probes succeeded.
                    Util.sendEventNotification(new UVPEvent(playerId, 29));

                    for (NetworkStats ns : additionalStatsList) {
                        if (UVPAPI.getInstance().isDebugMode()) {
                            LogManager.getInstance().info(logTag, Util.concatenate("Network Stats: ", ns));
                        }
                    }
                } catch (Exception e55) {
                    if (UVPAPI.getInstance().isDebugMode()) {
                        LogManager.getInstance().error(logTag, Util.concatenate("Exception (55): ", e55.getMessage()));
                    }
                } finally {
                    // Removing the URL here lets a later ping for it run. The worker also
                    // deregisters itself from PlayListManager.
                    checkedUrls.remove(url);
                    PlayListManager.getInstance().removeCustomThread(playerId, this);
                }
            }
        };
        String threadName = Util.concatenate("UVP.", "networkCheck_", playerId);
        PlayListManager.getInstance().newCustomThread(playerId, r, 1, false, threadName);
    }
    
    /**
     * A network that is connected or still connecting counts as connected. A null active network
     * means offline.
     */
    private static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the active network's type name, such as WIFI or MOBILE, or null when no network is
     * active. The name is stored on each stats entry.
     */
    private static String getNetworkTypeName(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getTypeName();
        }
        return null;
    }
    
    /**
     * Shared by all players and worker threads, so each call on it is synchronized.
     */
    private static final List<String> checkedUrls = Collections.synchronizedList(new ArrayList<String>());
}
