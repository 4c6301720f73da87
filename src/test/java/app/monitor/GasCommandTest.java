package app.monitor;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GasCommandTest {
    @Test
    public void framesAReadCommandFromTheShippedFormats() throws Exception {
        ArrayList chunks = new CommandBuilder(RuntimeEnvironment.getApplication())
                .createDataCheck("GJ", "R", null, true);
        assertEquals(1, chunks.size());
        assertEquals("\u00020000GJ,R,\u0003", new String((byte[]) chunks.get(0), "US-ASCII").substring(0, 11));
    }
}
