/*
 * Holds one gas definition given as an array of strings, mapped by fixed position. Positions 0 to
 * 6 hold number, table, names, full scale, digit and units, and positions 7 to 20 hold alarm,
 * STEL, TWA and calibration set points and limits. Six fields have getters; the rest appear only
 * in toString.
 */
package app.monitor;

public class GasConfig {
	/**
	 * All values are kept as trimmed strings; none are parsed as numbers here.
	 */
	private String gasNumber;
	private String tableNumber;
	private String displayName;
	private String name;
	private String fullScale;
	private String digit;
	private String units;
	private String alarm1SetPoint;
	private String alarm2SetPoint;
	private String alarm3SetPoint;
	private String stelAlarmSetPoint;
	private String twaAlarmSetPoint;
	private String calAlarmSetPoint;
	private String alarmMinSetPoint;
	private String alarmMaxSetPoint;
	private String stelMinAlarmSetPoint;
	private String stelMaxAlarmSetPoint;
	private String twaMinAlarmSetPoint;
	private String twaMaxAlarmSetPoint;
	private String calibrationLow;
	private String calibrationHigh;
		
	/**
	 * A short array is accepted, and positions past its end become null. For example, seven values
	 * fill gasNumber through units and leave every set point null.
	 */
	public GasConfig(String[] s) {
		gasNumber = getTrimmedField(s, 0);
		tableNumber = getTrimmedField(s, 1);
		displayName = getTrimmedField(s, 2);
		name = getTrimmedField(s, 3);
		fullScale = getTrimmedField(s, 4);
		digit = getTrimmedField(s, 5);
		units = getTrimmedField(s, 6);
		alarm1SetPoint = getTrimmedField(s, 7);
		alarm2SetPoint = getTrimmedField(s, 8);
		alarm3SetPoint = getTrimmedField(s, 9);
		stelAlarmSetPoint = getTrimmedField(s, 10);
		twaAlarmSetPoint = getTrimmedField(s, 11);
		calAlarmSetPoint  = getTrimmedField(s, 12);
		alarmMinSetPoint  = getTrimmedField(s, 13);
		alarmMaxSetPoint  = getTrimmedField(s, 14);
		stelMinAlarmSetPoint  = getTrimmedField(s, 15);
		stelMaxAlarmSetPoint  = getTrimmedField(s, 16);
		twaMinAlarmSetPoint  = getTrimmedField(s, 17);
		twaMaxAlarmSetPoint  = getTrimmedField(s, 18);
		calibrationLow  = getTrimmedField(s, 19);
		calibrationHigh  = getTrimmedField(s, 20); 
	}
	
	/**
	 * Trims each value that is present; a null element inside the array would throw
	 * NullPointerException on trim.
	 */
	private String getTrimmedField(String[] s, int ndx) {
		if (s.length > ndx) return s[ndx].trim();
		else return null;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public String getFullScale() {
		return fullScale;
	}
	
	public String getGasNumber() {
		return gasNumber;
	}
	
	public String getName() {
		return name;
	}
	
	public String getTableNumber() {
		return tableNumber;
	}
	
	public String getUnits() {
		return units;
	}

	@Override
	public String toString() {
		// Lists all twenty-one fields, and positions the array did not supply print as null.
		return "GasConfig{" +
				"gasNumber='" + gasNumber + '\'' +
				", tableNumber='" + tableNumber + '\'' +
				", displayName='" + displayName + '\'' +
				", name='" + name + '\'' +
				", fullScale='" + fullScale + '\'' +
				", digit='" + digit + '\'' +
				", units='" + units + '\'' +
				", alarm1SetPoint='" + alarm1SetPoint + '\'' +
				", alarm2SetPoint='" + alarm2SetPoint + '\'' +
				", alarm3SetPoint='" + alarm3SetPoint + '\'' +
				", stelAlarmSetPoint='" + stelAlarmSetPoint + '\'' +
				", twaAlarmSetPoint='" + twaAlarmSetPoint + '\'' +
				", calAlarmSetPoint='" + calAlarmSetPoint + '\'' +
				", alarmMinSetPoint='" + alarmMinSetPoint + '\'' +
				", alarmMaxSetPoint='" + alarmMaxSetPoint + '\'' +
				", stelMinAlarmSetPoint='" + stelMinAlarmSetPoint + '\'' +
				", stelMaxAlarmSetPoint='" + stelMaxAlarmSetPoint + '\'' +
				", twaMinAlarmSetPoint='" + twaMinAlarmSetPoint + '\'' +
				", twaMaxAlarmSetPoint='" + twaMaxAlarmSetPoint + '\'' +
				", calibrationLow='" + calibrationLow + '\'' +
				", calibrationHigh='" + calibrationHigh + '\'' +
				'}';
	}
}
