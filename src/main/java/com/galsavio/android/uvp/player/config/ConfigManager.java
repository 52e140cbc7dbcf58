package com.galsavio.android.uvp.player.config;

import com.galsavio.android.uvp.player.config.dao.Module;
import com.galsavio.android.uvp.player.core.util.Util;
import com.galsavio.android.uvp.player.dao.UVPEvent;
import com.galsavio.android.uvp.player.exception.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// ============================================================================
/**
 * Instantiates configuration data from a configuration file. Once loaded, you can sort it
 * by modules or by categories.
 * 
 * Sample content:
 * <?xml version="1.0" encoding="utf-8"?>
 * <modules >
 *   <module name="Download Module" category="extensions" enabled="false">
 *     <params>
 *       <param name="location" value="http://www.google.com"/>
 *       <param name="size" value="10"/>
 *       <param name="duration" value="60"/>
 *     </params>
 *   </module>
 * </modules>
 */
// ============================================================================

public final class ConfigManager {

//  Constants
//////////////

	/**
	 * The XML config tag used to identify a UVP module.
	 */
	private static final String UVP_MODULE_TAG = "module";

	/**
	 * The XML config tag used to identify the parameters of a UVP module.
	 */
	private static final String UVP_MODULE_PARAMS_TAG = "params";

	/**
	 * The XML config tag used to identify a module parameter.
	 */
	private static final String UVP_MODULE_PARAM_TAG = "param";

	/**
	 * The XML config tag used to identify a module's 'name' attribute.
	 */
	private static final String UVP_MODULE_NAME_ATTRIBUTE_TAG = "name";

	/**
	 * The XML config tag used to identify a module's 'enabled' attribute.
	 */
	private static final String UVP_MODULE_ENABLED_ATTRIBUTE_TAG = "enabled";

	/**
	 * The XML config tag used to identify a module parameter's 'name' attribute.
	 */
	private static final String UVP_MODULE_PARAM_NAME_ATTRIBUTE_TAG = "name";

	/**
	 * The XML config tag used to identify a module parameter's 'value' attribute.
	 */
	private static final String UVP_MODULE_PARAM_VALUE_ATTRIBUTE_TAG = "value";

	/**
	 * The XML config tag used to identify a module's 'category' attribute.
	 */
	private static final String UVP_MODULE_CATEGORY_ATTRIBUTE_TAG = "category";

	/**
	 * The XML config tag used to identify a module's 'modules' section.
	 */
	private static final String UVP_MODULES_TAG = "modules";

	/**
	 * The allowed 'enabled' attribute value - true.
	 */
	private static final String UVP_MODULE_ENABLED_TRUE_TAG = "true";

	/**
	 * The allowed 'enabled' attribute value - yes.
	 */
	private static final String UVP_MODULE_ENABLED_YES_TAG = "y";

//  Statics
////////////

	/**
	 * The singleton instance.
	 */
	private static ConfigManager configManager = null;

//  Variables
//////////////

	/**
	 * Config file content stored by key.
	 */
	private final Map<String, String> contentMap = new HashMap<String, String>();
	
	/**
	 * List of generic UVP modules stored by name.
	 */
	private final Map<String, Map<String, Module>> moduleMapByName = new HashMap<String, Map<String, Module>>();

	/**
	 * List of generic UVP modules stored by category.
	 */
	private final Map<String, Map<String, List<Module>>> moduleMapByCategory = new HashMap<String, Map<String, List<Module>>>();
	
//  Constructors
/////////////////
	
	/**
	 * Default constructor.
	 */
	ConfigManager() {
	}

//  Cleanup
////////////

	/*--------------------------------------------------------------------------
	 * cleanup
	 *------------------------------------------------------------------------*/
	/**
	 * Destroys any initialized data.
	 */
	public void cleanup() {
	}

//  Accessors and Mutators
///////////////////////////

	/*--------------------------------------------------------------------------
	 * getInstance
	 *------------------------------------------------------------------------*/
	/**
	 * Retrieves the ConfigManager instance
	 * @return ConfigManager
	 */
	public static ConfigManager getInstance() {
		
		// Creation is locked so two threads cannot each build an instance. The read after the
		// block is outside the lock but sees a value that never changes once set.
		synchronized (ConfigManager.class) {
			if (configManager == null)
				configManager = new ConfigManager();
		}
		return configManager;
	}

	/*--------------------------------------------------------------------------
	 * setContent
	 *------------------------------------------------------------------------*/
	/**
	 * Sets the content
	 * @param key The content key for example, "AVIA.playerConfig"
	 * @param content The config file content
	 */
	public void setContent(String key, String content)
	{
		contentMap.put(key, content);
	}

	/*--------------------------------------------------------------------------
	 * sendLoadCompletedEvent
	 *------------------------------------------------------------------------*/
	/**
	 * Sends a load-completed event notification.
	 * @param playerId The id of the player the event is for
	 */
	public void sendLoadCompletedEvent(String playerId)
	{
		UVPEvent event = new UVPEvent(playerId, UVPEvent.EVENT_CONFIGURATIONS, UVPEvent.EVENT_SUB_READY);
		Util.sendEventNotification(event);
	}

	/*--------------------------------------------------------------------------
	 * loadJSON
	 *------------------------------------------------------------------------*/
	/**
	 * Load config data from JSON content.
	 *
	 * @param key The content key for example, "AVIA.playerConfig"
	 * @param content The config file content
	 * @throws Exception An error occurred while loading the contents.
	 */
	public void loadJSON(String key, String content) throws Exception {

		// Null content is ignored without touching stored content or modules.
		if (content == null)
			return;
		
		// Raw content is stored before parsing, so it stays retrievable through getContent even if
		// parsing throws midway.
		contentMap.put(key, content);

		JSONObject rootObject = new JSONObject(content);
		// Two shapes are accepted: an object with a "modules" array of module objects, or an
		// object whose own keys are module names.
		if (rootObject.has("modules")) {

			JSONArray modulesArray = rootObject.getJSONArray("modules");
			for (int j = 0; j < modulesArray.length(); j++) {
				// A non-object array entry throws ClassCastException and stops the load; modules
				// already added stay in place.
				JSONObject currentModuleObject = (JSONObject) modulesArray.get(j);
				if (currentModuleObject != null) {

					// Get the module name
					String currentModuleName = currentModuleObject
							.getString(UVP_MODULE_NAME_ATTRIBUTE_TAG);

					// If the module already exist, go to the next one.
					if (moduleMapByName.get(key) != null && moduleMapByName.get(key).get(currentModuleName) != null)
						continue;

					// Get the module category
					String currentModuleCategory = currentModuleObject
							.getString(UVP_MODULE_CATEGORY_ATTRIBUTE_TAG);

					// Get the enabled attribute
					String currentModuleEnabled = currentModuleObject
							.getString(UVP_MODULE_ENABLED_ATTRIBUTE_TAG);

					// Build the module
					Module currentModule = new Module(currentModuleName,
							currentModuleCategory);
					// Enabled is a case-insensitive prefix match, so "True" and "true-ish" count
					// as enabled while "yes" does not. The XML loader tests a different prefix.
					currentModule.setEnabledFlag(currentModuleEnabled
							.toLowerCase().startsWith(
									UVP_MODULE_ENABLED_TRUE_TAG));

					// Handle parameters
					JSONArray submodulesArray = currentModuleObject
							.getJSONArray(UVP_MODULE_PARAMS_TAG);
					// Each param needs both name and value; getString throws if either is missing.
					for (int k = 0; k < submodulesArray.length(); k++) {
						JSONObject param = (JSONObject) submodulesArray.get(k);
						if (param != null)
							currentModule.setParameter(
									param.getString(UVP_MODULE_PARAM_NAME_ATTRIBUTE_TAG),
									param.getString(UVP_MODULE_PARAM_VALUE_ATTRIBUTE_TAG));
					}

					// Modules are grouped under the content key, so several configs can hold
					// modules with the same name side by side.
					Map<String, Module> moduleMap = moduleMapByName.get(key);
					if (moduleMap == null) {
						moduleMap = new HashMap<String, Module>();
						moduleMapByName.put(key, moduleMap);
					}
					moduleMap.put(currentModule.getName(), currentModule);

					Map<String, List<Module>> categoryList = moduleMapByCategory.get(key);
					if (categoryList == null) {
						categoryList = new HashMap<String, List<Module>>();
						moduleMapByCategory.put(key, categoryList);
					}

					// Category lists keep load order and are created on first use.
					List<Module> modules = categoryList.get(currentModule.getCategory());
					if (modules == null) {
						modules = new ArrayList<Module>();
						categoryList.put(currentModule.getCategory(), modules);
					}
					modules.add(currentModule);
				}
			}
		}
		else
		{
			// Retrieve module names
			JSONArray modulesArray = rootObject.names();
			// An empty root object has no names and loads nothing.
			if (modulesArray == null)
				return;

			// Scan all modules
			for (int i = 0; i < modulesArray.length(); i++) {
				
				// Get the current module name
				String currentModuleName = (String) modulesArray.get(i);

				// Retrieve the module object
				JSONObject currentModuleObject = (JSONObject) rootObject
						.get(currentModuleName);

				// If the module already exist, go to the next one.
				if (moduleMapByName.get(key) != null && moduleMapByName.get(key).get(currentModuleName) != null)
					continue;

				// Get the module category
				String currentModuleCategory = currentModuleObject
						.getString(UVP_MODULE_CATEGORY_ATTRIBUTE_TAG);

				// Get the enabled attribute
				String currentModuleEnabled = currentModuleObject
						.getString(UVP_MODULE_ENABLED_ATTRIBUTE_TAG);

				// Build the module
				Module currentModule = new Module(currentModuleName,
						currentModuleCategory);
				// Same enabled rule as the array shape: case-insensitive prefix "true".
				currentModule.setEnabledFlag(currentModuleEnabled
						.toLowerCase().startsWith(UVP_MODULE_ENABLED_TRUE_TAG));

				// Handle parameters
				JSONObject submodulesObjects = (JSONObject) currentModuleObject
						.get(UVP_MODULE_PARAMS_TAG);
				// Here params is an object whose keys are the parameter names. When it is empty,
				// names() is null and the module is loaded without parameters.
				JSONArray submodulesArray = submodulesObjects.names();
				if (submodulesArray != null)
				for (int j = 0; j < submodulesArray.length(); j++) {

					// Get the parameter name
					String name = (String) submodulesArray.get(j);
					// Values are read with getString, so numbers and booleans are stored in their
					// string form.
					currentModule.setParameter(name, submodulesObjects
							.getString(name));
				}

				// Indexing below follows the same steps as the array branch.
				Map<String, Module> moduleMap = moduleMapByName.get(key);
				if (moduleMap == null) {
					moduleMap = new HashMap<String, Module>();
					moduleMapByName.put(key, moduleMap);
				}
				moduleMap.put(currentModule.getName(), currentModule);

				Map<String, List<Module>> categoryList = moduleMapByCategory.get(key);
				if (categoryList == null) {
					categoryList = new HashMap<String, List<Module>>();
					moduleMapByCategory.put(key, categoryList);
				}

				List<Module> modules = categoryList.get(currentModule.getCategory());
				if (modules == null) {
					modules = new ArrayList<Module>();
					categoryList.put(currentModule.getCategory(), modules);
				}
				modules.add(currentModule);
			}
		}
	}


	/*--------------------------------------------------------------------------
	 * loadXML
	 *------------------------------------------------------------------------*/
	/**
	 * Load config data from flat XML content.
	 * 
	 * @param key The content key for example, "AVIA.playerConfig"
	 * @param content Config file content.
	 * @throws Exception An error occurred building the XML DOM.
	 */
	public void loadXML(String key, String content) throws Exception
	{
		// Null content is ignored, as in loadJSON.
		if (content == null)
			return;
		
		// Raw content is kept even if the DOM parse below fails.
		contentMap.put(key, content);
		
		// Set up DOM parsing to load the config file
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities; not every parser supports these features
		fact.setExpandEntityReferences(false);
		// Not every parser supports these features, so refusal is tolerated and parsing goes ahead
		// with the entity-expansion setting alone.
		try {
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		DocumentBuilder builder = fact.newDocumentBuilder();
		// getBytes uses the platform default charset. The XML declaration's encoding is applied by
		// the parser to those bytes.
		Document doc = builder.parse(new ByteArrayInputStream(content.getBytes()));

		// Get the module list
		NodeList moduleList = doc.getElementsByTagName(UVP_MODULE_TAG);
		// getElementsByTagName finds module elements at any depth, not only directly under
		// modules.
		if (moduleList.getLength() > 0)
		{
			// Process all modules
			for (int i = 0; i < moduleList.getLength(); i++) {
				
				// Get the current module
				Node module = moduleList.item(i);
				// Guards against non-element nodes before the cast below.
				if (module.getNodeType() != Node.ELEMENT_NODE || !module.getNodeName().equals(UVP_MODULE_TAG))
					continue;
				Element moduleElement = (Element) module;

				// Get the module name
				String currentModuleName = moduleElement.getAttribute(UVP_MODULE_NAME_ATTRIBUTE_TAG);
				
				// If the module already exist, go to the next one.
				if (moduleMapByName.get(key) != null && moduleMapByName.get(key).get(currentModuleName) != null)
					continue;

				// Get the module category
				String currentModuleCategory = moduleElement.getAttribute(UVP_MODULE_CATEGORY_ATTRIBUTE_TAG);

				// Get the enabled attribute
				String currentModuleEnabled = moduleElement.getAttribute(UVP_MODULE_ENABLED_ATTRIBUTE_TAG);

				// Build the module
				Module currentModule = new Module(currentModuleName, currentModuleCategory);
				// In XML, enabled counts when it starts with "y" in any case, so "yes" and "Y"
				// enable the module while "true" does not.
				if (currentModuleEnabled != null)
					currentModule.setEnabledFlag(currentModuleEnabled.toLowerCase().startsWith(UVP_MODULE_ENABLED_YES_TAG));
				else
					currentModule.setEnabledFlag(false);

				// Handle parameters
				NodeList moduleChildList = moduleElement.getChildNodes();			
				for (int k = 0; k < moduleChildList.getLength(); k++)
				{
					// Get the current module parameter
					Node moduleChild = moduleChildList.item(k);
					
					// Only params elements that are direct children of the module are read, and
					// all of them are merged. A later param with the same name is applied after an
					// earlier one.
					if (moduleChild.getNodeType() == Node.ELEMENT_NODE && moduleChild.getNodeName().equals(UVP_MODULE_PARAMS_TAG))
					{
						NodeList moduleParamList = ((Element)moduleChild).getChildNodes();
						for (int l = 0; l < moduleParamList.getLength(); l++) 
						{
							// Get the current module param
							Node moduleParam = moduleParamList.item(l);
							
							if (moduleParam.getNodeType() == Node.ELEMENT_NODE && moduleParam.getNodeName().equals(UVP_MODULE_PARAM_TAG))
							{
								Element moduleParamElement = (Element) moduleParam;
								// A missing name or value attribute yields an empty string, not
								// null.
								currentModule.setParameter(moduleParamElement.getAttribute(UVP_MODULE_PARAM_NAME_ATTRIBUTE_TAG), moduleParamElement.getAttribute(UVP_MODULE_PARAM_VALUE_ATTRIBUTE_TAG));								
							}
						}
					}
				}

				// Add the module to the list
				if (moduleMapByName.get(key) == null)
				{
					moduleMapByName.put(key, new HashMap<String, Module>());
				}
				// Indexing by key, then name, then category follows the same pattern as loadJSON.
				moduleMapByName.get(key).put(currentModule.getName(), currentModule);

				// Add the module to the category
				if (moduleMapByCategory.get(key) == null)
				{
					moduleMapByCategory.put(key, new HashMap<String, List<Module>>());
				}
				if (moduleMapByCategory.get(key).get(currentModule.getCategory()) == null)
				{
					moduleMapByCategory.get(key).put(currentModule.getCategory(), new ArrayList<Module>());
				}
				moduleMapByCategory.get(key).get(currentModule.getCategory()).add(currentModule);
			}
		}
	}
	

	/*--------------------------------------------------------------------------
	 * getContent
	 *------------------------------------------------------------------------*/
	/**
	 * Retrieves the content
	 * @param key The content key for example, "AVIA.playerConfig"
	 * @return String the content Returns the AVIA.playerConfig if the key doesn't exist.
	 */
	public String getContent(String key)
	{
		// Unknown keys fall back to the default "AVIA.playerConfig" content; null only if that is
		// also absent.
		String content = contentMap.get(key);
		if (content == null) {
			// Return the default
			return contentMap.get("AVIA.playerConfig");
		}
		return content;
	}
	
	/*--------------------------------------------------------------------------
	 * getModules
	 *------------------------------------------------------------------------*/
	/**
	 * List the modules indexed by name.
	 *
	 * @param key The content key for example, "AVIA.playerConfig"
	 * @return A Map object containing modules by name.
	 */
	public Map<String, Module> getModules(String key)
	{
		// Returns the live map, not a copy, so callers' changes affect stored modules.
		Map<String, Module> moduleMap = moduleMapByName.get(key);
		if (moduleMap == null)
				return  moduleMapByName.get("AVIA.playerConfig");
		return moduleMap;
	}

	/*--------------------------------------------------------------------------
	 * getModules
	 *------------------------------------------------------------------------*/
	/**
	 * List all the modules indexed by all keys.
	 *
	 * @return A list of Map objects containing modules by name.
	 */
	public List<Map<String, Module>> getModules()
	{
		// Order follows HashMap key iteration and is not stable across loads.
		List<Map<String, Module>> moduleList = new ArrayList<Map<String, Module>>();
		for (String key : moduleMapByName.keySet() )
		{
			moduleList.add(moduleMapByName.get(key));
		}
		return moduleList;
	}

	/*--------------------------------------------------------------------------
	 * getModuleByName
	 *------------------------------------------------------------------------*/
	/**
	 * Retrieve a given module by its name.
	 * 
	 * @param key The content key for example, "AVIA.playerConfig"
	 * @param name The module's name.
	 * @return A generic Module object if a module was found with the given name.
	 */
	public Module getModuleByName(String key, String name)
	{
		// Lookup order: the given key, then the default key if the key is unknown. When the name
		// is missing from a known non-default key, the default key is searched too.
		Map<String, Module> moduleMap = moduleMapByName.get(key);
		if (moduleMap == null) {
			moduleMap = moduleMapByName.get("AVIA.playerConfig");
		}
		
		if (moduleMap != null)
		{
			if (moduleMap.get(name) != null)
				return moduleMap.get(name);
			else if (!key.equals("AVIA.playerConfig")) {
				// Recursion stops after one step, because the default key never recurses again.
				return getModuleByName("AVIA.playerConfig", name);
			}
		}		
		return null;
	}
	
	/*--------------------------------------------------------------------------
	 * getModulesByCategory
	 *------------------------------------------------------------------------*/
	/**
	 * List a collection of modules indexed by a given category
	 * @param key The content key for example, "AVIA.playerConfig"
	 * @param category The category to retrieve modules by.
	 * @return A collection of modules that match the given category.
	 */
	public List<Module> getModulesByCategory(String key, String category)
	{
		// Same fallback rules as getModuleByName, applied to category lists. The returned list is
		// the live stored list.
		Map<String, List<Module>> categoryMap = moduleMapByCategory.get(key);
		if (categoryMap == null) {
			categoryMap = moduleMapByCategory.get("AVIA.playerConfig");
		}
		
		if (categoryMap != null)
		{
			if (categoryMap.get(category) != null)
				return categoryMap.get(category);
			else if (!key.equals("AVIA.playerConfig")) {
				return getModulesByCategory("AVIA.playerConfig", category);
			}
		}		
		return null;
	}
	
	/*--------------------------------------------------------------------------
	 * addModule
	 *------------------------------------------------------------------------*/
	/**
	 * Add a new Module to the list.
	 * 
	 * @param module The Module to be added.
	 */
	public void addModule(Module module)
	{
		// Modules added without a key go under the default "AVIA.playerConfig" key.
		addModule("AVIA.playerConfig", module);
	}
	
	/*--------------------------------------------------------------------------
	 * addModule
	 *------------------------------------------------------------------------*/
	/**
	 * Add a new Module to the list.
	 *
	 * @param key The content key for example, "AVIA.playerConfig"
	 * @param module The Module to be added.
	 */
	public void addModule(String key, Module module)
	{
		// Add the module to the list
		if (moduleMapByName.get(key) == null)
		{
			moduleMapByName.put(key, new HashMap<String, Module>());
		}
		// A module with an existing name replaces the name entry, but the category list below
		// gains a second entry.
		moduleMapByName.get(key).put(module.getName(), module);

		// Add the module to the category
		if (moduleMapByCategory.get(key) == null)
		{
			moduleMapByCategory.put(key, new HashMap<String, List<Module>>());
		}
		List<Module> modules = moduleMapByCategory.get(key).get(module.getCategory());
		if (modules == null)
		{
			modules = new  ArrayList<Module>();
			moduleMapByCategory.get(key).put(module.getCategory(), modules);
		}
		// Appends without removing any earlier entry of the same name.
		modules.add(module);
	}
	
	/*--------------------------------------------------------------------------
	 * updateModule
	 *------------------------------------------------------------------------*/
	/**
	 * Update a Module that is already listed. If the module isn't in the list,
	 * an exception will be thrown.
	 *
	 * @param module The Module to be updated.
	 * @throws ConfigurationException An error occurred while updating the module.
	 */
	public void updateModule(Module module) throws ConfigurationException
	{
		try
		{
			// Wraps any unexpected runtime error from the keyed update as a
			// ConfigurationException; ConfigurationException itself passes through unchanged.
			updateModule("AVIA.playerConfig", module);
		}
		catch (ConfigurationException config) {
			throw config;
		}
		catch (Exception ex) {
			throw new ConfigurationException(ex.getMessage(), ex);
		}
	}
	
	/*--------------------------------------------------------------------------
	 * updateModule
	 *------------------------------------------------------------------------*/
	/**
	 * Update a Module that is already listed. If the module isn't in the list,
	 * an exception will be thrown.
	 *
	 * @param key The content key for example, "AVIA.playerConfig"
	 * @param module The Module to be updated.
	 * @throws ConfigurationException An error occurred while updating the module.
	 */
	public void updateModule(String key, Module module) throws ConfigurationException
	{
		String contentKey = key;
		
		// Add the module to the list
		if (moduleMapByName.get(contentKey) == null)
		{
			// An empty map is created for an unknown key even when the update then falls back to
			// the default key or throws.
			moduleMapByName.put(contentKey, new HashMap<String, Module>());
		}
		// A name missing under the given key is looked up under the default key. The update then
		// targets that key, and it throws only if the name is absent there too.
		if (moduleMapByName.get(contentKey).get(module.getName()) == null)
		{
			if (moduleMapByName.get("AVIA.playerConfig") == null) {
				throw new ConfigurationException("Module with name does NOT exist. CANNOT Update.", null);

			}
			else if (moduleMapByName.get("AVIA.playerConfig").get(module.getName()) == null) {
				throw new ConfigurationException("Module with name does NOT exist. CANNOT Update.", null);
			}
			contentKey = "AVIA.playerConfig";
		}
		moduleMapByName.get(contentKey).put(module.getName(), module);

		// Replace the module in its category
		List<Module> modules = moduleMapByCategory.get(contentKey).get(module.getCategory());
		if (modules == null)
		{
			modules = new ArrayList<Module>();
			moduleMapByCategory.get(contentKey).put(module.getCategory(), modules);
		}
		Module currentModule = null;
		// Matching is by name, so the old entry is swapped out and the list keeps one entry per
		// name when it had at most one before.
		for (Module mod : modules)
		{
			if (mod.getName().equals(module.getName()))
			{
				currentModule = mod;
				break;
			}
		}
		if (currentModule != null)
			modules.remove(currentModule);
		// The updated module is appended at the end, so its position in the category list changes.
		modules.add(module);
	}
	
	/*--------------------------------------------------------------------------
	 * getActivePlayers
	 *------------------------------------------------------------------------*/
	/**
	 * Retrieves the players that are currently loaded
	 * @return List<String> List of keys of the active players
	 */
	public List<String> getActivePlayers()
	{
		// Create a result list
		return new ArrayList<String>(moduleMapByName.keySet());
	}
}
