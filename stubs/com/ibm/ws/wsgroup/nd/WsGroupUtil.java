// Stand-in for the host's group utilities: this process's member name, "cell\node\server" from the
// process identity settings (odc.cellName, odc.nodeName, odc.serverName), and Java serialization of
// message payloads, optionally GZIP-compressed.
package com.ibm.ws.wsgroup.nd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.ibm.websphere.management.AdminService;

public class WsGroupUtil {

    public static String getMyName() {
        return System.getProperty(AdminService.CELL) + "\\" + System.getProperty(AdminService.NODE) + "\\" + System.getProperty(AdminService.SERVER);
    }

    /** Serializes the object, GZIP-compressed when compress is true. Failures are thrown unchecked with the cause. */
    public static byte[] objectToByteArray(Object o, boolean compress) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            OutputStream out = compress ? new GZIPOutputStream(bout) : bout;
            try (ObjectOutputStream oout = new ObjectOutputStream(out)) {
                oout.writeObject(o);
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot serialize " + o.getClass().getName(), e);
        }
        return bout.toByteArray();
    }

    /**
     * Reads back what objectToByteArray wrote, compressed or not (told apart by the GZIP magic
     * number). Bytes that are no serialized object fail with a RuntimeException whose cause is the
     * read error, e.g. a StreamCorruptedException.
     */
    public static Object byteArrayToObject(byte[] bytes) {
        try {
            InputStream in = new ByteArrayInputStream(bytes);
            if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
                in = new GZIPInputStream(in);
            try (ObjectInputStream oin = new ObjectInputStream(in)) {
                return oin.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("cannot deserialize " + bytes.length + " bytes", e);
        }
    }
}
