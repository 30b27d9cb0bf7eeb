/*
 * Drives NFCDiscovery and NFCTransport with synthetic tags whose radio is a dynamic proxy. Tags
 * enter through the static onNFCTagReceived methods. Discovery reports each tag's id as an "NFC:"
 * address. A transport asked to connect to an address links up when a tag with the matching id
 * arrives. Exchanges with the tag complete off the test thread, so results are awaited by polling
 * Engine's recorded calls. Both factories return null when the NFC system feature is absent, which
 * is why setUp turns it on.
 */
package com.dalnozo.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    /**
     * Polls up to 200 times with a 10 ms sleep, about two seconds, then asserts the exact count,
     * so both too few and too many calls fail.
     */
    private static void waitFor(String call, int count) throws InterruptedException {
        for (int i = 0; i < 200 && Engine.calls(call).size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, Engine.calls(call).size());
    }

    /** A tag of NfcF technology whose radio answers each command with the given answer, or fails. */
    private static Tag felica(byte[] id, final byte[] answer) {
        Bundle extras = new Bundle();
        extras.putByteArray("systemcode", new byte[]{0x12, (byte) 0xFC});
        extras.putByteArray("pmm", new byte[8]);
        // Every INfcTag method is answered by name, so the calls the tag technology makes succeed
        // without a real service. Methods not listed return null.
        INfcTag radio = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transceive":
                            // A given answer comes back with status 0. A null answer gives status
                            // 1 with no bytes, which the failure test expects to read back as a
                            // single zero byte.
                            return new TransceiveResult(answer != null ? 0 : 1, answer);
                        case "isPresent":
                        case "isTagUpToDate":
                        case "canMakeReadOnly":
                        case "getExtendedLengthApdusSupported":
                            return true;
                        case "connect":
                        case "reconnect":
                        case "getTimeout":
                            return 0;
                        case "getMaxTransceiveLength":
                            return 253;
                        default:
                            return null;
                    }
                });
        Tag tag = new Tag(id, new int[]{4}, new Bundle[]{extras}, 1, 0L, radio);
        // Robolectric's tag technologies connect only in name; the tag itself is marked connected.
        tag.setConnectedTechnology(4);
        return tag;
    }

    @Test
    public void discoveryReportsTagsSeenWhileStartedOrStopped() throws Exception {
        NFCDiscovery discovery = NFCDiscovery.create(app);
        discovery.start(50);
        // A tag received while discovery is started is reported at once: the 8-byte id AB 02 … 08
        // becomes the upper-case hex address "NFC:AB02030405060708".
        NFCDiscovery.onNFCTagReceived(felica(new byte[]{(byte) 0xAB, 2, 3, 4, 5, 6, 7, 8}, null));
        assertEquals("NFC:AB02030405060708", Engine.last("NFCDiscovery.onDeviceFound").arg(2));
        waitFor("NFCDiscovery.onDiscoveryFinished", 1);
        // Discovery has already finished on its own, so stopping it adds no second
        // onDiscoveryFinished.
        discovery.stop();
        assertEquals(1, Engine.calls("NFCDiscovery.onDiscoveryFinished").size());

        // A tag received while stopped is not reported yet, but it is reported once discovery
        // starts again. Its 9-byte all-zero id comes out as 16 hex digits, which is eight bytes.
        NFCDiscovery.onNFCTagReceived(felica(new byte[9], null));
        assertEquals(1, Engine.calls("NFCDiscovery.onDeviceFound").size());
        discovery.start(50);
        waitFor("NFCDiscovery.onDeviceFound", 2);
        assertEquals("NFC:0000000000000000", Engine.last("NFCDiscovery.onDeviceFound").arg(2));
        waitFor("NFCDiscovery.onDiscoveryFinished", 2);
    }

    @Test
    public void noDiscoveryOrTransportWithoutNfc() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertNull(NFCDiscovery.create(app));
        assertNull(NFCTransport.create(app));
    }

    @Test
    public void transportConnectsWritesAndDisconnects() throws Exception {
        NFCTransport transport = NFCTransport.create(app);
        transport.setListener(52);
        // The address is 01 02 03 04 padded with zeros to eight bytes.
        transport.connect("NFC:0102030400000000");
        // The id 09 09 09 09 does not match the requested address, so no connection is made.
        NFCTransport.onNFCTagReceived(felica(new byte[]{9, 9, 9, 9}, new byte[]{7, 7}));
        assertNull(Engine.last("NFCTransport.onConnected"));
        NFCTransport.onNFCTagReceived(felica(new byte[]{1, 2, 3, 4}, new byte[]{0x10, 0x20, 0x30}));
        // The matching 4-byte id connects, and the listener handle 52 is passed back as a long.
        assertEquals(52L, Engine.last("NFCTransport.onConnected").arg(0));

        // The write is exchanged with the connected tag, whose answer arrives in onRead's second
        // argument.
        transport.write(new byte[]{0x06, 0x00});
        waitFor("NFCTransport.onRead", 1);
        assertArrayEquals(new byte[]{0x10, 0x20, 0x30}, (byte[]) Engine.last("NFCTransport.onRead").arg(1));

        transport.disconnect();
        // Connecting again after disconnect reports onDisconnected and leaves no tag linked, so
        // the next write produces no read within 50 ms.
        transport.connect("NFC:0102030400000000");
        waitFor("NFCTransport.onDisconnected", 1);
        transport.write(new byte[]{0x06});
        Thread.sleep(50);
        assertEquals(1, Engine.calls("NFCTransport.onRead").size());

        // reconnected at once: a tag answering one byte
        NFCTransport.onNFCTagReceived(felica(new byte[]{1, 2, 3, 4}, new byte[]{0x0A}));
        transport.write(new byte[]{0x06});
        waitFor("NFCTransport.onRead", 2);
        assertArrayEquals(new byte[]{0x0A}, (byte[]) Engine.last("NFCTransport.onRead").arg(1));
    }

    @Test
    public void failedExchangeReadsAsOneZeroByte() throws Exception {
        NFCTransport transport = NFCTransport.create(app);
        transport.setListener(53);
        transport.connect("NFC:0102030400000000");
        // With a null answer the exchange fails, yet onRead still fires, carrying the single byte
        // 0.
        NFCTransport.onNFCTagReceived(felica(new byte[]{1, 2, 3, 4}, null));
        transport.write(new byte[]{0x06});
        waitFor("NFCTransport.onRead", 1);
        assertArrayEquals(new byte[]{0}, (byte[]) Engine.last("NFCTransport.onRead").arg(1));
    }
}
