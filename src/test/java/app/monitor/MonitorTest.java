package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    @Test
    public void gasDetectorCommandsAreFramedFromTheShippedFormats() throws Exception {
        CommandBuilder builder = new CommandBuilder(RuntimeEnvironment.getApplication());
        ArrayList chunks = builder.createDataCheck("GJ", "R", null, true);
        assertEquals(1, chunks.size());
        String frame = new String((byte[]) chunks.get(0), "US-ASCII");
        assertEquals("\u00020000GJ,R,\u0003", frame.substring(0, 11));
        assertEquals('\u0004', frame.charAt(frame.length() - 1));

        // a longer command is cut into 20-byte packets
        chunks = builder.createDataCheck("LI", "R", new String[] {"1", "2021-01-01T10:00"}, true);
        assertEquals(2, chunks.size());
        assertEquals(20, ((byte[]) chunks.get(0)).length);
        // a 40-byte command is two full packets, with no empty one after
        chunks = builder.createDataCheck("LI", "R", new String[] {"1", "2021-01-01T10:00:00+0100"}, true);
        assertEquals(2, chunks.size());
    }

    @Test
    public void gasStatusesAndAlarmsKeepEveryGasAndTheirDelay() throws Exception {
        // a status field shorter than five gases leaves the missing ones without alarm
        GasDeviceStatus status = new GasDeviceStatus("0000,1,0010,3.7,80,0.0,12.5,0.0,0.0,0.0".split(","));
        assertEquals(1, status.buildInformationList(new java.util.HashMap(), status).size());
        status = new GasDeviceStatus("0000,1,1010000000,3.7,80,1.0,12.5,0.0,0.0,0.0".split(","));
        assertEquals(2, status.buildInformationList(null, status).size());

        Alarm alarm = new Alarm(2, "battery", "alarm_description_battery", "", "warningTimer", true, 3, true, false, 2);
        alarm.setElapseCondition(5);
        alarm.updateCondition(true);
        assertEquals(0, alarm.getStatus());
    }

    @Test
    public void textFormatsKeepSignsLeadingZerosAndLineBreaks() throws Exception {
        assertEquals("-00o30'00.00\"", app.util.CoordinateFormat.formatDegrees(-0.5, 2));
        assertEquals("a\nb\r\n", app.util.Gzip.decompress(app.util.Gzip.compress("a\nb\r\n")));
        assertEquals("000a", app.util.HexUtils.toHex(new byte[] {0, 10}));
    }

    @Test
    public void ipsAreasAreLoadedFromThePreferenceString() throws Exception {
        BeaconTracker ips = new BeaconTracker();
        ips.loadConfigs("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6#Hall#7#-70#door#2#x;CCDD#Lab;lonely;EEFF#Bad#9#loud;0011#After");
        // a record without a name is skipped; a bad number stops the load
        assertEquals(2, ips.getConfigs().size());
        assertEquals("ccdd", ((BeaconConfig) ips.getConfigs().get("ccdd")).getId());

        assertNull(ips.findCurrentConfig());
        ips.recordBeacon(new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").build());
        BeaconConfig hall = ips.findCurrentConfig();
        assertEquals("Hall", hall.getName());
        assertEquals("7", hall.getId());
        assertEquals(-70, hall.getRssiMin());
        assertEquals(2, hall.getPriorityType());

        BeaconConfig copy = new BeaconConfig(new JSONObject(hall.toString()));
        assertEquals("x", copy.getPriorityParam());
        assertEquals("door", copy.getNote());
    }
}
