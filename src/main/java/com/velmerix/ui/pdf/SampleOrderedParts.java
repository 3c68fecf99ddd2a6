/*
 * Builds a fixed array of ten example parts rows with predictable values.
 */
package com.velmerix.ui.pdf;

public class SampleOrderedParts {

    /**
     * Each call creates a new array of new objects, so changes to one result never affect another.
     */
    public static OrderedParts[] createSampleParts() {
        // Row n has quantity n and unit price n, with amount set to their product, n squared. For
        // Part 4 that gives 4 × 4.0 = 16.0, and the ten amounts total 385.0.
        return new OrderedParts[]{
                new OrderedParts().setDescription("Part 1").setQuantity(1).setUnit("unit").setPrice(1.0).setAmount(1.0),
                new OrderedParts().setDescription("Part 2").setQuantity(2).setUnit("unit").setPrice(2.0).setAmount(4.0),
                new OrderedParts().setDescription("Part 3").setQuantity(3).setUnit("unit").setPrice(3.0).setAmount(9.0),
                new OrderedParts().setDescription("Part 4").setQuantity(4).setUnit("unit").setPrice(4.0).setAmount(16.0),
                new OrderedParts().setDescription("Part 5").setQuantity(5).setUnit("unit").setPrice(5.0).setAmount(25.0),
                new OrderedParts().setDescription("Part 6").setQuantity(6).setUnit("unit").setPrice(6.0).setAmount(36.0),
                new OrderedParts().setDescription("Part 7").setQuantity(7).setUnit("unit").setPrice(7.0).setAmount(49.0),
                new OrderedParts().setDescription("Part 8").setQuantity(8).setUnit("unit").setPrice(8.0).setAmount(64.0),
                new OrderedParts().setDescription("Part 9").setQuantity(9).setUnit("unit").setPrice(9.0).setAmount(81.0),
                new OrderedParts().setDescription("Part 10").setQuantity(10).setUnit("unit").setPrice(10.0).setAmount(100.0),
        };
    }
}
