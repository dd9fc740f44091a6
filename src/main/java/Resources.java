/*
 * Returns a resource's bytes through one shared instance. The array always has exactly length
 * bytes, because any exception is swallowed and unread bytes stay zero.
 */
import java.io.DataInputStream;

/** Reads the game's data files from the classpath. */
public final class Resources {

    public static final Resources instance = new Resources();

    /** Returns the first length bytes of the resource "/" + name. */
    public final byte[] loadBytes(String name, int length) {
        byte[] data = new byte[length];
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
            in.readFully(data);
            in.close();
        } catch (Exception ignored) {}
        return data;
    }
}
