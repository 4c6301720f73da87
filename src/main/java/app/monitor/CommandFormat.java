/*
 * Describes one allowed command: a name and group matched by CommandBuilder's filters, and lower-
 * and upper-bound arrays giving the expected character count of each data field. The arrays are
 * stored as passed, not copied.
 */
package app.monitor;

import java.io.Serializable;

public class CommandFormat implements Serializable {
    private String name;
    private String group;
    private int[] lowerBounds;
    private int[] upperBounds;

    public CommandFormat(String name, String group, int[] lowerBounds, int[] upperBounds) {
        super();
        this.name = name;
        this.group = group;
        this.lowerBounds = lowerBounds;
        this.upperBounds = upperBounds;
    }

    public String getName() {
        return name;
    }

    public int[] getUpperBounds() {
        return upperBounds;
    }

    public String getGroup() {
        return group;
    }

    public int[] getLowerBounds() {
        return lowerBounds;
    }
}
