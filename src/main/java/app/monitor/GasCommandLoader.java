/*
 * Reads GasCommandFormatList.csv from the app assets, skips its first line, and turns each row of
 * exactly four comma-separated fields into a CommandFormat of name, group, lower sizes and upper
 * sizes. Results accumulate in configs, so calling load again on the same loader appends the rows
 * a second time.
 */
package app.monitor;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class GasCommandLoader {

    private ArrayList configs;

    public ArrayList load(Context context) {
        return this.parseRows(this.readCsvLines(context));
    }

    private int[] parseIntArray(String[] data) {

        int[] byteArray = new int[data.length];

        for (int i = 0; i <= byteArray.length - 1; i++) {
            byteArray[i] = Integer.valueOf(data[i]);
        }

        return byteArray;
    }

    private ArrayList parseRows(ArrayList csvLines) {
        int rowIndex;
        String[] row;
        int[] lowerBounds;
        int[] upperBounds;

        if (this.configs == null) {
            this.configs = new ArrayList();
        }

        for (rowIndex = 0; rowIndex < csvLines.size(); rowIndex++) {

            // The -1 limit keeps trailing empty fields, so A,1,, still has four fields and yields
            // two empty size arrays.
            row = ((String) csvLines.get(rowIndex)).split(",", -1);

            if (row.length == 4) {

                // Sizes are separated by underscores, so 2_4 gives 2 and 4. A non-number throws
                // NumberFormatException out of load, since only IOException is caught.
                String[] byteArraySize = row[2].split("_");

                // an empty field means no sizes
                boolean isLowerBoundEmpty = byteArraySize.length == 1 && byteArraySize[0].equals("");

                lowerBounds = isLowerBoundEmpty ? new int[0] : parseIntArray(row[2].split("_"));

                byteArraySize = row[3].split("_");

                // an empty field means no sizes
                boolean isUpperBoundEmpty = byteArraySize.length == 1 && byteArraySize[0].equals("");


                upperBounds = isUpperBoundEmpty ? new int[0] : parseIntArray(row[3].split("_"));

                this.configs.add(new CommandFormat(row[0], row[1], lowerBounds, upperBounds));
            }
        }

        return this.configs;
    }

    private ArrayList readCsvLines(Context context) {

        ArrayList<String> lines = new ArrayList();
        AssetManager assets = context.getResources().getAssets();

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(assets.open("GasCommandFormatList.csv")));
            // The first line is read and dropped as a header. An IOException returns the lines
            // read so far.
            in.readLine();
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lines;
    }
}
