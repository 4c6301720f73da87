/*
 * Decodes one status record from a gas detector, already split into string fields, into device
 * fault flags, five per-gas alarm states, battery figures and five raw concentration strings. The
 * array constructor does the parsing. buildInformationList then matches the alarming gases with
 * configured GasInformation entries and fills in their readings through parseReading. A static
 * logger set through setLogger is shared by every instance and receives parse errors; while it is
 * null, errors are dropped without a trace. The timestamp is the creation time of the object, not
 * a value from the record.
 */
package app.monitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import app.config.AppLogger;
import app.util.DateUtils;
import app.util.StringUtils;

public class GasDeviceStatus
{
  private static AppLogger logger;
  /**
   * Indexed by gas position 0 to 4. The array constructor fills every slot on every path, while
   * the no-argument constructor leaves them null; buildInformationList requires them filled.
   */
  private GasStatus[] gasStatuses = new GasStatus[5];
  private long timestamp = System.currentTimeMillis();
  private boolean lowAlkalineBattery;
  private boolean lowLithiumBattery;
  private boolean flowRateLow;
  private boolean ramAbnormality;
  private boolean romAbnormality;
  private boolean framAbnormality;
  private boolean flashAbnormality;
  private boolean clockAbnormality;
  private boolean backupBatteryAbnormality;
  private boolean sensorPcbAbnormality;
  private boolean accelerationSensorAbnormality;
  private boolean thermistorAbnormality;
  private boolean bluetoothLeAbnormality;
  private boolean spare;
  private boolean manDown;
  private boolean panic;
  private int modeStatus;
  private float batteryVoltage;
  private int batteryLevel;
  /**
   * Kept as received text; parseReading turns them into numbers only when buildInformationList
   * needs a value.
   */
  private String gas1Concentration;
  private String gas2Concentration;
  private String gas3Concentration;
  private String gas4Concentration;
  private String gas5Concentration;
  
  public GasDeviceStatus() {
  }
  
  /**
   * Passes the text through StringUtils.findAllMatches with a digit, minus, dot and plus pattern
   * and parses what it returns as a float. Any exception while extracting or parsing yields 0.0,
   * so an unreadable reading looks the same as a real zero.
   */
  public static float parseReading(String text) {
    float value = 0.0F;
    try {
      value = Float.parseFloat(StringUtils.findAllMatches(text, "[0-9\\-.+]"));
    } catch (Exception e) {}
    return value;
  }
  
  public static void setLogger(AppLogger appLogger) {
    logger = appLogger;
  }
  
  /**
   * For each gas index whose status has an alarm, adds one GasInformation. This is either the map
   * entry whose config table number equals the index, updated in place with that status and a
   * reading taken from readings, or a new generic entry numbered "0" plus the index. Gases with no
   * alarm add nothing, so the list can be empty.
   */
  public ArrayList buildInformationList(HashMap informationMap, GasDeviceStatus readings) {
    ArrayList<Object> informationList = new ArrayList();
    for (int i = 0; i < this.gasStatuses.length; i++)
    {
      if (this.gasStatuses[i].hasAlarm()) {
        boolean found;
        if (informationMap == null) {
          // Without a configuration each alarming gas gets a generic entry
          informationList.add(new GasInformation("0" + i, "GEN", "Generic", "", ""));
          continue;
        } else {
          // Only the map's values are used. HashMap iteration order is unspecified, so if two
          // entries share a table number, either one may be picked.
          Iterator<String> iterator = informationMap.keySet().iterator();
          for (;;) {
            if (!iterator.hasNext()) {
              found = false;
              break;
            }
            GasInformation information = (GasInformation) informationMap.get(iterator.next());
            // Entries whose getNumber (their config) is null are skipped; a table number that is
            // not an integer throws NumberFormatException out of the method.
            if ((information.getNumber() != null) &&
              (Integer.parseInt(information.getNumber().getTableNumber()) == i)) {
              found = true;
              // The map's own object is changed and added, so anyone else holding the map sees the
              // new status and value.
              information.setStatus(this.gasStatuses[i]);
              
              // Index i selects concentration i+1 of readings; for example, i = 2 reads
              // getGas3Concentration.
              switch (i)
              {
              case 0: 
                information.setValue(parseReading(readings.getGas1Concentration()));
                break;
              case 1: 
                information.setValue(parseReading(readings.getGas2Concentration()));
                break;
              case 2: 
                information.setValue(parseReading(readings.getGas3Concentration()));
                break;
              case 3: 
                information.setValue(parseReading(readings.getGas4Concentration()));
                break;
              case 4: 
                information.setValue(parseReading(readings.getGas5Concentration()));
                break;
              }
              informationList.add(information);
              break;
            }
          }
        }
        // Reached only with a non-null map and no matching entry; unlike the null-map case above,
        // this generic entry carries the gas status.
        if (!found)
        {
          GasInformation information = new GasInformation("0" + i, "GEN", "Generic", "", "");
          information.setStatus(this.gasStatuses[i]);
          informationList.add(information);
        }
      }
    }
    return informationList;
  }
  
  public int getBatteryLevel() {
    return this.batteryLevel;
  }
  
  public String getGas1Concentration() {
    return this.gas1Concentration;
  }
  
  public String getGas2Concentration() {
    return this.gas2Concentration;
  }
  
  public String getGas3Concentration() {
    return this.gas3Concentration;
  }
  
  public String getGas4Concentration() {
    return this.gas4Concentration;
  }
  
  public String getGas5Concentration() {
    return this.gas5Concentration;
  }
  
  public long getTimestamp() {
    return this.timestamp;
  }
  
  /**
   * Non-short-circuit OR: true if either low-battery flag is set.
   */
  public boolean hasLowBattery() {
    return this.lowAlkalineBattery | this.lowLithiumBattery;
  }
  
  public boolean isManDown() {
    return this.manDown;
  }
  
  public boolean isPanic() {
    return this.panic;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("GasDeviceStatus{");
    sb.append("timestamp=").append(DateUtils.formatDate(this.timestamp));
    sb.append(", lowAlkalineBattery=").append(this.lowAlkalineBattery);
    sb.append(", lowLithiumBattery=").append(this.lowLithiumBattery);
    sb.append(", flowRateLow=").append(this.flowRateLow);
    sb.append(", ramAbnormality=").append(this.ramAbnormality);
    sb.append(", romAbnormality=").append(this.romAbnormality);
    sb.append(", framAbnormality=").append(this.framAbnormality);
    sb.append(", flashAbnormality=").append(this.flashAbnormality);
    sb.append(", clockAbnormality=").append(this.clockAbnormality);
    sb.append(", backupBatteryAbnormality=").append(this.backupBatteryAbnormality);
    sb.append(", sensorPcbAbnormality=").append(this.sensorPcbAbnormality);
    sb.append(", accelerationSensorAbnormality=").append(this.accelerationSensorAbnormality);
    sb.append(", thermistorAbnormality=").append(this.thermistorAbnormality);
    sb.append(", bluetoothLeAbnormality=").append(this.bluetoothLeAbnormality);
    sb.append(", spare=").append(this.spare);
    sb.append(", manDown=").append(this.manDown);
    sb.append(", panic=").append(this.panic);
    sb.append(", modeStatus=").append(this.modeStatus);
    sb.append(", gasStatus=").append(Arrays.toString(this.gasStatuses));
    sb.append(", batteryVoltage=").append(this.batteryVoltage);
    sb.append(", batteryLevel=").append(this.batteryLevel);
    sb.append(", gas1Concentration='").append(this.gas1Concentration).append('\'');
    sb.append(", gas2Concentration='").append(this.gas2Concentration).append('\'');
    sb.append(", gas3Concentration='").append(this.gas3Concentration).append('\'');
    sb.append(", gas4Concentration='").append(this.gas4Concentration).append('\'');
    sb.append(", gas5Concentration='").append(this.gas5Concentration).append('\'');
    sb.append('}');
    return sb.toString();
  }
  
  /**
   * Expects at least ten fields: a four-character fault code, the mode, a block of two-character
   * gas codes, battery voltage, battery level and five concentrations. Any failure outside the
   * per-gas loop keeps the flags set so far, resets all five gas statuses to no alarm and logs the
   * fields joined by commas.
   */
  public GasDeviceStatus(String[] fields) {
    this();
    try
    {
      // Each character of the code is compared with the single values 1, 2, 4 and 8, so it sets at
      // most one of its four flags. For example, "0018" sets romAbnormality (third character 1)
      // and ramAbnormality (last character 8), while a 3 in any position sets nothing.
      this.lowAlkalineBattery = (fields[0].charAt(3) == '1');
      this.lowLithiumBattery = (fields[0].charAt(3) == '2');
      this.flowRateLow = (fields[0].charAt(3) == '4');
      this.ramAbnormality = (fields[0].charAt(3) == '8');
      
      this.romAbnormality = (fields[0].charAt(2) == '1');
      this.framAbnormality = (fields[0].charAt(2) == '2');
      this.flashAbnormality = (fields[0].charAt(2) == '4');
      this.clockAbnormality = (fields[0].charAt(2) == '8');
      
      this.backupBatteryAbnormality = (fields[0].charAt(1) == '1');
      this.sensorPcbAbnormality = (fields[0].charAt(1) == '2');
      this.accelerationSensorAbnormality = (fields[0].charAt(1) == '4');
      this.thermistorAbnormality = (fields[0].charAt(1) == '8');
      
      this.bluetoothLeAbnormality = (fields[0].charAt(0) == '1');
      this.spare = (fields[0].charAt(0) == '2');
      this.manDown = (fields[0].charAt(0) == '4');
      this.panic = (fields[0].charAt(0) == '8');
      
      // Only the first character of fields[1] is read.
      this.modeStatus = Integer.parseInt(fields[1].substring(0, 1));
      // k walks fields[2] two characters at a time: gas j normally reads characters 2j and 2j+1,
      // so gas 3 reads positions 6 and 7.
      int k = 0;
      for (int j = 0; j < 5; j++) {
        // A failure for one gas gives that gas a no-alarm status and lets the loop go on to the
        // next gas.
        try
        {
          int m = k + 2;
          this.gasStatuses[j] = new GasStatus(fields[2].substring(k, m));
          k = m;
        } catch (Exception e) {
          this.gasStatuses[j] = new GasStatus();
          if (logger != null) {
            logger.error("Error with data (" + j + "): " + fields[2].substring(k, k + 2), e);
          }
        } }
      // Padding around the voltage is trimmed before parsing.
      this.batteryVoltage = Float.parseFloat(fields[3].trim());
      this.batteryLevel = Integer.parseInt(fields[4]);
      this.gas1Concentration = fields[5];
      this.gas2Concentration = fields[6];
      this.gas3Concentration = fields[7];
      this.gas4Concentration = fields[8];
      this.gas5Concentration = fields[9];
    } catch (Exception e) {
      // Puts a non-null, no-alarm status in every slot, so buildInformationList can still run
      // after a bad record.
      for (int i = 0; i < 5; i++) {
        this.gasStatuses[i] = new GasStatus();
      }
      if (logger != null) {
        logger.error("Inizializzazione GasDeviceStatus non riuscita:" + StringUtils.joinWithComma(fields), e);
      }
    }
  }
}
