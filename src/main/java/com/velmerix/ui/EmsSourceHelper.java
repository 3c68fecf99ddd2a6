/*
 * Static registry of EmsSource entries: init keeps the list and indexes it by name, and the
 * getters then expose the list, the map or its non-blank paths.
 */
package com.velmerix.ui;

import com.yworks.util.annotation.Obfuscation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@Obfuscation
public class EmsSourceHelper {

    private static Map<String, EmsSource> mapByName = new HashMap<>();
    private static List<EmsSource> allSources;


    /**
     * Call before the list getters, which throw while allSources is still null.
     */
    public static void init(List<EmsSource> allSources){
        EmsSourceHelper.allSources = allSources;
        for(EmsSource source: allSources){
            // A later source with the same name replaces the earlier one, and entries from earlier
            // init calls stay in the map.
            mapByName.put(source.getName(), source);
        }
    }

    public static Map<String, EmsSource> getMapByName() {
        return mapByName;
    }

    public static List<EmsSource> getAllSources() {
        return allSources;
    }

    public static List<String> getAllTraderPaths() {
        // Null or blank trader paths are dropped, and toList returns an unmodifiable list.
        return allSources.stream().map(EmsSource::getTraderPath).filter(StringUtils::isNotBlank).toList();
    }

    public static List<String> getAllEmsPaths() {
        return allSources.stream().map(EmsSource::getExportPath).filter(StringUtils::isNotBlank).toList();
    }
}
