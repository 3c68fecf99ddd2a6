/*
 * Pairs an item id with a Boolean state, using Lombok-generated accessors.
 */
package com.velmerix.gui.components;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CheckComboItem {
    String itemId;
    Boolean state;
}
