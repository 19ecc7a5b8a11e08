/*
 * Maps the application's settings onto public fields of nested category classes and moves them to
 * and from a Java properties file. The constructor walks the configuration class, its superclasses
 * and their nested classes. It creates the category instances: the configuration itself for root
 * classes, otherwise an instance bound to its parent. It records each public non-final field under
 * a dotted id such as "Global.language". Loading parses each property's text into the field's type
 * and writes it by reflection; saving reads the fields back, converts them to text and stores the
 * set. The two maps filled at construction, categoryByClass and fieldById, are the state the other
 * methods read.
 */
package com.valvivan.application;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.AbstractLazilyInitialized;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.util.TextUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javassist.Modifier;

/**
 * System of application configuring
 * 
 * 
 */
public class Configuration extends AbstractLazilyInitialized {

    /**
     * File extension
     */
    public static final String FILE_NAME_EXTENSION = "properties";

    /**
     * Category names suffix
     */
    public static final String CLASSES_SUFFIX = "Configuration";

    public Configuration(AbstractApplication application) {
        super();

        this.application = application;

        // Runs last because the category maps are field initializers assigned before the
        // constructor body, and GlobalConfiguration reads getApplication() while it is created, so
        // application must already be set.
        createCategories();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valvivan.application.util.AbstractLazilyInitialized#initialize()
     */
    @Override
    protected boolean initialize() {
        // Categories are all built in the constructor, so initialization has nothing left to do
        // and reports success.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valvivan.application.util.AbstractLazilyInitialized#shutDown()
     */
    @Override
    protected boolean shutDown() {
        // Nothing is held open, so there is nothing to release.
        return true;
    }

    /**
     * Global application configuration
     */
    public class GlobalConfiguration {

        /**
         * Application language
         */
        public String language = getApplication().getTranslationHandler().getMostSuitedLocale().getLanguage();

        /**
         * Enabling of software updates notifications
         */
        public boolean updateNotificationsEnabled = true;

        /**
         * Each public non-final field here becomes a property keyed "Global." plus its name, e.g.
         * "Global.usageTrackingEnabled"; renaming the field or the class changes the key, and
         * values saved under the old key are no longer applied.
         */
        public boolean usageTrackingEnabled = false;

        public int maximumStoredTrackingCount = 1000;

        public int trackingsDeliveryPeriodSeconds = 3600;

        public int trackingDeliveryTimeoutMilliseconds = 5000;

        public int databaseAccessRetryPeriodSeconds = 30;

        public boolean logFileEnabled = true;

        public int logFileMaxCount = 10;

        public long logFileMaxSizeBytes = 100000;

        public boolean logVerbose = false;

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Display name only; property ids come from the class name, not from this string.
            return "General";
        }
    }

    /**
     * Create an instance of every category and register its fields
     */
    protected void createCategories() {

        // The list puts each class before its nested classes, so a parent's instance is already in
        // categoryByClass when its children look it up.
        for (Class<?> categoryClass : getAllCategoryClasses(getClass())) {

            // Create
            Object category;

            if (isRootCategoryClass(categoryClass)) {
                // Any class the configuration object can be assigned to, its own class and its
                // ancestors, shares this instance.
                category = this;
            } else {
                Class<?> parentCategoryClass = getParentCategoryClass(categoryClass);
                if (parentCategoryClass != null) {

                    Object parentCategory = categoryByClass.get(parentCategoryClass);

                    try {
                        // A nested category needs a public constructor taking its declaring class;
                        // a public non-static inner class like GlobalConfiguration has one
                        // implicitly, receiving the parent instance as its enclosing object.
                        Constructor<?> ctor = categoryClass.getConstructor(parentCategoryClass);
                        category = ctor.newInstance(parentCategory);
                    } catch (Exception e) {
                        throw new UnexpectedError(e);
                    }

                } else {

                    try {
                        // Classes with no declaring class are built with their public no-argument
                        // constructor.
                        category = categoryClass.newInstance();
                    } catch (Exception e) {
                        throw new UnexpectedError(e);
                    }
                }
            }

            // Save reference
            categoryByClass.put(categoryClass, category);

            // Save fields
            for (Field field : getFields(categoryClass)) {

                // The prefix comes from the class that declares the field, so an inherited public
                // field is keyed under its declaring category; e.g. GlobalConfiguration.language
                // gives "Global.language".
                String fieldId = getCategoryIdentifier(field.getDeclaringClass()) + "." + field.getName();

                if (fieldById.containsKey(fieldId)) {
                    // Two fields resolving to one id would make saved keys ambiguous, so
                    // construction fails.
                    throw new UnexpectedError();
                }

                fieldById.put(fieldId, field);
            }
        }

    }

    /**
     * Category of configuration
     * 
     * @param categoryClass
     * @return
     */
    @SuppressWarnings("unchecked")
    public <C> C getCategory(Class<C> categoryClass) {

        // Triggers the base class's lazy initialization unless an earlier attempt failed; the
        // lookup runs either way and yields null for a class that is not a registered category.
        if (!hasInitializationFailed()) {
            ensureIsInitialized();
        }

        Object result = categoryByClass.get(categoryClass);
        return (C) result;
    }

    /**
     * Get class of specified item
     * 
     * @param field
     * @return
     */
    private Class<?> getCategoryClass(Field field) {
        return field.getDeclaringClass();
    }

    /**
     * Return fields
     * 
     * @param categoryClazz
     * @return
     */
    private List<Field> getFields(Class<?> categoryClazz) {

        List<Field> result = new ArrayList<Field>();

        for (Field f : categoryClazz.getFields()) {

            // Constants such as FILE_NAME_EXTENSION are final and so excluded; getFields also
            // returns inherited and static public fields.
            if (!Modifier.isFinal(f.getModifiers())) {
                result.add(f);
            }
        }

        return result;
    }

    /**
     * Dotted path of the category, or null if the class is not a category
     * 
     * @param categoryClass
     * @return
     */
    private String getCategoryIdentifier(Class<?> categoryClass) {

        List<String> categoryPath = new ArrayList<String>();

        // Walks outward through enclosing classes, prepending each simple name with the suffix
        // removed, until it reaches a root class; e.g. Configuration.GlobalConfiguration yields
        // the path "Global".
        for (;;) {

            if (categoryClass == null) {
                // Reached when the chain runs out without meeting a root class, as for a top-level
                // class that the configuration does not extend.
                return null;
            }

            if (isRootCategoryClass(categoryClass)) {
                return TextUtils.stringJoin(categoryPath, ".");
            }

            String localName = categoryClass.getSimpleName();

            if (!localName.endsWith(CLASSES_SUFFIX)) {
                // A class lacking the suffix anywhere on the chain disqualifies the whole class.
                return null;
            }

            String shortLocalName = localName.substring(0, localName.length() - CLASSES_SUFFIX.length());

            categoryPath.add(0, shortLocalName);

            categoryClass = categoryClass.getEnclosingClass();
        }
    }

    private boolean isRootCategoryClass(Class<?> clazz) {

        // True for the runtime configuration class and each of its superclasses and interfaces,
        // since this asks whether this object could be assigned to clazz.
        return clazz.isAssignableFrom(getClass());
    }

    private boolean isValidCategoyClass(Class<?> categoryClass) {

        return getCategoryIdentifier(categoryClass) != null;
    }

    private List<Class<?>> getAllCategoryClasses(Class<?> baseCategoryClass) {

        List<Class<?>> result = new ArrayList<Class<?>>();

        if (!isValidCategoyClass(baseCategoryClass)) {
            // Invalid classes stop the recursion, so their nested classes are never scanned.
            return Collections.emptyList();
        }

        result.add(baseCategoryClass);

        // Add superclass
        if (baseCategoryClass.getSuperclass() != null) {
            // Superclasses are walked as long as they stay valid, letting a subclass pick up
            // categories nested in Configuration.
            result.addAll(getAllCategoryClasses(baseCategoryClass.getSuperclass()));
        }

        // Add nested classes
        for (Class<?> subCategoryClasses : getSubCategoryClass(baseCategoryClass)) {
            // Recursion covers nesting at any depth; each nested class is tested again for
            // validity.
            result.addAll(getAllCategoryClasses(subCategoryClasses));
        }

        // Return the result
        return result;
    }

    private Class<?>[] getSubCategoryClass(Class<?> categoryClass) {
        // getDeclaredClasses returns member classes of every access level, but not inherited ones.
        return categoryClass.getDeclaredClasses();
    }

    private Class<?> getParentCategoryClass(Class<?> categoryClass) {
        // Null for top-level classes, which selects no-argument construction in createCategories.
        return categoryClass.getDeclaringClass();
    }

    /**
     * Path to configuration file
     * 
     * @return
     */
    public String getFilePath() {
        // A relative path, resolved by File against the process's working directory.
        return "app.properties";
    }

    /**
     * Load value from string
     * 
     * @param stringValue
     * @param field
     * @return
     * @throws Exception
     */
    public static Object deserialize(String stringValue, Field field) throws Exception {

        Object value;
        Class<?> fieldType = field.getType();

        // Primitive types
        if (fieldType.isPrimitive()) {

            // Primitive types are swapped for their wrappers so the valueOf lookup below finds a
            // static method; byte and short are not mapped and are rejected.
            if (fieldType == int.class) {
                fieldType = Integer.class;
            }
            else if (fieldType == long.class) {
                fieldType = Long.class;
            }
            else if (fieldType == float.class) {
                fieldType = Float.class;
            }
            else if (fieldType == double.class) {
                fieldType = Double.class;
            }
            else if (fieldType == boolean.class) {
                fieldType = Boolean.class;
            }
            else if (fieldType == char.class) {
                fieldType = Character.class;
            }
            else {
                throw new Exception("Unhandled type: " + fieldType);
            }
        }

        // String
        if (fieldType == String.class) {
            value = stringValue;
        }
        // Character
        else if (fieldType == Character.class) {
            // Surrounding whitespace is dropped first, so " x " loads as 'x', while a lone space
            // trims to empty and is rejected.
            stringValue = stringValue.trim();
            if (stringValue.length() != 1) {
                throw new Exception("Invalid value: '" + stringValue + "'. 1 character is expected");
            }
            value = stringValue.charAt(0);
        }
        // Color
        else if (fieldType == Color.class) {
            value = ImageUtils.stringToColor(stringValue);
        }
        // Other
        else {
            // Calls the type's static valueOf(String), e.g. Integer.valueOf("3600") gives 3600 and
            // Boolean.valueOf("yes") gives false; a type without such a method throws
            // NoSuchMethodException.
            value = fieldType.getMethod("valueOf", String.class).invoke(null, stringValue);
        }

        return value;
    }

    /**
     * Program which contais the configuration
     */
    private AbstractApplication application;

    /**
     * @return the application
     */
    public AbstractApplication getApplication() {
        return application;
    }

    /**
     * Save configuration using default file path
     */
    public void save() {
        save(getFilePath());
    }

    /**
     * Load configuration using default file path
     */
    public void load() {
        load(getFilePath());
    }

    /**
     * Loading configuration
     */
    public synchronized void load(String filePath) {

        Properties properties = new Properties();
        File configFile = new File(filePath);
        getApplication().getLog().info("Loading the configuration file: '" + configFile.getAbsolutePath() + "'");
        FileInputStream in = null;

        try {
            in = new FileInputStream(configFile);
            properties.load(in);
        } catch (IOException e) {
            // A missing or unreadable file aborts loading before any field changes.
            throw new UnexpectedError(e);
        } finally {
            if (in != null) {
                try {
                    // Close failures are ignored because the properties were already read.
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        // Load values
        load(properties);
    }

    /**
     * @param savedProperties
     */
    public synchronized void load(Properties savedProperties) {

        // Synchronized like the file overload, so two loads don't interleave field writes on this
        // object.
        for (Field field : getAllFields()) {

            String fieldId = getFieldIdentifier(field);

            try {

                // Skip if there is no value for specified field
                if (!savedProperties.containsKey(fieldId)) {
                    // Keys absent from the file leave the field at its current value, so defaults
                    // declared in the category classes survive partial files.
                    continue;
                }

                // Get the value
                String propertyValue = savedProperties.getProperty(fieldId);

                // Convert from string
                Object filedValue = deserialize(propertyValue, field);

                setFieldValue(field, filedValue);
            } catch (Throwable t) {
                // The first failing field stops the loop; fields applied earlier keep their new
                // values.
                throw new UnexpectedError("Configurtion field '" + fieldId + "' loading error", t);
            }
        }
    }

    /**
     * Saving configuration
     */
    public void save(String filePath) {

        // Values are gathered before the file is opened, so a serialization failure leaves the
        // existing file untouched.
        Properties currentProperties = asProperties();

        File configFile = new File(filePath);

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(configFile);
            // A null comment writes no comment line of its own; Properties.store still writes its
            // date line.
            currentProperties.store(out, null);
        } catch (Exception e) {
            throw new UnexpectedError(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Current configuration as sorted properties
     * 
     * @return
     */
    public Properties asProperties() {

        Properties result = MiscUtils.getSortedProperties();

        for (Field field : getAllFields()) {

            String fieldName = getFieldIdentifier(field);

            try {
                Object fieldVlaue = getFieldValue(field);
                // A null field value makes serialize throw, which surfaces here as UnexpectedError
                // naming the field.
                String propertyValue = serialize(fieldVlaue);
                result.setProperty(fieldName, propertyValue);
            } catch (Throwable t) {
                throw new UnexpectedError("Configurtion field '" + fieldName + "' error", t);
            }
        }

        return result;
    }

    /**
     * Get value of configuration field
     * 
     * @param fieldId
     * @return
     */
    public Object getFieldValue(String fieldId) {
        Field field = getFieldFromIdentifier(fieldId);
        // An unknown id gives a null Field from the map, so this call fails with an exception
        // instead of returning a value.
        return getFieldValue(field);
    }

    /**
     * Get value of configuration field
     * 
     * @param field
     * @return
     */
    public Object getFieldValue(Field field) {

        Class<?> categoryClass = getCategoryClass(field);
        // Resolves the instance owning the field; for fields of root classes this is the
        // configuration itself.
        Object category = getCategory(categoryClass);

        try {
            return field.get(category);
        } catch (Throwable t) {
            throw new UnexpectedError("Configurtion field '" + field + "' error", t);
        }
    }

    /**
     * Set value to the specified field
     * 
     * @param fieldId
     * @param filedValue
     */
    public void setFieldValue(String fieldId, Object filedValue) {
        Field field = getFieldFromIdentifier(fieldId);
        setFieldValue(field, filedValue);
    }

    /**
     * Set value to the specified field
     * 
     * @param field
     * @param filedValue
     */
    public void setFieldValue(Field field, Object filedValue) {

        Class<?> categoryClass = getCategoryClass(field);
        Object category = getCategory(categoryClass);

        try {
            // Field.set unboxes wrappers for primitive fields, so the Integer produced by
            // deserialize can fill an int field; an incompatible type throws
            // IllegalArgumentException, wrapped below.
            field.set(category, filedValue);
        } catch (Throwable t) {
            throw new UnexpectedError("Configurtion field '" + field + "' loading error", t);
        }
    }

    /**
     * Return all categories that have fields
     * 
     * @return
     */
    public Collection<Object> getAllCategories() {

        Collection<Object> result = new ArrayList<Object>();

        // Iterates HashMap keys, so the order of the returned categories is not defined.
        for (Class<?> categoryClass : categoryByClass.keySet()) {

            // Categories whose classes expose no public non-final field are left out.
            if (getFields(categoryClass).size() == 0) {
                continue;
            }

            result.add(categoryByClass.get(categoryClass));
        }

        return result;
    }

    /**
     * Return all fields
     * 
     * @return
     */
    public Collection<Field> getAllFields() {
        // Returns the map's live view rather than a copy.
        return fieldById.values();
    }

    /**
     * Return all field IDs
     * 
     * @return
     */
    public Collection<String> getAllFieldIdentifiers() {
        return fieldById.keySet();
    }

    /**
     * Get identifier of field
     * 
     * @param configField
     * @return
     */
    public String getFieldIdentifier(Field configField) {
        // Reverse lookup from the Field to the id it was registered under during construction.
        return MiscUtils.getFirstKeyFromValue(fieldById, configField);
    }

    /**
     * Convert specified value to string
     * 
     * @param value
     * @return
     */
    public static String serialize(Object value) {

        // Color
        if (value instanceof Color) {
            // Colors go through ImageUtils so the text matches what stringToColor reads back on
            // load.
            return ImageUtils.toString((Color) value);
        }

        // Other
        return value.toString();
    }

    /**
     * @param fieldId
     * @return
     */
    public Field getFieldFromIdentifier(String fieldId) {

        return fieldById.get(fieldId);
    }

    /**
     * @param categoryClass
     * @param fieldName
     * @return
     */
    public String getFieldIdentifier(Class<?> categoryClass, String fieldName) {

        Field field;
        try {
            field = categoryClass.getField(fieldName);
        } catch (Exception e) {
            throw new UnexpectedError("Failed to get field '" + fieldName + "' " + "from class '" + categoryClass.getName() + "'", e);
        }

        // getField also finds inherited public fields; the id still comes from the field's
        // declaring class.
        return getFieldIdentifier(field);
    }

    /**
     * Putting all configuration to log
     */
    public void log() {
        // Logs the same values that save would write to the file.
        getApplication().getLog().info("Current configuration:\n" + TextUtils.toText(asProperties()));
    }

    /**
     * Configuration categories
     */
    private Map<Class<?>, Object> categoryByClass = new HashMap<Class<?>, Object>();

    /**
     * Configuration fields
     */
    private Map<String, Field> fieldById = new HashMap<String, Field>();
}
