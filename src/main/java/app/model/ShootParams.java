/*
 * Plain holder for one shooting parameter: key, label, value and count.
 */
package app.model;

public class ShootParams {
    /**
     * Fields start as "" and 0, so the getters never return null unless a setter stores null.
     */
    String key = "";
    String label = "";
    String value = "";
    int count = 0;

    public String getValue() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }

    public String getLabel() {
        return this.label;
    }

    public int getCount() {
        return this.count;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
