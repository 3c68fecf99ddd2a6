/*
 * Carries one replacement rule as an int kind and two strings, and its setters return this so that
 * calls can be chained.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Data
@Obfuscation
public class PartsReplaceType {
    /**
     * These fields are package-private, and the Lombok all-args constructor takes them in this
     * order. The explicit setters below take the place of Lombok's void ones, because Lombok does
     * not generate a method whose name already exists.
     */
    int replaceType;
    String replaceParts;
    String replaceWith;

    public int getReplaceType(){
        return replaceType;
    }

    public String getReplaceParts(){
        return replaceParts;
    }

    public String getReplaceWith(){
        return replaceWith;
    }


    public PartsReplaceType setReplaceType(int replaceType){
        this.replaceType = replaceType;
        return this;
    }

    public PartsReplaceType setReplaceParts(String replaceParts){
        this.replaceParts = replaceParts;
        return this;
    }
    public PartsReplaceType setReplaceWith(String replaceWith){
        this.replaceWith = replaceWith;
        return this;
    }
}
