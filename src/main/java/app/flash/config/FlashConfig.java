/*
 * Holds one device's parsed flash settings: a start value, an AWB flag, and separate rear and
 * front lists of flash items with their names.
 */
package app.flash.config;

import java.util.List;

public class FlashConfig {
    private String phoneModel;
    private boolean customAwb;
    private int flashStart;
    /**
     * Holds the exposurStr of each entry in flashItems, in the same order, so index i in both
     * lists refers to the same entry.
     */
    private List<String> flashNames;
    private List<FlashItem> flashItems;
    /**
     * Holds the names for frontItems, kept in step the same way as flashNames is with flashItems.
     */
    private List<String> frontNames;
    private List<FlashItem> frontItems;

    public FlashConfig(String phoneModel, boolean controlAeMode, boolean customAwb, int flashStart, List<String> flashNames, List<FlashItem> flashItems, List<String> frontNames, List<FlashItem> frontItems) {
        this.phoneModel = phoneModel;
        this.customAwb = customAwb;
        this.flashStart = flashStart;
        this.flashNames = flashNames;
        this.flashItems = flashItems;
        this.frontNames = frontNames;
        this.frontItems = frontItems;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes the config that
     * FlashConfigManager reads.
     */
    public List<String> getFlashNames() {
        return flashNames;
    }

    public List<String> getFrontNames() {
        return frontNames;
    }

    public List<FlashItem> getFlashItems() {
        return flashItems;
    }

    public List<FlashItem> getFrontItems() {
        return frontItems;
    }

    public int getFlashStart() {
        return flashStart;
    }

    public boolean isCustomAwb() {
        return customAwb;
    }
}
