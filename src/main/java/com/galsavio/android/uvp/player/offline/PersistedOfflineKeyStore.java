/*
 * Keeps one process-wide map of string keys to Value pairs (numeric ID plus value string) and
 * persists it as an encrypted file. The file holds a count line, then "key|id|value" lines joined
 * by CRLF. A second map holds each key's ID: assignId reserves an ID there before put stores a
 * value, and put reads the ID from that map. IDs are the smallest positive integers not taken by
 * other keys, and keys ending in the caption suffixes are left out of that count. Every change
 * rewrites the whole file and returns whether the write finished without an exception.
 */
package com.galsavio.android.uvp.player.offline;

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
import java.util.List;
import java.util.Map;

public class PersistedOfflineKeyStore {
    private static final String TAG = PersistedOfflineKeyStore.class.getName();
    private static PersistedOfflineKeyStore instance = null;

    private final String separator = "|";

    private final String keyName;
    private final String saltName;
    private final byte[] salt;
    /**
     * Key to stored Value; only keys present here are written to the file.
     */
    private final Map<String, Value> values;
    /**
     * Key to ID string; may hold keys reserved by assignId that have no value in the values map
     * yet.
     */
    private final Map<String, String> ids;
    private final Encryptor encryptor;
    /**
     * Highest ID seen while loading; cleanup resets it, and assignId does not use it.
     */
    private int maxId;

    public PersistedOfflineKeyStore() {
        keyName = "UVP." + UVPAPI.getInstance().getVersion() + "-Key";
        saltName = "UVP." + UVPAPI.getInstance().getVersion() + "-Salt";
        salt = new byte[16];

        values = new HashMap<>();
        ids = new HashMap<>();
        maxId = 0;
        encryptor = Encryptor.getDefault(keyName, saltName, salt);
    }

    public static PersistedOfflineKeyStore getInstance() {
        synchronized (PersistedOfflineKeyStore.class) {
            if (instance == null) {
                instance = new PersistedOfflineKeyStore();
            }
        }
        return instance;
    }

    public void loadDataStore(String contentKey, String indexFile) {
        // Loading is skipped once any value exists, so only the first load fills the store.
        if (values.size() > 0) {
            return;
        }
        synchronized (values) {
            try {
                File file = new File(indexFile);
                if (!file.exists()) {
                    return;
                }

                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[(int) file.length()];
                int read = fis.read(buffer);
                fis.close();
                // A short read leaves the store empty.
                if (read == buffer.length) {
                    String str = new String(buffer);
                    String decval = encryptor.decryptOrNull(str);
                    if (decval != null) {
                        String[] lines = decval.split("\r\n");
                        int numKeys = Integer.parseInt(lines[0]);
                        for (int i = 1; i <= numKeys; i++) {
                            String entry = lines[i];
                            if (entry.trim().contains(separator)) {
                                try {
                                    String key = entry.substring(0, entry.indexOf(separator));
                                    // What remains is "id|value"; a line with only one separator
                                    // is skipped by the check below.
                                    entry = entry.substring(entry.indexOf(separator) + 1);
                                    if (entry.contains(separator)) {
                                        String id = entry.substring(0, entry.indexOf(separator));
                                        String value;
                                        int offlineId;
                                        try {
                                            offlineId = Integer.parseInt(id);
                                        } catch (Exception e2) {
                                            // A non-numeric ID is stored as "-1", e.g. "abc"
                                            // becomes "-1".
                                            offlineId = -1;
                                        }
                                        id = String.valueOf(offlineId);
                                        // The value is everything after the second separator, so
                                        // it may itself contain '|'.
                                        value = entry.substring(entry.indexOf(separator) + 1);

                                        values.put(key, new Value(id, value));
                                        ids.put(key, id);
                                        if (Integer.parseInt(id) > maxId) {
                                            maxId = Integer.parseInt(id);
                                        }
                                    }
                                } catch (Exception e) {
                                    if (UVPAPI.getInstance().isDebugMode()) {
                                        LogManager.getInstance().error(TAG, Util.concatenate("Exception (68): ", e.getMessage()));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                PlayListManager.getInstance().setException(contentKey, "Offline Error", e.getMessage(), new PlaybackAssetAccessException("Offline Error", e));
            }
        }
    }

    /**
     * Marks each value n in 1..length as present by negating slot n-1, reading through Math.abs
     * because slots may already be negated. The first slot still positive gives the answer. A
     * repeated value finds its slot already negative and leaves it alone. E.g. [1,2,4]: slots 0
     * and 1 are negated, 4 is out of range, slot 2 stays positive, so 3 is returned; if every slot
     * is marked the result is length+1.
     */
    private int firstMissingPositive(Integer[] nums) {
        int i, length = nums.length;
        for (i = 0; i < length; i++) {
            if (Math.abs(nums[i]) - 1 < length && nums[Math.abs(nums[i]) - 1] > 0) {
                nums[Math.abs(nums[i]) - 1] = -nums[Math.abs(nums[i]) - 1];
            }
        }
        for (i = 0; i < length; i++) {
            if (nums[i] > 0) {
                return i + 1;
            }
        }
        return length + 1;
    }

    public String assignId(String key) {
        String id;
        synchronized (ids) {
            id = ids.get(key);
            if (id == null) {
                List<Integer> list = new ArrayList<>();
                for (String s : ids.keySet()) {
                    // Caption entries are left out, so their IDs do not block reuse by other keys.
                    if (!s.endsWith(".UVP.offlineCCLang") && !s.endsWith(".UVP.offlineCCUrl")) {
                        try {
                            list.add(Integer.parseInt(ids.get(s)));
                        } catch (Exception e) {
                            if (UVPAPI.getInstance().isDebugMode()) {
                                LogManager.getInstance().error(TAG, Util.concatenate("Exception (130): ", e.getMessage()));
                            }
                        }
                    }
                }
                // E.g. other IDs 1, 2 and 4 give "3"; no other IDs give "1".
                id = String.valueOf(firstMissingPositive(list.toArray(new Integer[0])));
                // Reserved in memory only; it reaches the file when put is called for the key.
                ids.put(key, id);
            } else {
                id = ids.get(key);
            }
        }
        return id;
    }

    public boolean put(String indexFile, String key, String value) {
        synchronized (values) {
            // Uses the ID reserved by assignId; without one the Value holds a null ID.
            String id = ids.get(key);
            values.put(key, new Value(id, value));
            return saveDataStore(indexFile);
        }
    }

    public Value get(String key) {
        return values.get(key);
    }

    public boolean remove(String indexFile, String key) {
        // An unknown key returns false and leaves the file untouched.
        if (values.get(key) != null) {
            values.remove(key);
            ids.remove(key);
            return saveDataStore(indexFile);
        } else {
            return false;
        }
    }

    public List<String> getContentKeys() {
        return new ArrayList<>(values.keySet());
    }

    public boolean cleanup(String indexFile) {
        values.clear();
        ids.clear();
        maxId = 0;
        // Writes a file with a count of 0.
        return saveDataStore(indexFile);
    }

    private boolean saveDataStore(String indexFile) {
        try {
            File file = new File(indexFile);
            if (file.exists()) {
                file.delete();
            }
            // Parent directory, taken from the text before the last separator; only its last level
            // is created.
            String indexPath = indexFile.substring(0, indexFile.lastIndexOf(File.separator));
            File dir = new File(indexPath);
            dir.mkdir();
            StringBuilder sb = new StringBuilder();
            sb.append(values.size()).append("\r\n");
            for (String key : values.keySet()) {
                Value value = values.get(key);
                sb.append(key).append(separator).append(value.getId()).append(separator).append(value.getValue()).append("\r\n");
            }
            String encval = encryptor.encryptOrNull(sb.toString());
            if (encval != null) {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(encval.getBytes());
                fos.close();
            }
            // Polls every second until the directory exists before reporting success.
            while (!dir.exists()) {
                Util.delay(1000);
                if (UVPAPI.getInstance().isDebugMode()) {
                    LogManager.getInstance().debug(TAG, "Waiting for Data Store");
                }
            }
        } catch (Exception e) {
            if (UVPAPI.getInstance().isDebugMode()) {
                LogManager.getInstance().error(TAG, Util.concatenate("Exception (67): ", e.getMessage()));
            }
            // Any exception, including a failed write, returns false.
            return false;
        }
        return true;
    }

    public List<String> getKeys() {
        return new ArrayList<>(values.keySet());
    }

    /**
     * Immutable pair of an entry's ID and value, as returned by get.
     */
    public class Value {
        private final String id;
        private final String value;

        Value(String id, String value) {
            this.id = id;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }
    }
}
