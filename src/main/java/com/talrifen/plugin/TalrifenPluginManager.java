/*
 * Keeps a registry of plugin names mapped to plugin classes, creates plugin and view instances
 * from it by reflection, and runs queued plugin commands on one background worker thread. The
 * registry is filled in order: built-in classes in the constructor, then res/xml/plugins.xml, then
 * any later load or addPluginConfig call, and an entry with an existing name replaces the older
 * one. Live instances are kept by object id in two maps, one for plain plugins and one for views.
 * Events from plugins go back through PluginCallback to Native.SendDeviceEvent on the platform
 * thread. createInstance must run before getInstance returns anything but null.
 */
package com.talrifen.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.talrifen.Native;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class  TalrifenPluginManager {

    private final static String LOG_TAG = "TalrifenPluginManager";

    /**
     * Singleton set once by createInstance; null until then.
     */
    private static TalrifenPluginManager    INSTANCE;

    /**
     * Pairs a class with a name. The name stored here can differ from the registry key, as with
     * key "Vibrator" and name "Vibrate"; newPluginObject and newPluginView label instances with
     * the key, not this name.
     */
    protected class PluginConfig {

        private Class<? extends TalrifenIPlugin> pluginClass;
        private String name;

        protected PluginConfig(String name, Class<? extends TalrifenIPlugin> pluginClass)
        {
            this.name = name;
            this.pluginClass = pluginClass;
        }

        public Class<? extends TalrifenIPlugin> getPluginClass() {
            return pluginClass;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Parser-neutral state machine shared by the SAX path and the pull-parser path. Only a plugin
     * element nested inside a pluginConfig element registers a class. Tag names are compared
     * without regard to case, and a second plugin tag opened before the first one closes is
     * ignored.
     */
    protected class PluginConfigHandler {

        private Map<String, PluginConfig> pluginConfigs;

        private boolean startedPluginConfig;
        private boolean startedPlugin;

        public PluginConfigHandler(Map<String, PluginConfig> pluginConfigs)
        {
            // The map passed in is the manager's live registry, so each registration lands there
            // at once and overwrites any entry of the same name.
            this.pluginConfigs = pluginConfigs;
        }

        /**
         * Resets both flags, so state left from an earlier document cannot leak into this one.
         */
        public void startDocument() {

            startedPluginConfig = false;
            startedPlugin = false;
        }

        public void startTag(String name, Map<String, String> attrs) {

            // Example: for <pluginConfig><plugin name="A" class="x.A"/></pluginConfig>, the outer
            // tag sets startedPluginConfig and the inner tag registers A. A plugin tag outside
            // pluginConfig matches neither branch and is skipped.
            if(startedPluginConfig && startedPlugin == false && name.compareToIgnoreCase(Constant.PLUGIN) == 0) {
                // <plugin name="..." class="..."></plugin>
                startedPlugin = true;
                String pluginName = attrs.get(Constant.NAME);
                String className = attrs.get(Constant.CLASS);
                String _view = attrs.get(Constant.VIEW);
                boolean isView = (_view != null && _view.equalsIgnoreCase(Constant.TRUE));
                try {
                    // Uses the manager's own class loader, so plugin classes must be visible to
                    // the loader that loaded this class.
                    ClassLoader modulesLoader = TalrifenPluginManager.class.getClassLoader();
                    Class<?> pluginClass = modulesLoader.loadClass(className);
                    if(pluginClass != null) {
                        // The class is not checked against TalrifenIPlugin here, because the
                        // generic cast is unchecked; a wrong class fails only later, when an
                        // instance is created and cast.
                        pluginConfigs.put(pluginName, new PluginConfig(pluginName, (Class<? extends TalrifenIPlugin>) pluginClass));
                    }
                } catch (ClassNotFoundException e) {
                    // A missing class is logged and skipped; the parse goes on with the next
                    // element.
                    e.printStackTrace();
                    Log.e(LOG_TAG, "Plugin class not found", e);
                }
            } else if(startedPluginConfig == false && name.compareToIgnoreCase(Constant.PLUGIN_CONFIG) == 0) {
                // <pluginConfig>
                startedPluginConfig =  true;
            }
        }

        public void endTag(String name) {

            // A closing plugin tag only clears startedPlugin, so further plugin siblings inside
            // the same pluginConfig can register.
            if(startedPluginConfig && startedPlugin && name.compareToIgnoreCase(Constant.PLUGIN) == 0) {
                // </plugin>
                startedPlugin = false;
            } else if (startedPluginConfig && name.compareToIgnoreCase(Constant.PLUGIN_CONFIG) == 0) {
                // </pluginConfig>
                startedPluginConfig = false;
            }
        }

        /**
         * Nothing to finish, since each entry is stored as soon as its start tag is seen.
         */
        public void endDocument() {

        }

        public Map<String, PluginConfig> getPluginConfigs() {
            return pluginConfigs;
        }

    }

    /**
     * Adapts SAX callbacks to PluginConfigHandler, so SAX parsing and resource parsing share one
     * set of matching rules.
     */
    protected class PluginConfigDefaultHandler extends DefaultHandler2
    {
        private Map<String, PluginConfig> pluginConfigs;

        private PluginConfigHandler handler;

        public PluginConfigDefaultHandler(Map<String, PluginConfig> pluginConfigs)
        {
            this.pluginConfigs = pluginConfigs;
            handler = new PluginConfigHandler(pluginConfigs);
        }


        @Override
        public void startDocument() throws SAXException {
            handler.startDocument();
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // Attributes are keyed by qualified name. With the factory's default of no namespace
            // processing, that name is the attribute as written, e.g. "class".
            Map<String, String> attrs = new HashMap<String, String>();
            for(int i = 0; i < attributes.getLength(); i++) {
                String key = attributes.getQName(i);
                String value = attributes.getValue(key);
                attrs.put(key, value);
            }

            // Passes the qualified name, which is filled even when localName is empty because
            // namespace processing is off.
            handler.startTag(name, attrs);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            handler.endTag(name);
        }

        @Override
        public void endDocument() throws SAXException {
            handler.endDocument();
        }

        // external entities are never loaded
        @Override
        public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) throws SAXException, IOException {
            // Returning an empty reader makes every external entity reference resolve to no
            // content, so parsing goes on.
            return new InputSource(new StringReader(""));
        }

        public Map<String, PluginConfig> getPluginConfigs() {
            return pluginConfigs;
        }

    }

    /**
     * Registers a class from code. A later load of XML with the same name replaces this entry, and
     * the reverse also holds.
     */
    public synchronized void addPluginConfig(String name, Class<? extends TalrifenIPlugin> pluginClass)
    {
        pluginConfigs.put(name, new PluginConfig(name, pluginClass));
    }

    /**
     * Only the first call uses its context. The application context is stored, so the singleton
     * does not keep a passed-in Activity alive, and later calls return the same instance and
     * ignore their argument.
     */
    public static synchronized TalrifenPluginManager createInstance(Context context)
    {
        if(INSTANCE == null) {
            INSTANCE = new TalrifenPluginManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public static synchronized TalrifenPluginManager getInstance()
    {
        return INSTANCE;
    }

    private Context context;
    /**
     * One shared factory; each parse call asks it for a new SAXParser.
     */
    private SAXParserFactory parserFactory = SAXParserFactory.newInstance();

    /**
     * A plain HashMap; the methods that touch it are synchronized on the manager.
     */
    private Map<String, PluginConfig> pluginConfigs;
    /**
     * Live plugins by object id, filled by newPluginObject and searched by the string form of
     * callback.
     */
    private Map<String, TalrifenPlugin> objects;
    private Map<String, TalrifenPluginView> viewObjects;

    /**
     * Unbounded FIFO of commands: execute puts, and the worker polls.
     */
    private BlockingQueue<TalrifenPluginCommand> queue;

    private PluginWorker worker;

    /**
     * Carries one event from a plugin to the native side. It runs as a Runnable on the platform
     * thread and clears its strings once sent.
     */
    protected class PluginCallback implements Runnable {

        private TalrifenPlugin plugin;
        private String callbackName;
        private String parameters;

        @Override
        public void run() {
            // The plugin's object id tells the native side which object the event belongs to.
            Native.SendDeviceEvent(plugin.getObjectId(), callbackName, parameters);
            // Drops the name and parameter strings after sending, so the Runnable no longer holds
            // them.
            release();
        }

        public PluginCallback(TalrifenPlugin plugin, String callbackName, String parameters)
        {
            this.plugin = plugin;
            this.callbackName = callbackName;
            this.parameters = parameters;
        }

        protected void callback()
        {
            // Hands itself to ThreadUtils.runOnPlatformThread, so SendDeviceEvent is called from
            // run there and not directly on the caller's thread.
            ThreadUtils.runOnPlatformThread(this);
        }

        public TalrifenPlugin getPlugin() {
            return plugin;
        }

        public void setPlugin(TalrifenPlugin plugin) {
            this.plugin = plugin;
        }

        public String getCallbackName() {
            return callbackName;
        }

        public void setCallbackName(String callbackName) {
            this.callbackName = callbackName;
        }

        public String getParameters() {
            return parameters;
        }

        public void setParameters(String parameters) {
            this.parameters = parameters;
        }

        public void release()
        {
            callbackName = "";
            callbackName = null;

            parameters = "";
            parameters = null;

        }
    }

    public void callback(TalrifenPlugin plugin, String callbackName, String parameters)
    {
        new PluginCallback(plugin, callbackName, parameters).callback();
    }
    /**
     * Resolves the id through getPluginObject; an unknown id, or a view id (views are kept in a
     * separate map), drops the event without notice.
     */
    public void callback(String objectId, String callbackName, String parameters)
    {
        TalrifenPlugin plugin = this.getPluginObject(objectId);
        if(plugin == null) return;
        new PluginCallback(plugin, callbackName, parameters).callback();
    }

    /**
     * The order matters. The maps and queue come first, then the worker, then the built-in
     * classes, then plugins.xml, so an XML entry can replace a built-in of the same name.
     */
    private TalrifenPluginManager(Context context)
    {
        this.context = context;

        pluginConfigs = new HashMap<String, PluginConfig>();

        objects = Collections.synchronizedMap(new HashMap<String, TalrifenPlugin>());
        viewObjects = Collections.synchronizedMap(new HashMap<String, TalrifenPluginView>());

        queue = new LinkedBlockingQueue<TalrifenPluginCommand>();

        // The worker reads the queue in its constructor, so the queue must already exist; it needs
        // no registered plugins to start.
        startWorker();

        // default plugins
        ClassLoader modulesLoader = TalrifenPluginManager.class.getClassLoader();
        // Each built-in class is loaded in its own try block, so one missing class does not stop
        // the others from registering.
        Class<?> pluginClass;
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.Call");
            if(pluginClass != null)
                pluginConfigs.put("Call", new PluginConfig("Call", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.Browser");
            if(pluginClass != null)
                pluginConfigs.put("Browser", new PluginConfig("Browser", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.Vibrate");
            // Looked up by key "Vibrator"; the config name "Vibrate" is only the stored label.
            if(pluginClass != null)
                pluginConfigs.put("Vibrator", new PluginConfig("Vibrate", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.AccelListener");
            if(pluginClass != null)
                pluginConfigs.put("Acceleration", new PluginConfig("AccelListener", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.NetworkCheck");
            if(pluginClass != null)
                pluginConfigs.put("Network", new PluginConfig("NetworkCheck", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.GeoListener");
            if(pluginClass != null)
                pluginConfigs.put("Geolocation", new PluginConfig("GeoListener", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.FileDialog");
            if(pluginClass != null)
                pluginConfigs.put("FileDialog", new PluginConfig("FileDialog", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.Contact");
            if(pluginClass != null)
                pluginConfigs.put("ContactSet", new PluginConfig("Contact", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            // The same Camera class is registered here as "Camera" and next as "ImagePicker"; each
            // key creates separate instances, and each is labelled with the key used.
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.Camera");
            if(pluginClass != null)
                pluginConfigs.put("Camera", new PluginConfig("Camera  ", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.Camera");
            if(pluginClass != null)
                pluginConfigs.put("ImagePicker", new PluginConfig("Camera  ", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.SmsManager");
            if(pluginClass != null)
                pluginConfigs.put("Sms", new PluginConfig("SmsManager", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.BluetoothLE");
            if(pluginClass != null)
                pluginConfigs.put("BluetoothLE", new PluginConfig("BluetoothLE", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            // AudioHandler is registered under both "Sound" and "AudioRecorder".
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.AudioHandler");
            if(pluginClass != null)
                pluginConfigs.put("Sound", new PluginConfig("AudioHandler", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.AudioHandler");
            if(pluginClass != null)
                pluginConfigs.put("AudioRecorder", new PluginConfig("AudioHandler", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.deviceAPI.ExternalAPI");
            if(pluginClass != null)
                pluginConfigs.put("ExternalAPI", new PluginConfig("ExternalAPI", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }

        //SQLConnectionUL, SQLStatementUL
        try {
            // The two SQL classes are optional: if one is absent it is skipped without a log
            // entry, unlike the others.
            pluginClass = modulesLoader.loadClass("com.talrifen.plugins.SQLConnectionUL");
            if(pluginClass != null)
                pluginConfigs.put("SQLConnectionUL", new PluginConfig("SQLConnectionUL", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            // skip here
        }

        try {
            // Key "SQLStatementUL" is bound to class SQLStatementUL2, so lookups by that name
            // create that class.
            pluginClass = modulesLoader.loadClass("com.talrifen.plugins.SQLStatementUL2");
            if(pluginClass != null)
                pluginConfigs.put("SQLStatementUL", new PluginConfig("SQLStatementUL", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            // skip here
        }

        try {
            // View classes share the same registry, but they are meant to be built through
            // newPluginView, which calls a Context constructor.
            pluginClass = modulesLoader.loadClass("com.talrifen.view.webview.TalrifenWebView");
            if(pluginClass != null)
                pluginConfigs.put("WebBrowser", new PluginConfig("WebBrowser", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.view.googlemap.TalrifenMapManager");
            if(pluginClass != null)
                pluginConfigs.put("GoogleMap", new PluginConfig("GoogleMap", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }
        try {
            pluginClass = modulesLoader.loadClass("com.talrifen.view.videoplayer.TalrifenVrVideoView");
            if(pluginClass != null)
                pluginConfigs.put("VideoPlayer", new PluginConfig("VideoPlayer", (Class<? extends TalrifenIPlugin>) pluginClass));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
            // skip here
        }

        // getIdentifier returns 0 when the app has no res/xml/plugins.xml, so that case just keeps
        // the built-in classes.
        try {
            // res/xml/plugins.xml
            int resId = context.getResources().getIdentifier("plugins", "xml", context.getPackageName());
            if(resId > 0) {
                XmlResourceParser xml = context.getResources().getXml(resId);
                try {
                    load(xml);
                } finally {
                    // The resource parser is closed even if parsing throws.
                    xml.close();
                }
            }
        } catch (XmlPullParserException e) {
            // A malformed plugins.xml is logged and construction goes on. Entries stored before
            // the error stay in the registry.
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "TalrifenPluginManager error", e);
        }
    }

    /**
     * Checks the registry only, not whether any instance exists.
     */
    public synchronized boolean containsPlugin(String pluginName)
    {
        return pluginConfigs.containsKey(pluginName);
    }

    /**
     * The class needs a public constructor taking a String, which receives objectId. The instance
     * is stored under objectId, and an existing entry with the same id is replaced without being
     * released. Reflection failures are wrapped in TalrifenPluginException; a class that is not a
     * TalrifenPlugin throws ClassCastException instead.
     */
    public synchronized TalrifenPlugin newPluginObject(String pluginName, String objectId)
        throws TalrifenPluginException
    {
        // Lookup uses the exact key, with case and spaces kept. Note that the XML parser matches
        // tag names without regard to case, but not plugin names.
        PluginConfig config = pluginConfigs.get(pluginName);

        if(config == null) {
            throw new TalrifenPluginException("Plugin not found");
        }

        Class<? extends TalrifenIPlugin> pluginClass = config.getPluginClass();
        TalrifenPlugin newPluginObject;
        try {
            // Example: newPluginObject("Camera", "cam1") calls new Camera("cam1"), labels the
            // result "Camera", and stores it under "cam1".
            newPluginObject = (TalrifenPlugin) pluginClass.getConstructor(String.class).newInstance(objectId);
            newPluginObject.setPluginName(pluginName);
        } catch (NoSuchMethodException e) {
            throw new TalrifenPluginException(e);
        } catch (IllegalArgumentException e) {
            throw new TalrifenPluginException(e);
        } catch (InstantiationException e) {
            throw new TalrifenPluginException(e);
        } catch (IllegalAccessException e) {
            throw new TalrifenPluginException(e);
        } catch (InvocationTargetException e) {
            throw new TalrifenPluginException(e);
        }
        if(newPluginObject != null) {
            objects.put(objectId, newPluginObject);
        }
        return newPluginObject;
    }

    /**
     * Builds a view through a public constructor taking Context, then sets its id afterwards. It
     * is stored in viewObjects, apart from plain plugins, so getPluginObject and the string form
     * of callback never see it.
     */
    public synchronized TalrifenPluginView newPluginView(String pluginName, String objectId, Context context)
        throws TalrifenPluginException
    {
        PluginConfig config = pluginConfigs.get(pluginName);

        if(config == null) {
            throw new TalrifenPluginException("Plugin not found");
        }

        Class<? extends TalrifenIPlugin> pluginClass = config.getPluginClass();
        TalrifenPluginView newViewObject;
        try {
            // Uses the context argument, not the manager's application context, so a caller can
            // pass an Activity for UI work.
            newViewObject = (TalrifenPluginView) pluginClass.getConstructor(Context.class).newInstance(context);
            newViewObject.setPluginName(pluginName);
            // A null id is replaced by a random UUID string, which the caller can read back from
            // the returned view; an existing view with the same id is replaced without release.
            if(objectId == null) objectId = UUID.randomUUID().toString();
            newViewObject.setObjectId(objectId);
        } catch (NoSuchMethodException e) {
            throw new TalrifenPluginException(e);
        } catch (IllegalArgumentException e) {
            throw new TalrifenPluginException(e);
        } catch (InstantiationException e) {
            throw new TalrifenPluginException(e);
        } catch (IllegalAccessException e) {
            throw new TalrifenPluginException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new TalrifenPluginException(e);
        }
        if(newViewObject != null) {
            viewObjects.put(objectId, newViewObject);
        }
        return newViewObject;
    }

    public synchronized TalrifenPlugin getPluginObject(String objectId)
    {
        return objects.get(objectId);
    }

    public synchronized TalrifenPluginView getPluginView(String objectId) { return viewObjects.get(objectId); }

    /**
     * Every load overload merges into the live registry under the manager lock, so no concurrent
     * newPluginObject sees a half-filled map.
     */
    public synchronized void load(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        parse(in);
    }

    public synchronized void load(File file) throws ParserConfigurationException, SAXException, IOException {
        parse(file);
    }

    public synchronized void load(String uri) throws ParserConfigurationException, SAXException, IOException {
        parse(uri);
    }

    public synchronized void load(InputSource is) throws ParserConfigurationException, SAXException, IOException {

        parse(is);
    }

    public synchronized void load(XmlResourceParser parser) throws XmlPullParserException, IOException {
        parse(parser);
    }

    /**
     * A new SAXParser is made per call, so parses never share parser state.
     */
    protected void parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        SAXParser parser = parserFactory.newSAXParser();
        parser.parse(in, new PluginConfigDefaultHandler(pluginConfigs));
    }

    protected void parse(File file) throws ParserConfigurationException, SAXException, IOException {
        SAXParser parser = parserFactory.newSAXParser();
        parser.parse(file, new PluginConfigDefaultHandler(pluginConfigs));
    }

    protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
        SAXParser parser = parserFactory.newSAXParser();
        parser.parse(uri, new PluginConfigDefaultHandler(pluginConfigs));
    }

    protected void parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        SAXParser parser = parserFactory.newSAXParser();
        parser.parse(source, new PluginConfigDefaultHandler(pluginConfigs));
    }

    /**
     * Drives an Android resource parser through the same PluginConfigHandler as the SAX path.
     */
    protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {

        PluginConfigHandler configHandler = new PluginConfigHandler(pluginConfigs);

        int eventType = -1;
        // The loop reads the current event and advances at its bottom. It stops on END_DOCUMENT,
        // so endDocument runs once after the loop.
        while ((eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {

                // A fresh resource parser reports START_DOCUMENT first, which resets the handler
                // flags.
                case XmlPullParser.START_DOCUMENT:
                    configHandler.startDocument();
                    break;

                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    // Attributes are keyed by attribute name, matching the constants that startTag
                    // looks up.
                    HashMap<String, String> atrs = new HashMap<String, String>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String k = parser.getAttributeName(i);
                        String v = parser.getAttributeValue(i);
                        atrs.put(k, v);
                    }
                    configHandler.startTag(name, atrs);
                    break;

                case XmlPullParser.END_TAG:
                    configHandler.endTag(parser.getName());
                    break;

                case XmlPullParser.END_DOCUMENT:
                    configHandler.endDocument();
                    break;
            }

            // Text and other event types go through the switch unmatched and are simply skipped
            // here.
            parser.next();
        }
        configHandler.endDocument();
    }

    public void execute(TalrifenPlugin plugin, String action, JSONObject obj)
        throws TalrifenPluginException
    {
        execute(new TalrifenPluginCommand(plugin, action, obj));
    }

    /**
     * Restarts the worker if it has died, whether after stopWorker, an interrupt or an exception,
     * then enqueues the command. Because the queue is unbounded, put does not wait for space, and
     * the command runs later on the worker thread.
     */
    public void execute(TalrifenPluginCommand command)
        throws TalrifenPluginException
    {
        try {
            startWorker();
            queue.put(command);
        } catch (InterruptedException e) {
            throw new TalrifenPluginException(e);
        }
    }

    /**
     * The single consumer of the queue: commands run one at a time, in the order they were
     * enqueued, each released after it executes.
     */
    protected class PluginWorker extends Thread {

        /**
         * Poll timeout in seconds; it bounds how long the loop takes to notice end().
         */
        private int timeout = 3;
        private TalrifenPluginManager pluginManager;
        private BlockingQueue<TalrifenPluginCommand> queue;
        /**
         * Volatile so that end(), called from another thread, is seen by the polling loop.
         */
        private volatile boolean ended;

        public PluginWorker(TalrifenPluginManager pluginManager) {
            this.pluginManager = pluginManager;
            this.queue = this.pluginManager.getQueue();
            this.ended = false;
        }

        public void end()
        {
            this.ended = true;
        }

        @Override
        public void run() {

            TalrifenPluginCommand command = null;

            try {
                while(ended == false) {
                    // Returns null after the timeout with no command, which lets the loop check
                    // ended again.
                    command = queue.poll(timeout, TimeUnit.SECONDS);
                    if(command != null) {
                        // An unchecked exception from a command ends run and the thread; the next
                        // execute call starts a new worker.
                        command.execute();
                        command.release();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during poll ends the worker; commands still queued wait until
                // execute starts a new one.
                ended = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so two callers cannot both see a dead worker and start two threads.
     */
    protected synchronized void startWorker() {

        if(worker != null && worker.isAlive())
            return;

        worker = new PluginWorker(this);
        worker.start();
    }

    /**
     * Only sets the flag; the thread exits after its current command, or after a poll of up to the
     * 3-second timeout.
     */
    protected synchronized void stopWorker() {

        if(worker == null || worker.isAlive() == false)
            return;

        worker.end();
    }

    public BlockingQueue<TalrifenPluginCommand> getQueue()
    {
        return this.queue;
    }

    public void setActivity(Activity activity)
    {
    }

    public Activity getActivity()
    {
        // Reads the activity from TalrifenAppHelper on every call.
        return TalrifenAppHelper.getInstance().getMainActivity();
    }

    public Context getContext()
    {
        return this.context;
    }

    /**
     * Each plugin gets release with an empty JSONObject before the map is cleared.
     */
    protected synchronized void releaseAllPluginObjects()
    {
        for(String objectId : objects.keySet()) {
            TalrifenPlugin plugin = objects.get(objectId);
            plugin.release(new JSONObject());
        }
        objects.clear();
    }

    protected synchronized void releaseAllPluginViews()
    {
        for(String objectId : viewObjects.keySet()) {

            TalrifenPluginView plugin = viewObjects.get(objectId);
            plugin.release();
        }
        viewObjects.clear();
    }

    /**
     * Plain plugins are released first, then views; each step takes the manager lock on its own.
     */
    public void releaseAllPlugins()
    {
        releaseAllPluginObjects();
        releaseAllPluginViews();
    }

    /**
     * Removes the entry only; it does not call release, so releasing stays the caller's job.
     */
    public void removePluginObject(TalrifenPlugin plugin) {  removePluginObject(plugin.getObjectId()); }
    public synchronized void removePluginObject(String objectId)
    {
        if(objects.containsKey(objectId))
            objects.remove(objectId);
    }

    public void removePluginView(TalrifenPluginView plugin) { removePluginView(plugin.getObjectId()); }
    public synchronized void removePluginView(String objectId)
    {
        if(viewObjects.containsKey(objectId))
            viewObjects.remove(objectId);
    }
}
