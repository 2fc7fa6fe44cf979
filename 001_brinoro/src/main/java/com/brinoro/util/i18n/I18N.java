/*
 * Looks up translated message strings in per-package resource bundles and fills in MessageFormat
 * parameters. The locale is fixed once, when the class is first loaded, from the "locale" system
 * property or else the platform default. getString goes through formatMessage and getValue to
 * getResourceBundle. getResourceBundle turns a class into a bundle name with
 * getResourceBundleFileName and caches each loaded bundle under that name. The static setters
 * change shared state that every later lookup reads, so they affect all callers at once.
 */
package com.brinoro.util.i18n;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides translation of messages
 */
public class I18N {
    /**
     * Set only in the static initializer, so every bundle in the cache is loaded for this one
     * locale.
     */
    private static Locale locale;
    /**
     * Cache of loaded bundles keyed by bundle base name only; entries are never removed.
     */
    private static Hashtable<String,ResourceBundle> bundles = new Hashtable<String,ResourceBundle>();
    private static String resourceFile;
    private static String optionalResourceFile;
    /**
     * Put in front of the package name when a bundle name is derived from a class.
     * setResourceFilesRoot replaces it as given, so a root without a trailing dot runs straight
     * into the package name.
     */
    private static String prefix = "resources.";
    /**
     * When true, formatMessage returns the key itself without touching any bundle.
     */
    private static boolean returnKeyOnly = false;
    /**
     * Controls the console warnings and also whether a missing value comes back as "" or as null.
     */
    private static boolean printErrorsToOut = true;

    static {
        locale = Locale.getDefault();
        try {
            // The property is read as "language,country[,variant]". For example "sv,SE" gives
            // new Locale("sv","SE","").
            String localeStr = System.getProperty("locale");
            String lang = null;
            String country = "";
            String variant = "";

            // Without a comma, lang stays null and the default locale is kept, so a bare "sv" has
            // no effect.
            if(localeStr != null && localeStr.length() > 0) {
                int langEnd = localeStr.indexOf(",");
                if(langEnd != -1) {
                    lang = localeStr.substring(0,langEnd);
                    int countryEnd = localeStr.indexOf(",", langEnd+1);
                    if(countryEnd != -1) {
                        // Language, country and variant
                        if(langEnd+1<countryEnd) {
                            country = localeStr.substring(langEnd+1,countryEnd);
                            if(countryEnd+1 < localeStr.length())
                                variant = localeStr.substring(countryEnd+1,localeStr.length());
                        }
                    } else {
                        // Language and country, no variant
                        if(langEnd+1 < localeStr.length())
                            country = localeStr.substring(langEnd+1,localeStr.length());
                    }
                }
                if(lang != null)
                    locale = new Locale(lang,country,variant);
            }
        } catch (Exception e) {
            // Ignore...
        }
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setPrintErrors(boolean printErrors) {
        printErrorsToOut = printErrors;
    }

    public static void setResourceFilesRoot(String root) {
        prefix = root;
    }

    public static void setResourceFile(String file) {
        resourceFile = file;
    }

    public static void setOptionalResourceFile(String file) {
        optionalResourceFile = file;
    }

    public static void setReturnKeyOnly(boolean keyOnly) {
        returnKeyOnly = keyOnly;
    }

    /**
     * Lists only the bundles loaded so far: each base name, then each key indented with its quoted
     * value. Keys inherited from parent bundles are included, since getKeys reports them.
     */
    public static String printResourceBundles() {
        StringBuilder buf = new StringBuilder();
        Enumeration e = bundles.keys();
        while(e.hasMoreElements()) {
            String resName = (String)e.nextElement();
            buf.append(resName).append(":\n");
            ResourceBundle bundle = bundles.get(resName);
            Enumeration keys = bundle.getKeys();
            while(keys.hasMoreElements()) {
                String value = (String)keys.nextElement();
                buf.append("   ").append(value).append("\n");
                buf.append("      \"").append(bundle.getString(value)).append("\"\n");
            }
        }
        return buf.toString();
    }

    public static String getString(Class cls, String key) {
        // Passes null parameters, so the value is returned as stored and MessageFormat never
        // processes quotes or braces in it.
        return formatMessage(cls, key, (Object[])null);
    }

    public static String getString(Class cls, String key, Object... value) {
        return formatMessage(cls, key, value);
    }

    /**
     * @param cls The class to use
     * @param key The I18N key
     * @param parms An optional list of parameters
     * @return A translated string where {0,1,...} are replaced with the parms
     */
    private static String formatMessage(Class cls, String key, Object[] parms) {
        if(returnKeyOnly)
            return key;

        String str = getValue(cls, key);
        // With error printing off, a missing value is not replaced by "", and null is returned.
        if(str == null && printErrorsToOut) {
            System.out.println("I18N value for class: '"+cls+"' and key: '"+key+"' is null!");
            return "";
        }
        // MessageFormat replaces {n} with parms[n]; for a stored value "{0} of {1}" and parameters
        // 3 and 7, the result is "3 of 7".
        if(parms != null && str != null)
            return MessageFormat.format(str,parms);
        return str;
    }

    private static String getValue(Class cls, String key) {
        // Null comes back when no bundle name can be derived, when the bundle fails to load, or
        // when the key is missing.
        ResourceBundle bundle = getResourceBundle(cls);
        if(bundle != null) {
            try {
                return bundle.getString(key);
            } catch(MissingResourceException ex) {
                if(printErrorsToOut)
                    System.out.println("Warning: resource "+ex.getKey()+" in bundle "+getResourceBundleFileName(cls)+" not found!");
            }
        }
        return null;
    }

    /**
     * An explicit resource file overrides the per-class name. Otherwise the name is prefix +
     * package + "." + last package segment. For example, com.brinoro.util.i18n.I18N gives
     * "resources.com.brinoro.util.i18n.i18n".
     */
    public static String getResourceBundleFileName(Class cls) {
        // An explicit resource file wins even when cls is null.
        String currentFile = resourceFile;
        if(currentFile == null) {
            if(cls != null) {
                String className = cls.getName();
                int lastDot=className.lastIndexOf('.');
                if(lastDot != -1) {
                    String packageName = prefix+(className.substring(0,lastDot));
                    // For a class in a single-segment package such as pkg.Foo there is no second
                    // dot, so the name becomes "resources.pkg.pkg".
                    int secondLastDot=className.lastIndexOf('.',lastDot-1);
                    if(secondLastDot != -1)
                        currentFile = packageName+"."+(className.substring(secondLastDot+1,lastDot));
                    else
                        currentFile = packageName+"."+(className.substring(0,lastDot));
                } else {
                    // A class in the default package has no dot, so only the optional resource
                    // file can serve it.
                    if(optionalResourceFile != null)
                        currentFile = optionalResourceFile;
                    else {
                        if(printErrorsToOut)
                            System.err.println("Can not find any resource bundle for the passed instance '"+className+"'\nnor any specified optional resource file");
                        return null;
                    }
                }
            } else {
                if(optionalResourceFile != null)
                    currentFile = optionalResourceFile;
                else {
                    if(printErrorsToOut)
                        System.err.println("Can not find any resource bundle for the passed instance (it's null)\nnor any specified optional resource file");
                    return null;
                }
            }
        }

        return currentFile;
    }

    public static ResourceBundle getResourceBundle(Class cls) {
        ResourceBundle bundle = null;
        String file = getResourceBundleFileName(cls);
        if(file != null) {

            // Try to find a previously read ResourceFile
            bundle = bundles.get(file);

            // If no previous have been read
            if(bundle == null) {
                try {
                    // ResourceBundle.getBundle falls back to less specific locale candidates and
                    // the base bundle, and throws MissingResourceException only when none is
                    // found.
                    bundle = ResourceBundle.getBundle(file, locale);
                    if(bundle != null)
                        bundles.put(file,bundle);
                } catch(MissingResourceException e) {
                    // A failed load is not cached, so the next lookup of the same name tries to
                    // load it again.
                    if(printErrorsToOut) {
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        return bundle;
    }

    /**
     * Demonstration: formats key "NN" from this class's bundle twice with two parameters, the
     * second call reusing the cached bundle, then prints the cache.
     */
    public static void main(String[] args) {
        String str = I18N.getString(I18N.class, "NN", "nisse", "torsten");
        System.out.println(str);
        str = I18N.getString(I18N.class, "NN", "kalle", "olle");
        System.out.println(str);
        System.out.println(printResourceBundles());
    }
}
