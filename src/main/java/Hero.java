import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Reads one map pack: a count, then for each map its name, the length of its bytes and the bytes.
 */
final class Hero {
    private Hashtable maps = new Hashtable();

    Hero(String pak) {
        try {
            // getResourceAsStream gives null for a missing pack; the first read then throws and
            // the catch leaves the table empty.
            DataInputStream dis = new DataInputStream(Hero.class.getResourceAsStream(pak));
            for (int count = dis.readInt(); count > 0; count--) {
                String name = dis.readUTF();
                // A pack cut short keeps the maps read before the failure; readMap gives null for
                // the rest.
                byte[] data = new byte[dis.readInt()];
                dis.readFully(data);
                maps.put(name, data);
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("Can't load " + pak);
        }
    }

    /** The bytes of the named map, or null when the pack holds no such map. */
    byte[] readMap(String name) {
        return (byte[]) maps.get(name);
    }

    void unload() {
        maps.clear();
    }
}
