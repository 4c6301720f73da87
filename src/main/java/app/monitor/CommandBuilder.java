/*
 * Builds a framed ASCII command for a gas device and splits it into chunks of at most 20 bytes.
 * createDataCheck is the entry point: it refills matches from the formats GasCommandLoader read at
 * construction. buildCommand then narrows those formats by name, group and field lengths and
 * assembles the frame. The frame bytes are built from the arguments alone. The narrowed matches,
 * the commands and queued lists, and the sending flag stay on the instance between calls.
 */
package app.monitor;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CommandBuilder {

    private ArrayList commands;
    private byte[] buffer;
    private int counter;
    private ArrayList loaded;
    private ArrayList matches;
    private ArrayList pending;
    private ArrayList queued;
    private boolean sending;
    private Context context;

    public CommandBuilder(Context context) {
        this.counter = 0;
        // Only its length is used, as the chunk size in splitPackets.
        this.buffer = new byte[20];
        this.pending = new ArrayList();
        this.queued = new ArrayList();
        this.sending = false;
        this.commands = new ArrayList();
        // Reads the format list from the app assets once; resetMatches copies it before each
        // command.
        this.loaded = new GasCommandLoader().load(context);
        this.matches = new ArrayList();
        this.context = context;
    }

    private byte[] computeChecksum(ArrayList array) {
        int sum = 0;
        for (int i = 0; i < array.size(); i++) {
            sum += ((Byte) array.get(i)).byteValue();
        }
        // The sum is positive, so its negation prints as eight hex digits, and the last two form
        // the checksum. For a frame of 0x02, four 0x30, A,1, and 0x03, the sum is 399 and the
        // checksum characters are 71.
        String checksum = Integer.toHexString(0 - sum).toUpperCase();
        return this.toAsciiBytes(checksum.substring(checksum.length() - 2, checksum.length()));
    }

    private void filterByGas(String command) {

        Iterator itr = this.matches.iterator();
        while (itr.hasNext()) {
            if (!((CommandFormat) itr.next()).getName().equals(command)) {
                itr.remove();
            }
        }
    }

    private byte[] buildCommand(String gas, String group, String[] data, boolean useLowerBound) {

        this.commands.clear();
        this.queued.clear();

        this.commands.add(new String[]{gas});
        this.commands.add(new String[]{group});
        this.commands.add(data);

        this.filterByGas(gas);

        // With no data, the group and format filters are skipped and only the name filter applies.
        if (this.matches.size() > 0 && data != null) {
            this.filterByNumber(group);
            this.filterByFormat(data, useLowerBound);
        }

        ArrayList commandArray = new ArrayList();
        // Frame layout is 0x02, four ASCII 0 bytes, the comma-separated payload, 0x03, two
        // checksum characters, then 0x04. The checksum covers everything from 0x02 through 0x03.
        commandArray.add(Byte.valueOf((byte) 0x02));

        commandArray.add(Byte.valueOf((byte) 0x30));
        commandArray.add(Byte.valueOf((byte) 0x30));
        commandArray.add(Byte.valueOf((byte) 0x30));
        commandArray.add(Byte.valueOf((byte) 0x30));

        StringBuilder dataBuilder = new StringBuilder();
        String payload = gas + "," + group;

        if (data != null && data.length > 0) {
            for (String dataElement : data) {
                dataBuilder.append(",").append(dataElement);
            }
            payload = payload + dataBuilder.toString();
        } else {
            // Without data the payload still ends in a comma; for example, gas A and group 1 give
            // A,1, .
            payload = payload + ",";
        }

        byte[] asciiByteArray = toAsciiBytes(payload);
        for (byte b : asciiByteArray) {
            commandArray.add(Byte.valueOf(b));
        }

        commandArray.add(Byte.valueOf((byte) 0x03));

        byte[] checksum = this.computeChecksum(commandArray);

        commandArray.add(Byte.valueOf(checksum[0]));
        commandArray.add(Byte.valueOf(checksum[1]));

        commandArray.add(Byte.valueOf((byte) 0x04));

        byte[] byteArray = new byte[commandArray.size()];

        for (int i = 0; i < commandArray.size(); i++) {
            byteArray[i] = ((Byte) commandArray.get(i)).byteValue();
        }

        return byteArray;
    }

    private void filterByFormat(String[] data, boolean useLowerBound) {
        ArrayList sizeArray = new ArrayList();
        Iterator iterator = this.matches.iterator();
        int[] format;

        // The first pass drops formats whose bound array has a different count than data.
        // useLowerBound chooses between the lower and upper set.
        if (useLowerBound) {
            while (iterator.hasNext()) {
                format = ((CommandFormat) iterator.next()).getLowerBounds();
                if (format.length != data.length) {
                    iterator.remove();
                } else {
                    sizeArray.add(format);
                }
            }
        } else {
            while (iterator.hasNext()) {
                format = ((CommandFormat) iterator.next()).getUpperBounds();

                if (format.length != data.length) {
                    iterator.remove();
                } else {
                    sizeArray.add(format);
                }
            }
        }

        if (this.matches.size() > 0 && data.length > 0) {

            iterator = this.matches.iterator();

            // The second pass drops a format when any data field's length differs from its bound.
            // For example, bounds 2 and 4 keep 12 and 3456 but not 1 and 3456.
            while (iterator.hasNext()) {

                if (useLowerBound)
                    format = ((CommandFormat) iterator.next()).getLowerBounds();
                else
                    format = ((CommandFormat) iterator.next()).getUpperBounds();

                for (int index = 0; index < data.length; index++) {

                    if (data[index].length() != format[index] && this.matches.size() > 0) {
                        iterator.remove();
                        // the format is already removed; a second remove would throw
                        break;
                    }
                }
            }
        }
    }

    private byte[] toAsciiBytes(String text) {
        try {
            return text.getBytes("US-ASCII");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Restores the full loaded list so that each command filters from scratch.
     */
    private void resetMatches() {

        if (this.matches != null) {
            this.matches.clear();
        }

        this.matches.addAll(this.loaded);
    }

    private void setSending(boolean send) {
        if (send) {
            this.sending = true;

        } else {
            this.sending = false;

        }
    }

    private ArrayList splitPackets(byte[] packet) {
        ArrayList array = new ArrayList();

        if (packet.length > this.buffer.length) {
            // Ceiling division: 45 bytes make three chunks of 20, 20 and 5. A packet of 20 bytes
            // or less is returned as the only element.
            int count = (packet.length + this.buffer.length - 1) / this.buffer.length;
            for (int i = 0; i < count; i++) {
                int offset = i * this.buffer.length;
                int range = (packet.length - offset > this.buffer.length) ? this.buffer.length : packet.length - offset;
                array.add(Arrays.copyOfRange(packet, offset, offset + range));
            }

        } else {
            array.add(packet);
        }
        return array;
    }

    private void filterByNumber(String number) {
        Iterator itr = this.matches.iterator();
        while (itr.hasNext()) {
            if (!((CommandFormat) itr.next()).getGroup().equals(number)) {
                itr.remove();
            }
        }
    }

    /**
     * Returns null when no formats were loaded, otherwise the frame split into chunks. The log
     * lines record the command, group and data.
     */
    public ArrayList createDataCheck(String gas, String number, String[] data, boolean useLowerBound) {
        ArrayList array = null;

        this.resetMatches();
        if (this.matches.size() > 0) {

            byte[] bytes = this.buildCommand(gas, number, data, useLowerBound);

            if (bytes.length > 0) {
                array = this.splitPackets(bytes);
                Log.i("DeviceUtility", "[Communication Log] **** SendData : "
                        + String.format("CMD: %s, SUB: %s, DATA: %s", gas, number, Arrays.toString(data)));
            }
            Log.d("CycleMenu", "createDataCheck: " + gas + "," + number + ":" + Arrays.toString(data));

            this.setSending(bytes.length > 0 ? true : false);
        }
        return array;
    }

}
