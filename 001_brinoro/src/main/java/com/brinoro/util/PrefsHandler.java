package com.brinoro.util;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Read some properties from a property file. The associated file is located below "/resources/"
 * in the package path of the given class and is named after the last package segment plus ".prefs".
 */
public class PrefsHandler {

  /**
   * The resource path is absolute, so it is resolved from the classpath root rather than the
   * class's package.
   */
  private static String prefix = "/resources/";

  private static String suffix = ".prefs";


  /**
	 * Read properties for given class.
	 * 
	 * @param cls -
	 *            the class used to determine the prefs location.
	 * @return a Properties object or null 
	 */
  public static Properties getProperties(Class cls) {
    // Example: a.b.C gives a/b/b, so the file read is /resources/a/b/b.prefs.
    String propsPackage = getFilePath(cls);

    Properties props = new Properties();

    if (propsPackage != null) {
      String propsFileName = prefix + propsPackage + suffix;
      try (InputStream in = cls.getResourceAsStream(propsFileName)) {
        // A missing file makes getResourceAsStream return null and load throw, which ends in the
        // null return below.
        props.load(in);
        return props;
      } catch (Exception e) {
        System.err.println("Error reading '" + propsFileName + "'!");
        if (e.getMessage() != null) {
          System.out.println(e);
        }
        // Callers get null, not an empty object, when the file cannot be read.
        return null;
      }
    }

    return null;
  } // method getProperties



	/**
	 * Retrieve the package path of the given class plus its last package segment in the form
	 * foo/bar/bar.
	 */
  private static String getFilePath(Class cls) {

    String fileName = null;

    if (cls != null) {
			String className = cls.getName();
			// locate the last dot in the full packagename of the derived class.
			int dot1 = className.lastIndexOf('.');
			if (dot1 != -1) {
				// prepare the props file
				String packageName = className.substring(0, dot1);
				// second dot in the string
				int dot2 = className.lastIndexOf('.', dot1 - 1);
				if (dot2 != -1) { // there are more levels of packages
					fileName = packageName
							+ "."
							+ className.substring(dot2 + 1, dot1);
				} else { // we found only 1 dot, this is a class in a package in the root namespace
					// With one dot, e.g. p.C, packageName and the segment are both p, giving p/p.
					fileName = packageName + "."
							+ className.substring(0, dot1);
				}

				if (fileName != null) {
					fileName = fileName.replace('.', '/');
				}
				return fileName;
			}	else {
				// no dots in the classname
				System.err
						.println("Warning: Can not find any " + suffix
								+ " for the passed instance '"
								+ className + "'!");
				// A class in the default package has no prefs file.
				return null;
			}
		} else {
			System.err.println("Warning: Can not find any " + suffix
					+ " for the passed instance! (It's null)");
			return null;
		}
  } // method getFilePath


  /**
   * Prints every key and value of this class's own prefs file.
   */
  public static void main(String[] arg) {
	Properties props = getProperties(PrefsHandler.class);

	if (props != null) {
	  Enumeration e = props.keys();
	  while (e.hasMoreElements()) {
		Object key = e.nextElement();
		Object value = props.get(key);
		if (key != null && value != null) {
		  System.out.println(key + " " + value);
		}
	  }
	}
  } //main
} // class PrefsHandler
