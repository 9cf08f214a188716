package stream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the plain fields that go before a request's table, big-endian. */
public class BodyWriter {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void writeInt(int value) throws IOException {
        out.writeInt(value);
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
