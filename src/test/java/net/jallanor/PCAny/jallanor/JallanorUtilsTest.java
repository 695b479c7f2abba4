/*
 * Checks that portScan, given a one-port range on loopback, returns a port just found free and
 * leaves it bindable, so the scan holds no socket afterwards.
 */
package net.jallanor.PCAny.jallanor;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

/** portScan on loopback, where nothing answers on port 443. */
public class JallanorUtilsTest {
    @Test
    public void portScanLeavesThePortItFindsFree() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int free = probe.getLocalPort();
        probe.close();
        assertEquals(free, new Jallanor_Utils().portScan("127.0.0.1", free, free + 1));
        new ServerSocket(free).close();
    }
}
