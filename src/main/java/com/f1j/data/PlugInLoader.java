/*
 * Discovers data plug-in classes named in plugin.xml descriptors and creates one instance of each.
 * A descriptor is read from the plug-in directory itself and from each .zip or .jar archive found
 * there. scan sends every descriptor through the one shared PlugInXmlHandler, which collects class
 * names across all parses. instantiate then builds those classes by reflection and keeps only the
 * DataPlugIn ones. The calls must run in the order load uses: construct, then scan, then
 * instantiate, because instantiate before scan returns an empty array.
 */
package com.f1j.data;

import com.f1j.data.handler.XMLEngine;
import com.f1j.data.plugin.DataPlugIn;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.StringList;
import com.f1j.xml.SaxHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PlugInLoader {
    private File pluginDir;
    /**
     * A single handler serves every parse, so class names from the loose descriptor and from all
     * archives pile up in one list.
     */
    private PlugInXmlHandler handler = new PlugInXmlHandler();
    private XMLEngine engine;

    // Collects the class names of <datatype class="..."> elements nested in <esdplugin>.
    private class PlugInXmlHandler implements SaxHandler {
        /**
         * Starts empty, so the stack entry pushed for the root element is "" and parentElement
         * never sees an empty stack for a root attribute.
         */
        private String currentElement;
        private final Stack stack;
        private final StringList plugInClasses;

        {
            currentElement = "";
            stack = new Stack();
            plugInClasses = new StringList();
        }

        StringList getPlugInClasses() {
            return plugInClasses;
        }

        public String parentElement() {
            return (String) stack.peek();
        }

        public void startDocument() throws F1Exception {
        }

        public void startElement(String name) throws F1Exception {
            stack.push(currentElement);
            currentElement = name;
        }

        public void attribute(String name, String value) throws F1Exception {
            // For <esdplugin><datatype class="a.B"/></esdplugin> the stack top is "esdplugin" and
            // the current element is "datatype", so "a.B" is kept; a datatype nested one level
            // deeper is ignored.
            if (currentElement.equalsIgnoreCase("datatype") && name.equals("class") && parentElement().equalsIgnoreCase("esdplugin")) {
                plugInClasses.add(value);
            }
        }

        public void text(String text) throws F1Exception {
        }

        public void endElement() throws F1Exception {
            currentElement = (String) stack.pop();
        }

        public void endDocument() throws F1Exception {
        }
    }

    public PlugInLoader(File dir) throws Exception {
        pluginDir = dir;
        try {
            // Any Throwable while obtaining the XML engine is rethrown as an F1Exception, so a
            // loader never exists without an engine.
            engine = (XMLEngine) Obj.getMapperInstance((short) 50, new Object[0]);
        } catch (Throwable e) {
            throw new F1Exception((short) 58);
        }
    }

    public static DataPlugIn[] load(File dir) {
        DataPlugIn[] dps;
        try {
            PlugInLoader manager = new PlugInLoader(dir);
            manager.scan();
            dps = manager.instantiate();
        } catch (Exception e) {
            // Only a constructor failure gets here, because scan and instantiate catch their own
            // exceptions.
            dps = new DataPlugIn[0];
        }
        return dps;
    }

    public void scan() throws Exception {
        try {
            File xml = new File(pluginDir, "plugin.xml");
            if (xml.exists()) {
                engine.parseXML(this.handler, new FileInputStream(xml));
            }

            // File.list returns null when pluginDir is not a readable directory, which is why the
            // loop below is guarded.
            String[] zips = pluginDir.list(new FilenameFilter() {
                private String[] extensions;

                {
                    // Splitting on ';' and space gives ".zip" and ".jar"; endsWith is
                    // case-sensitive, so "lib.JAR" does not match.
                    StringTokenizer tokens = new StringTokenizer(".zip;.jar", "; ");
                    StringList list = new StringList();
                    while (tokens.hasMoreTokens()) {
                        list.add(tokens.nextToken());
                    }

                    extensions = list.toArray2();
                }

                public boolean accept(File dir, String file) {
                    int i = 0;
                    while (i < extensions.length) {
                        if (file.endsWith(extensions[i])) {
                            return true;
                        }
                        i++;
                    }

                    return false;
                }
            });
            if (zips != null) {
                int i = 0;
                while (i < zips.length) {
                    scanZip(new File(pluginDir, zips[i]));
                    i++;
                }

            }
        } catch (Exception e) {
        }
    }

    public DataPlugIn[] instantiate() {
        Vector loaded = new Vector();
        StringList classes = handler.getPlugInClasses();
        int i = 0;
        while (i < classes.size()) {
            try {
                // Needs an accessible no-argument constructor; if loading or construction fails,
                // only that class is skipped.
                Object dataPlugIn = Class.forName(classes.get(i)).newInstance();
                if (dataPlugIn instanceof DataPlugIn) {
                    loaded.addElement(dataPlugIn);
                }
            } catch (Exception e) {
            }

            i++;
        }

        // The result keeps the order in which class names were found.
        DataPlugIn[] dataPlugIns = new DataPlugIn[loaded.size()];
        i = 0;
        while (i < loaded.size()) {
            dataPlugIns[i] = (DataPlugIn) loaded.elementAt(i);
            i++;
        }

        return dataPlugIns;
    }

    private void scanZip(File zipFile) {
        try {
            ZipFile zip = new ZipFile(zipFile);
            Enumeration e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                // Only the final path segment is compared, ignoring case, so "META-INF/plugin.xml"
                // and "x/PLUGIN.XML" both match, and every matching entry is parsed.
                if (new File(entry.getName()).getName().equalsIgnoreCase("plugin.xml")) {
                    engine.parseXML(this.handler, zip.getInputStream(entry));
                }
            }

        } catch (Exception e) {
        }
    }
}
