/*
 * Collects timestamped debug events for a workstation id, grouped by event name in a map of lists;
 * Lombok adds getters, chained setters, toString and equality.
 */
package com.velmerix.common;

import com.yworks.util.annotation.Obfuscation;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
@Obfuscation
public class DebugInfo {
    Integer wsId;
    Map<String, List<Event>> events = new HashMap<>();

    /**
     * Creates and stores an empty list the first time a name is seen, so it never returns null and
     * addEvent can append directly; a plain read therefore also adds a key.
     */
    public List<Event> getEvents(String name){
        return events.computeIfAbsent(name, s -> new ArrayList<>());
    }

    public void addEvent(String name, String description, LocalDateTime time){
        getEvents(name).add(new Event(description, time));
    }

    @Getter
    @Setter
    @Accessors(chain = true)
    @ToString
    @EqualsAndHashCode
    @AllArgsConstructor
    @NoArgsConstructor
    @Obfuscation
    public static class Event{
        String description;
        LocalDateTime time;
    }
}
