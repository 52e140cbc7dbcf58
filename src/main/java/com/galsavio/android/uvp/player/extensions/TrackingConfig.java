package com.galsavio.android.uvp.player.extensions;

import android.content.Context;
import android.webkit.URLUtil;

import com.galsavio.android.uvp.common.logging.AviaLog;
import com.galsavio.android.uvp.common.tracking.ConfigParser;
import com.galsavio.android.uvp.player.config.ConfigManager;
import com.galsavio.android.uvp.player.config.dao.Value;
import com.galsavio.android.uvp.player.core.util.ObjectStore;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.util.UVPUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;

public class TrackingConfig {

	private static final String TAG = TrackingConfig.class.getName();
	

	private static final String ENABLED_NAME = "enabled";
	private static final String CATEGORY_NAME = "category";
	private static final String PARAMS_NAME = "params";
	private static final String DATA_TYPE_NAME = "dataType";
	public static final String PARAM_SEPARATOR = ".";
	
	private static final String TYPE_INTEGER = "int";
	private static final String TYPE_BOOLEAN = "boolean";
	private static final String TYPE_FLOAT = "float";
	
	private static final String ERROR_EMPTY_CONFIG = "Empty Config";
	
	private static final String ERROR_NO_CONFIG_LOADED = "No Config Loaded";
	private static final String ERROR_NO_PROCESSED_CONFIG = "No Processed Config";

	private static final String UNDEFINED_VALUE = "undefined";
	private static final int UNDEFINED_INTEGER_VALUE = 0;
	private static final boolean UNDEFINED_BOOLEAN_VALUE = false;
	private static final float UNDEFINED_FLOAT_VALUE = 0f;

	private enum ConfigType {XML, JSON_LEGACY, JSON, UNKNOWN}

	
	/**
	 * Cache of configuration content keyed by the url it was loaded from
	 */
	final private Map<String,String> configurationContentMap;
	
	/**
	 * Store the parameters for the configuration content into this map
	 */
	final private Map<String,Map<String,Object>> moduleMap;
	
	/**
	 * Store module data types
	 */
	final private Map<String,Map<String,Map<String,String>>> moduleTypeMap;
	
	/**
	 * Store the processed configuration content into this map
	 */
	final private Map<String,Map<String,Map<String,Object>>> processedMap;

	private static TrackingConfig thisInstance;
		
	private TrackingConfig() {
		configurationContentMap = new HashMap<>();
		moduleMap = new HashMap<>();
		moduleTypeMap = new HashMap<>();		
		processedMap = new HashMap<>();
	}
	
	/**
	 * All players share one instance, and every map inside it is keyed by player id.
	 */
	public static TrackingConfig getInstance() {
		if (thisInstance == null) {
			thisInstance = new TrackingConfig();
		}
		return thisInstance;
	}
	
	
	private ConfigType getConfigType(String trackingConfigStr) {
		
		ConfigType configType = ConfigType.UNKNOWN;
		
		try {
			// Content is tried as XML first and any parse failure falls through to JSON. JSON with
			// a top-level "modules" key counts as legacy JSON. If neither parser accepts the text,
			// the type stays UNKNOWN.
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(trackingConfigStr.getBytes()));
			configType = ConfigType.XML;
			
		} catch (Exception e) {
			try {
				JSONObject jsonObject = new JSONObject(trackingConfigStr);
				if (jsonObject.has("modules")) {
					configType = ConfigType.JSON_LEGACY;
				} else {
					configType = ConfigType.JSON;
				}
			} catch (Exception ignored) {
			}
		} 		
		return configType;
	}
	
	/**
	 * Reloads the configuration 
	 * @param playerId player id of the player for which the configuration is loaded
	 * @param urlOrContent url of the configuration or the configuration content itself
	 * @param context context used to load content from a url
	 */
	public void loadTrackingConfiguration(String playerId, String urlOrContent, Context context) {
		
		try {
			
			// check to see if it's url
			if (URLUtil.isNetworkUrl(urlOrContent)) {
				// Content fetched from a URL is cached by that URL and reused by later loads until
				// unload clears the cache.
				String content = configurationContentMap.get(urlOrContent);
				if (content == null) {
					content = Util.loadContentFromUrl(playerId, context, urlOrContent);
					configurationContentMap.put(urlOrContent, content);
				}
				urlOrContent = content;
			}
			urlOrContent = UVPUtil.trimSpecialCharacters(urlOrContent);
			
			//urlOrContent will be valid content by this point
			switch (getConfigType(urlOrContent)) {
				case XML:
					ConfigManager.getInstance().loadXML(playerId, urlOrContent);
					break;
				case JSON_LEGACY:
					ConfigManager.getInstance().loadJSON(playerId, urlOrContent);
					break;
				case JSON:
					loadByContent(playerId, urlOrContent);
					break;
				default:
					throw new Exception("Error in Parsing Configuration");
			}

			// These steps run only after the config parsed and loaded. Any exception skips them
			// and is only logged.
			ObjectStore.getInstance().remove(Util.concatenate("AVIA.trackerInit_", playerId));
			ConfigManager.getInstance().sendLoadCompletedEvent(playerId);
				
		} catch (Exception e) {
			AviaLog.e("Tracking configuration not loaded for player " + playerId, e);
		}
	}	
	
	/**
	 * Load the player configuration for the given player id from the provided string content.
	 * @param playerId player id of the player for which the configuration is loaded
	 * @param content configuration as a string value
	 * @throws Exception
	 */
	public void loadByContent(String playerId, String content) throws Exception {
		
		if (content == null || content.trim().length() == 0) {
			throw new Exception(ERROR_EMPTY_CONFIG);
		}
		
		ConfigManager.getInstance().setContent(playerId, content);
		// Both per-player maps are replaced before the JSON is parsed, so a reload drops earlier
		// parameters. If parsing then throws, the player is left with empty maps.
		Map<String,Object> moduleParamMap = new HashMap<>();
		moduleMap.put(playerId, moduleParamMap);		
		Map<String,Map<String,String>> dataTypeMap = new HashMap<>();	
		moduleTypeMap.put(playerId, dataTypeMap);	

		// Process trackingInfo content, which is JSON format
		JSONObject jsonObject = new JSONObject(content);			
		Iterator<String> moduleKeys = jsonObject.keys();

		while (moduleKeys.hasNext()) {
			String moduleName = moduleKeys.next();
				
			AviaLog.d("Processing Module: " + moduleName + " for Player: " + playerId);
			if (jsonObject.has(moduleName)) {
				JSONObject moduleObj = jsonObject.getJSONObject(moduleName);
				// A module with "enabled" false is skipped entirely. A missing flag counts as
				// enabled.
				if (moduleObj.has(ENABLED_NAME)) {
					boolean isEnabled = moduleObj.getBoolean(ENABLED_NAME);
					if (!isEnabled) {
						continue;
					}
				}
				String category = moduleObj.has(CATEGORY_NAME)? moduleObj.getString(CATEGORY_NAME): "";
				com.galsavio.android.uvp.player.config.dao.Module module = new com.galsavio.android.uvp.player.config.dao.Module(moduleName, category);
				module.setEnabledFlag(true);
				// If the module cannot be registered, it gets no parameter map, and process
				// ignores it.
				try { ConfigManager.getInstance().addModule(playerId, module); } catch (Exception ignored) { continue; }
			 		
				Map<String,Object> paramMap = new HashMap<>();
				moduleParamMap.put(moduleName, paramMap);
				
				// Set all the parameters
				if (moduleObj.has(PARAMS_NAME)) {
					JSONObject paramObj = (JSONObject) moduleObj.get(PARAMS_NAME);
					Iterator<String> paramKeys = paramObj.keys();
					while (paramKeys.hasNext()) {
						String paramKey = paramKeys.next();
						// The "dataType" entry inside params holds the type map, not a parameter.
						// Each of its values must be a string.
						if (paramKey.equals(DATA_TYPE_NAME)) {
							Map<String,String> moduleDataTypeMap = new HashMap<>();
							dataTypeMap.put(moduleName, moduleDataTypeMap);
							JSONObject dataTypeObj = (JSONObject) paramObj.get(paramKey);
							Iterator<String> dataTypeKeys = dataTypeObj.keys();
							while (dataTypeKeys.hasNext()) {
								String dataTypeKey = dataTypeKeys.next();
								moduleDataTypeMap.put(dataTypeKey, (String) dataTypeObj.get(dataTypeKey));
							}							
						} else if (paramObj.get(paramKey) instanceof String) {
							paramMap.put(paramKey, paramObj.get(paramKey));
						} else if (paramObj.get(paramKey) instanceof Boolean) {
							paramMap.put(paramKey, paramObj.get(paramKey));
						} else if (paramObj.get(paramKey) instanceof Integer) {
							paramMap.put(paramKey, paramObj.get(paramKey));
						} else if (paramObj.get(paramKey) instanceof Number) {
							paramMap.put(paramKey, paramObj.get(paramKey));
						} else if (paramObj.get(paramKey) instanceof JSONObject) {
							Map<String,Object> valuesMap = new HashMap<>();
							paramMap.put(paramKey, valuesMap);	
							JSONObject valueObj = (JSONObject) paramObj.get(paramKey);
							Iterator<String> valueKeys = valueObj.keys();
							while (valueKeys.hasNext()) {
								String valueKey = valueKeys.next();
								// Nested keys are stored with the parent prefix: param "a" holding
								// {"1": x} becomes "a" -> {"a.1": x}. getKeys and getValue depend
								// on that prefix.
								valuesMap.put(paramKey + PARAM_SEPARATOR + valueKey, valueObj.get(valueKey));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Create a copy of the parameter map.
	 * @param origMap original map that is to be copied
	 * @return the copied map
	 */
	private Map<String,Object> copyMap(Map<String,Object> origMap) {
		
		// Nested maps are copied recursively so that process can rewrite values without altering
		// the loaded config. Other values are shared, and null values are dropped.
		Map<String,Object> newMap = new HashMap<>();
	
		Set<String> keySet = origMap.keySet();
		for (String key: keySet) {
			if (origMap.get(key) instanceof String) {
				newMap.put(key, origMap.get(key));
			} else if (origMap.get(key) instanceof Map) {
				newMap.put(key, copyMap((Map<String,Object>) origMap.get(key)));
			} else {
				if (origMap.get(key) != null) {
					newMap.put(key, origMap.get(key));
				}
			}
		}
		return newMap;
	}
	
	/**
	 * Process the given player's configuration and place in the processed map
	 * @param playerId player id of the player for which the configuration is processed
	 * @param moduleName name of the module which is to be processed
	 * @param metadata metadata map provided from the player
	 * @param defaults a map of default value
	 * @param overrides a map of override values
	 * @throws Exception
	 */
	public void process(final String playerId, String moduleName, Map<String, Object> metadata, Map<String, Object> defaults, Map<String, Object> overrides) throws Exception {
		
		// A player with no config of its own falls back to the config stored under
		// "AVIA.playerConfig".
		if (moduleMap.get(playerId) == null && moduleMap.get("AVIA.playerConfig") == null) {
			throw new Exception(ERROR_NO_CONFIG_LOADED);
		}	

		// See if there is a module configuration for the given player id, if not, then fall back to the default
		Map<String,Object> configMap = moduleMap.get(playerId);
		if (configMap == null) {
			configMap = moduleMap.get("AVIA.playerConfig");
		}
		if (configMap == null) {
			return;
		}
		
		// Modules absent from the config are silently skipped.
		if (configMap.get(moduleName) != null) {
			
			if (metadata == null) {
				metadata = new HashMap<>();
			}			
			if (defaults == null) {
				defaults = new HashMap<>();
			}
			if (overrides == null) {
				overrides = new HashMap<>();
			}
			
			// Create just one merged map for parsing
			HashMap<String, Object> mergedMaps = ConfigParser.combineMaps(defaults, metadata, overrides);
			
			// For each one of the module names, grab them, iterate through them, and create a parameter map
			// If the value is a string, attempt to parse the value and add to parameter map.
			// If the value is another map, then parse all the values in the map and add to the parameter map
			Map<String,Object> paramMap = copyMap((Map<String,Object>) configMap.get(moduleName));			
			Set<String> valueSet = paramMap.keySet();
			// Only existing keys get new values here, so the HashMap is not structurally changed
			// and iterating its key set stays valid. Adding or removing keys inside this loop
			// would break iteration.
			for (String key: valueSet) {
				Object obj = paramMap.get(key);
				if (obj instanceof String) {
					// Parse the value in the string at runtime
					paramMap.put(key, ConfigParser.parse((String) obj, mergedMaps));
				} else if (obj instanceof Map) {
					// Go through the values in the map and parse the contents and replace them in the temp map
					Map<String,Object> tempMap = (Map<String,Object>) obj;
					Set<String> tempSet = tempMap.keySet();
					for (String tempKey: tempSet) {
						Object tempObj = tempMap.get(tempKey);
						if (tempObj instanceof String) {
							tempMap.put(tempKey, ConfigParser.parse((String) tempObj, mergedMaps));
						}
					}
				} else if (obj != null) {
					paramMap.put(key, obj);
				}
			}
			
			// Store the processed parameter map in the processed map
			if (processedMap.get(playerId) == null) {
				HashMap<String, Map<String, Object>> moduleMap = new HashMap<>();
				processedMap.put(playerId, moduleMap);
			}
			// A later call for the same module replaces the earlier processed result.
			processedMap.get(playerId).put(moduleName, paramMap);
		} 
	}
	
	/**
	 * get the specific value from the processed map 
	 * @param playerId player id of the player to extract value for
	 * @param moduleName name of the module where the value belongs
	 * @param key key of the value
	 * @param defaultValue default value if not found in the processed map
	 * @param isParsable whether double quotes in string values are to be escaped
	 * @return Value object as stored in the processed map
	 * @throws Exception
	 */
	public Value getValue(String playerId, String moduleName, String key, Object defaultValue, boolean isParsable) throws Exception {

		// Unlike process, this has no fallback to "AVIA.playerConfig": process must already have
		// run for this player.
		if (processedMap.get(playerId) == null) {
			throw new Exception(ERROR_NO_PROCESSED_CONFIG);
		}
		
		Value value = null;

		Map<String,Map<String,Object>> valueParamMap = processedMap.get(playerId);
		if (valueParamMap == null) {
			return null;
		}
			
		if (valueParamMap.get(moduleName) != null) {
			Map<String, Object> moduleMap = valueParamMap.get(moduleName);
			if (moduleMap != null) {
				// Either the key has multiple values such as a.1, a.1.* or a.1.*.*, or is a 
				// simple standard key such as a.1. 
				String basekey;
				// For values with multiple values such as a.1.*, a.1.*.*, get the base key
				if (key.contains(PARAM_SEPARATOR)) {
					// The base key is the text before the first separator, so "a.1.x" gives "a".
					// If that entry is a map, the full key is looked up inside it; otherwise the
					// full key is looked up in the module map itself.
					basekey = key.substring(0, key.indexOf(PARAM_SEPARATOR));
				} else {
					basekey = key;
				}
				if (moduleMap.get(basekey) != null) {
					Object mapObj = moduleMap.get(basekey);
					Map<String,Object> valueMap = mapObj instanceof Map? (Map<String,Object>) mapObj: moduleMap;
					
					// Get Value wrapped using the internally defined type, if any
					Value v = getValueInternal(playerId, moduleName, moduleTypeMap, key, valueMap);
					if (v != null) {
						value = v;
					}
				}
			}
		}
		
		// With no stored value, the caller's default is used, or "undefined" if that is null as
		// well.
		if (value == null) {
			if (defaultValue != null) {
				value = new Value(defaultValue);
			} else {
				value = new Value(UNDEFINED_VALUE);
			}
		}
		
		// 100 is the string value type
		if (isParsable && value.getType() == Value.VALUE_STRING) {
			String stringValue = (String)value.getValue();
			if (stringValue.contains("\"")) {
				stringValue = stringValue.replace("\"", "\\\"");
				value = new Value(value.getType(), stringValue);
			}
		}		
		return value;
	}
	
	
	private Value getValueInternal(String playerId, String moduleName, Map<String,Map<String,Map<String,String>>> map, String key, Map<String,Object> valueMap) {
		
		// Types fall back to the "AVIA.playerConfig" entry, just as parameters do in process.
		Map<String,Map<String,String>> typeMap = map.get(playerId);
		if (typeMap == null) {
			typeMap = map.get("AVIA.playerConfig");
		}
		
		if (typeMap != null && typeMap.get(moduleName) != null) {
			Map<String,String> moduleTypeMap = typeMap.get(moduleName);
			Object obj = valueMap.get(key);
			
			if (moduleTypeMap == null) {
				return new Value(obj);
			}
			
			String actualKey;
			if (key.contains(PARAM_SEPARATOR)) {
				// The type lookup uses the text after the first separator: "a.1.x" is looked up as
				// "1.x". The entries must be declared that way under dataType.
				actualKey = key.substring(key.indexOf(PARAM_SEPARATOR) + 1);
			} else {
				actualKey = key;
			}
			if (moduleTypeMap.get(actualKey) != null) {
				String type = moduleTypeMap.get(actualKey);
				if (type != null && obj != null) {
					// "undefined" for a typed key becomes 0, false or 0f, never a parse error.
					if (obj.equals(UNDEFINED_VALUE)) {
						switch (type) {
							case TYPE_INTEGER:
								return new Value(Integer.valueOf(UNDEFINED_INTEGER_VALUE));
							case TYPE_BOOLEAN:
								return new Value(Boolean.valueOf(UNDEFINED_BOOLEAN_VALUE));
							case TYPE_FLOAT:
								return new Value(Float.valueOf(UNDEFINED_FLOAT_VALUE));
						}
					} else {
						AviaLog.d("Tracking Config Value: Player=" + playerId + ", Module=" + moduleName + ", Param=" + key + ", Type=" + type);
						switch (type) {
							case TYPE_INTEGER:
								// Integer.valueOf throws NumberFormatException for text such as
								// "1.5" or "abc", and that exception leaves getValue.
								// Boolean.valueOf yields false for anything but "true" in any
								// case. An unrecognised type name falls through to the untyped
								// conversion below.
								return new Value(Integer.valueOf(String.valueOf(obj)));
							case TYPE_BOOLEAN:
								return new Value(Boolean.valueOf(String.valueOf(obj)));
							case TYPE_FLOAT:
								return new Value(Float.valueOf(String.valueOf(obj)));
						}
					}
				} else {
					return new Value(obj);
				}						
			}
		}
		
		// Values without a declared type are wrapped by their runtime class. Null or a map gives
		// null, so the caller's default applies.
		Object obj = valueMap.get(key);
		if (obj instanceof String) {
			return new Value((String) obj);
		} else if (obj instanceof Boolean) {
			return new Value((Boolean) obj);
		} else if (obj instanceof Integer) {
			return new Value((Integer) obj);
		} else if (obj instanceof Float) {
			return new Value((Float) obj);
		} else if (obj instanceof Number) {
			return new Value(obj);
		}
		return null;
	}
	
	/**
	 * Return a list of keys matching the provided start of string
	 * @param playerId player id of the player to look up keys for
	 * @param moduleName name of the module where the keys belong
	 * @param keyStartsWith start of the keys to return
	 * @return list of matching keys
	 */
	public List<String> getKeys(String playerId, String moduleName, String keyStartsWith) {
		
		List<String> returnList = new ArrayList<>();

		try {			
			Map<String, Map<String,Object>> valueParamMap = processedMap.get(playerId);
			if (valueParamMap == null) {
				return returnList;
			}
			Map<String,Object> moduleMap = valueParamMap.get(moduleName);
			if (moduleMap == null) {
				return returnList;
			}
			// keyStartsWith must be a base key whose value is a map. Its entries already carry
			// that prefix, so every non-null entry matches. Errors are logged and yield an empty
			// list.
			Object mapObj = moduleMap.get(keyStartsWith);
			if (mapObj instanceof Map) {
				Map<String,Object> valueMap = (Map<String,Object>) mapObj;
				Set<String> keys = valueMap.keySet();
				for (String key: keys) {
					if (key.startsWith(keyStartsWith) && valueMap.get(key) != null) {
						returnList.add(key);
					}
				}
			}
		} catch (Exception e) {
			AviaLog.e(e);
		}
		
		return returnList;
	}
	
	
	/**
	 * Unloads the content based on the player id
	 * @param playerId player id of the player whose content is unloaded
	 */
	public void unload(String playerId) {

		// The URL content cache is cleared for every player, not only this one, so the next URL
		// load fetches again.
		configurationContentMap.clear();
		moduleMap.remove(playerId);
		moduleTypeMap.remove(playerId);
		processedMap.remove(playerId);
	}
	
}
