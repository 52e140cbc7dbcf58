/*
 * Keeps one process-wide map from content ID to a stored DRM record and persists it as an
 * encrypted text file. put builds "drmType|licenseServerUri|base64(keys)" and Base64-encodes that
 * again, so stored values contain no separator or line break. get undoes the outer layer, and
 * getDrmType, getDrmUri and getKey split the result. The file is a count line followed by
 * "id|value" lines joined by CRLF, encrypted as a whole. put, remove and cleanup rewrite the
 * entire file, while loading happens only while the map is empty.
 */
package com.galsavio.android.uvp.player.offline;

import android.util.Base64;

import com.galsavio.android.uvp.player.core.PlayListManager;
import com.galsavio.android.uvp.player.core.util.Encryptor;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.exception.PlaybackAssetAccessException;
import com.galsavio.android.uvp.player.logger.LogManager;
import com.galsavio.android.uvp.player.uvp_api.UVPAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PersistedDrmKeyStore {
    private static final String TAG = PersistedOfflineKeyStore.class.getName();
    private static PersistedDrmKeyStore instance = null;

    /**
     * Field separator for both file lines and decoded records; Util.getTokens splits records on
     * it.
     */
    private final String separator = "|";

    private final String keyName;
    private final String saltName;
    private final byte[] salt;
    private final Map<String, String> entries;
    private final Encryptor encryptor;

    public PersistedDrmKeyStore() {
        // The names passed to the Encryptor include the API version string.
        keyName = "UVP." + UVPAPI.getInstance().getVersion() + "-Key";
        saltName = "UVP." + UVPAPI.getInstance().getVersion() + "-Salt";
        salt = new byte[16];

        entries = new HashMap<>();
        encryptor = Encryptor.getDefault(keyName, saltName, salt);
    }

    public static PersistedDrmKeyStore getInstance() {
        synchronized (PersistedDrmKeyStore.class) {
            if (instance == null) {
                instance = new PersistedDrmKeyStore();
            }
        }
        return instance;
    }

    public void loadDataStore(String contentKey, String indexFile) {
        // Once any entry exists, later calls return at once, even for a different index file.
        if (entries.size() > 0) {
            return;
        }
        synchronized (entries) {
            try {
                File file = new File(indexFile);
                // A missing file leaves the store empty and reports nothing.
                if (!file.exists()) {
                    return;
                }

                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[(int) file.length()];
                int read = fis.read(buffer);
                fis.close();
                // The file is read in a single read; if fewer bytes arrive, the file is ignored
                // and the store stays empty.
                if (read == buffer.length) {
                    String str = new String(buffer);
                    String decval = encryptor.decryptOrNull(str);
                    // A file that fails to decrypt leaves the store empty.
                    if (decval != null) {
                        String[] lines = decval.split("\r\n");
                        // Only as many lines as the first-line count are read. Lines without a
                        // separator are skipped, and each line is split at its first '|', so the
                        // value keeps any later ones.
                        int numKeys = Integer.parseInt(lines[0]);
                        for (int i = 1; i <= numKeys; i++) {
                            String entry = lines[i];
                            if (entry.trim().contains(separator)) {
                                try {
                                    String key = entry.substring(0, entry.indexOf(separator));
                                    String value = entry.substring(entry.indexOf(separator) + 1);
                                    entries.put(key, value);
                                } catch (Exception e) {
                                    if (UVPAPI.getInstance().isDebugMode()) {
                                        LogManager.getInstance().error(TAG, Util.concatenate("Exception (65): ", e.getMessage()));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Failures here, such as a bad count line, are reported as an offline error for
                // the content key.
                PlayListManager.getInstance().setException(contentKey, "Offline Error", e.getMessage(), new PlaybackAssetAccessException("Offline Error", e));
            }
        }
    }

    public void put(String indexFile, String contentId, int drmType, String licenseServerUri, byte[] drmKeys) {
        synchronized (entries) {
            // E.g. drmType 3 with URI "u" gives "3|u|" followed by the Base64 keys, and that whole
            // string is Base64-encoded into the map.
            String value = Util.concatenate(drmType, separator, licenseServerUri, separator, Base64.encodeToString(drmKeys, Base64.NO_WRAP));
            entries.put(contentId, Base64.encodeToString(value.getBytes(), Base64.NO_WRAP).trim());
            saveDataStore(indexFile);
        }
    }

    public byte[] get(String contentId) {
        // Returns the inner "type|uri|keys" bytes, or null for an unknown content ID.
        return (entries.get(contentId) != null) ? Base64.decode(entries.get(contentId), Base64.NO_WRAP) : null;
    }

    public int getDrmType(byte[] rawData) {
        return Integer.parseInt(Util.getTokens(new String(rawData), separator)[0]);
    }

    public String getDrmUri(byte[] rawData) {
        return Util.getTokens(new String(rawData), separator)[1];
    }

    public byte[] getKey(byte[] rawData) {
        // Null input gives null, so the result of get can be passed straight in.
        return (rawData == null) ? null : Base64.decode(Util.getTokens(new String(rawData), separator)[2], Base64.NO_WRAP);
    }

    public void remove(String indexFile, String contentId) {
        entries.remove(contentId);
        // The file is rewritten even when the ID was not present.
        saveDataStore(indexFile);
    }

    public List<String> getDrmKeys() {
        // A copy, so callers can iterate while entries change.
        return new ArrayList<>(entries.keySet());
    }

    public void cleanup(String indexFile) {
        // Leaves a file holding a count of 0.
        entries.clear();
        saveDataStore(indexFile);
    }

    private void saveDataStore(String indexFile) {
        try {
            File file = new File(indexFile);
            // The old file is deleted before the new text is built; if encryption returns null,
            // nothing is written in its place.
            if (file.exists()) {
                file.delete();
            }

            // Only the last directory level is created, taken from the text before the last
            // separator.
            File dir = new File(indexFile.substring(0, indexFile.lastIndexOf(File.separator)));
            dir.mkdir();

            StringBuilder sb = new StringBuilder();
            // The count line comes first to match what loadDataStore parses.
            sb.append(entries.size()).append("\r\n");
            Iterator iterator = entries.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                sb.append(key).append(separator).append(entries.get(key)).append("\r\n");
            }
            String encval = encryptor.encryptOrNull(sb.toString());
            if (encval != null) {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(encval.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            // Errors are only logged, in debug mode, and the caller is not told.
            if (UVPAPI.getInstance().isDebugMode()) {
                LogManager.getInstance().error(TAG, Util.concatenate("Exception (66): ", e.getMessage()));
            }
        }
    }
}
