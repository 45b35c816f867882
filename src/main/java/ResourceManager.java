import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared access to the texts, the resource packs and the settings kept across runs.
 * 
 * A pack (/res/*.pak) is a 16-bit entry count, then each entry: its name as DataOutputStream's
 * writeUTF writes it, a 32-bit length and that many bytes. A sprite entry (*.s) is a frame count
 * byte, then each frame: its draw offset x, y and its collision box x, y, width, height as signed
 * 16-bit values, then a 16-bit length and that many bytes of PNG image. Other entries are raw data.
 * 
 * The texts are the UTF-8 lines "key=value" of /res/texts.txt, a '|' in a value breaking the line.
 * The settings are strings by name, saved as one record of the record store "JungleFlight"; the
 * option flags are the bits of the setting "Flags".
 */
public final class ResourceManager {
  private static ResourceManager instance = null;
  
  private Hashtable texts = new Hashtable();
  private Hashtable settings = new Hashtable();
  private boolean settingsChanged = false;
  private Hashtable pack = null;
  
  private ResourceManager() {
    try {
      String text = new String(loadBytes("/res/texts.txt"), "UTF-8");
      // Lines are split on '\n' only. A line with no '=' or with '=' at its start is skipped, and
      // a later line repeating a key replaces the earlier value.
      for (int start = 0, end; start < text.length(); start = end + 1) {
        if ((end = text.indexOf('\n', start)) < 0) end = text.length();
        int split = text.indexOf('=', start);
        // split is searched from the line start onward, so it must also be checked to fall before
        // end; otherwise an '=' in a later line would count.
        if (split > start && split < end) texts.put(text.substring(start, split), text.substring(split + 1, end).replace('|', '\n'));
      }
      
      // The store is created when it is missing, so the first run starts with no settings. All the
      // settings live in record 1.
      RecordStore store = RecordStore.openRecordStore("JungleFlight", true);
      if (store.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        for (int count = in.readShort(); count > 0; --count) settings.put(in.readUTF(), in.readUTF());
      }
      store.closeRecordStore();
    } catch (Exception error) {
      // A failure is only printed, so the texts and settings keep whatever was read before it.
      error.printStackTrace();
    }
  }
  
  public static final ResourceManager getInstance() {
    if (instance == null) instance = new ResourceManager();
    return instance;
  }
  
  /**
   * The next getInstance reloads the texts and the stored settings; changes not yet saved are
   * lost.
   */
  public static final void release() {
    instance = null;
  }
  
  public final String getText(String key) {
    return (String) texts.get(key);
  }
  
  /**
   * Reads a whole pack and keeps it open until the next one; with showProgress the canvas's
   * loading bar follows the entries read.
   */
  public final void openPack(String name, boolean showProgress) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadBytes(name)));
    // Opening a pack replaces the previous one.
    pack = new Hashtable();
    // Counting from 1 makes the bar reach 100 on the last entry. A count of 0 reads nothing and
    // never divides.
    for (int count = in.readUnsignedShort(), i = 1; i <= count; ++i) {
      String entry = in.readUTF();
      byte[] data = new byte[in.readInt()];
      in.readFully(data);
      pack.put(entry, data);
      if (showProgress) GameCanvas.getInstance().setProgress(i * 100 / count, true);
    }
  }
  
  public final void closePack() {
    pack = null;
  }
  
  // Hides the loading bar, or shows it empty.
  public final void setLoading(boolean loading) {
    GameCanvas.getInstance().setProgress(loading ? 0 : -1, true);
  }
  
  /**
   * Returns an entry of the open pack, or the whole resource when the name is a path starting
   * with '/'.
   */
  public final byte[] loadBytes(String name) throws IOException {
    // Names without '/' need an open pack, and an entry that is missing gives null.
    if (name.charAt(0) != '/') return (byte[]) pack.get(name);
    
    InputStream in = getClass().getResourceAsStream(name);
    if (in == null) throw new IOException(name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    // read returns -1 at the end of the stream, which ends the loop.
    for (int length; (length = in.read(buffer)) > 0; ) out.write(buffer, 0, length);
    in.close();
    return out.toByteArray();
  }
  
  // Returns the frames of a sprite entry of the open pack, as new Sprite and setFrames take them.
  public final Object[] loadSpriteData(String name) {
    byte[] data = (byte[]) pack.get(name);
    // The count is a signed byte, so a sprite has at most 127 frames.
    int count = data[0];
    Image[] images = new Image[count];
    int[][] offsets = new int[count][];
    int[][] boxes = new int[count][];
    
    for (int i = 0, index = 1; i < count; ++i) {
      offsets[i] = new int[2];
      boxes[i] = new int[4];
      for (int j = 0; j < 6; ++j, index += 2) {
        // The offsets and boxes are cast to short to keep their sign; the image length that
        // follows is unsigned.
        if (j < 2) offsets[i][j] = (short) read16bits(data, index);
        else boxes[i][j - 2] = (short) read16bits(data, index);
      }
      int length = read16bits(data, index);
      images[i] = Image.createImage(data, index + 2, length);
      index += 2 + length;
    }
    return new Object[] { images, offsets, boxes };
  }
  
  public final String findString(String key) {
    return (String) settings.get(key);
  }
  
  public final int getInt(String key, int defaultValue) {
    String value = findString(key);
    // A stored value that is not a number throws NumberFormatException.
    return value != null ? Integer.parseInt(value) : defaultValue;
  }
  
  public final void setString(String key, String value) {
    settings.put(key, value);
    settingsChanged = true;
  }
  
  public final void setInt(String key, int value) {
    setString(key, String.valueOf(value));
  }
  
  // Flag 1 is the sound setting, off at first; flag 2 asks about sound at start-up, on at first.
  public final boolean getFlag(int flag) {
    // Without a stored "Flags" value, 4 applies: only bit 2 is set.
    return (getInt("Flags", 4) & 1 << flag) != 0;
  }
  
  public final void setFlag(int flag, boolean on) {
    int flags = getInt("Flags", 4);
    setInt("Flags", on ? flags | 1 << flag : flags & ~(1 << flag));
  }
  
  // Writes the settings to the record store when they changed, or always when forced.
  public final void save(boolean force) throws IOException {
    if (!settingsChanged && !force) return;
    
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The same format the constructor reads: a 16-bit count, then key and value as UTF pairs.
    out.writeShort(settings.size());
    for (Enumeration keys = settings.keys(); keys.hasMoreElements(); ) {
      String key = (String) keys.nextElement();
      out.writeUTF(key);
      out.writeUTF((String) settings.get(key));
    }
    byte[] record = bytes.toByteArray();
    
    try {
      RecordStore store = RecordStore.openRecordStore("JungleFlight", true);
      // Record 1 is overwritten; in an empty store, the record added first becomes 1.
      if (store.getNumRecords() > 0) store.setRecord(1, record, 0, record.length);
      else store.addRecord(record, 0, record.length);
      store.closeRecordStore();
      // Cleared only after a successful write, so a failed save is attempted again on the next
      // call.
      settingsChanged = false;
    } catch (RecordStoreException error) {
      throw new IOException(error.toString());
    }
  }
  
  // Reads a big-endian unsigned 16-bit value.
  public static final int read16bits(byte[] data, int index) {
    // For example, bytes 0x01 0x2C give 300.
    return unsignedByte(data[index]) << 8 | unsignedByte(data[index + 1]);
  }
  
  public static final int unsignedByte(byte value) {
    return value & 0xFF;
  }
}
