/*
 * Reads values from a Java properties file named at construction. The single-key getProperty
 * caches each looked-up value in a static map shared by all instances, so a found key is read from
 * disk once per file. The list form rereads the file every call and does not use the cache.
 */
package com.privomex.jetcam2.AppInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CfgProperty {

    private String fileName;
    /**
     * Static, so the cache is shared by every instance and keyed by file name and property name.
     */
    private static Map<String, String> propertyMap = new HashMap<String, String>();

    public CfgProperty(String fileName) {
        this.fileName = fileName;
    }

    public String getProperty(String key) throws FileNotFoundException, IOException{
        // The '\0' separator keeps file "a" with key "bc" apart from file "ab" with key "c".
        String cacheKey = fileName + '\0' + key;
        String value = propertyMap.get(cacheKey);
        Properties p = new Properties();
        if (value == null) {
            FileInputStream inputStream = new FileInputStream(fileName);
            try {
                p.load(inputStream);
            } finally {
                inputStream.close();
            }
            value = p.getProperty(key);
            // A missing key is stored as null, which get cannot tell from absent, so that key
            // rereads the file on each call.
            propertyMap.put(cacheKey, value);
        }
        return value;
    }

    /**
     * Every requested key appears in the result, mapped to null when absent; duplicate keys
     * collapse to one entry.
     */
    public Map<String, String> getProperty(List<String> keyList) throws FileNotFoundException, IOException{
        Map<String, String> kvMap = new HashMap<String, String>();
        Properties p = new Properties();
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(fileName);
            p.load(inputStream);
            for(String key : keyList)
            {
                kvMap.put(key, p.getProperty(key));
            }
        }catch (Throwable e) {
            if(inputStream != null)
                inputStream.close();
            throw e;
        }
        // Closes the stream on the success path, which the catch block does not cover.
        inputStream.close();

        return kvMap;
    }
}
