/*
 * Maps three processing modes, each with an integer code from 0 to 2, to a short label and a full
 * label. The two static lookups turn either label back into a constant, so text that is shown or
 * stored can be parsed back into the enum.
 */
package com.velmerix.ui;

import com.yworks.util.annotation.Obfuscation;

@Obfuscation
public enum ProcessType {

    Include(0),
    Not_To_Order(1),
    Not_To_Change(2);

    final int type;

    ProcessType(int type){
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The label is chosen by the integer code rather than the constant, so any code other than 1
     * or 2 keeps the default "INCL".
     */
    public String getDisplayName() {
        String name = "INCL";
        switch (type) {
            case 1 -> name = "N/O";
            case 2 -> name = "N/C";
        }

        return name;
    }

    public String getFullName() {
        String name = "Include";
        switch (type) {
            case 1 -> name = "Not to order";
            case 2 -> name = "Not to change";
        }

        return name;
    }

    /**
     * Unmatched text, such as a full name or a label in different case, falls back to Include
     * instead of failing. A null argument throws NullPointerException from the string switch.
     */
    public static ProcessType getTypeByDisplayName(String displayName) {
        ProcessType type = Include;
        switch (displayName) {
            case "N/O" -> type = Not_To_Order;
            case "N/C" -> type = Not_To_Change;
        }

        return type;
    }

    public static ProcessType getTypeByFullName(String fullName) {
        ProcessType type = Include;
        switch (fullName) {
            case "Not to order" -> type = Not_To_Order;
            case "Not to change" -> type = Not_To_Change;
        }

        return type;
    }
}
