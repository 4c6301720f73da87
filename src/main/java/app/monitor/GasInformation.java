/*
 * Describes one configured gas: its number, short name, display name, full scale, current value,
 * units, a GasConfig and a GasStatus. It is built either from a fixed-width text record or from
 * explicit fields, and buildInformationList later fills in its status and value.
 */
package app.monitor;

public class GasInformation {

    private String number;
    private String name;
    private String displayName;
    private String fullScale;
    private float value;
    private String units;
    private GasConfig config;
    private GasStatus status;

    /**
     * Reads fixed-width columns: name 0-3, display name 3-13, full scale 13-21, value 21-29, units
     * 29-33. The display name needs more than 13 characters, the full scale more than 21, the
     * value at least 29 and the units at least 33, so a 21-character text gets a display name but
     * no full scale. A name of *** stops parsing after the name, and an unparsable value column
     * throws NumberFormatException.
     */
    public GasInformation(String number, String text)
    {
        this.number = number;
        if (text != null && text.length() >= 3)
        {
            this.name = text.substring(0, 3).trim();
            if (!this.name.equals("***") && text.length() > 13)
            {
                this.displayName = text.substring(3, 13).trim();
                if (text.length() > 21)
                {
                    this.fullScale = text.substring(13, 21).trim();
                    if (text.length() >= 29)
                    {
                        this.value = Float.parseFloat(text.substring(21, 29));
                        if (text.length() >= 33)
                        {
                            this.units = text.substring(29, 33).trim();
                        }
                    }
                }
            }        }
    }

    /**
     * Returns the config set by setConfig, not the number field; buildInformationList reads its
     * table number.
     */
    public GasConfig getNumber() {
        return config;
    }

    public String getName() {
        return name;
    }

    public String getUnits() {
        return units;
    }

    public float getValue() {
        return value;
    }

    public void setConfig(GasConfig config) {
        this.config = config;
    }

    public void setStatus(GasStatus gasStatus) {
        this.status = gasStatus;
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "GasInformation{" +
            "number='" + number + '\'' +
            ", name='" + name + '\'' +
            ", displayName='" + displayName + '\'' +
            ", fullScale='" + fullScale + '\'' +
            ", value=" + value +
            ", units='" + units + '\'' +
            ", config=" + config +
            '}';
    }

    /**
     * The value stays 0, and config and status stay null until they are set.
     */
    public GasInformation(String number, String name, String displayName, String fullScale, String units) {
        this.number=number;
        this.name = name;
        this.displayName = displayName;
        this.fullScale = fullScale;
        this.units = units;
    }
}
