/*
 * Serves resource entries by an id whose bits above the low 10 pick a bank file and whose low 10
 * bits pick an entry. Selecting a bank reads that file's entry sizes, flags and, when hasExtraData
 * is set, its data block, and records the bank in the static currentBank for reuse. Entries come
 * from that block at the sum of the earlier sizes, or from separate part files.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceBank {

    private DataInputStream openResource(String string){
      InputStream  inputStream;
     
      if((inputStream  = getClass().getResourceAsStream(string) ) != null){
          return new DataInputStream(inputStream);
      }
      return null;
    }
    
    private boolean readIndex(DataInputStream inputStream) {
        reset();
        // currentBank stays 0 while reading; selectBank sets the real bank only if this returns
        // true.
        currentBank = 0;
        try {
            // each size entry is stored in 2 or 4 bytes, big-endian
            int sizeBytes = ((inputStream.read() & 0x1) + 1) << 1, count = inputStream.readChar();
            // A set low bit in the first byte means 4 bytes per size, a clear bit 2; with 2-byte
            // sizes the bytes 0x01 0x2C give 300.
            byte b[] = new byte[count * sizeBytes];
            inputStream.readFully(b);
            sizes = new int[count];

            for (int i = 0, j = 0; i < count; i++) {
                for (int k = sizeBytes - 1; k >= 0; k--) {
                    sizes[i] |= ((b[j++] & 0xff) << (k << 3));
                }
            }
            flags = new byte[count];
            inputStream.readFully(flags);
            if (hasExtraData) {
                buffer = new byte[inputStream.readInt()];
                inputStream.readFully(buffer);
            }
        } catch (Exception e) {
            // Any read failure leaves no partial index behind.
            reset();
            return false;
        }
        return true;
    }

    public final void reset() {
        sizes = null;
        flags = null;
        buffer = null;
        currentBank = -1;
    }
    
    private DataInputStream openBank(int bank) {
        // Both flags are set for every bank opened, so entries are then copied from the in-memory
        // block.
        hasExtraData = true;
        inMemory = true;
        return openResource(bankPath(bank, -1));
    }
    
    private String bankPath(int bank, int part) {
        return buildPath(bank, part, null);
    }

    /**
     * Builds "/RP", the bank, then "part" and the part number when part is not -1, then "." and
     * the extension, "rp" by default. The static buffer is reused on each call.
     */
    private static String buildPath(int bank, int part, String extension) {
        pathBuffer.setLength(0);
        pathBuffer.append('/');
        pathBuffer.append("RP");
        GameCanvas.appendInt(pathBuffer, bank);
        if (part != -1) {
            pathBuffer.append("part");
            GameCanvas.appendInt(pathBuffer, part);
        }
        pathBuffer.append('.');
        if (extension == null) {
            extension = "rp";
        }
        pathBuffer.append(extension);
        return pathBuffer.toString();
    }
    
    private void readInto(int entry, byte b[]) {
        DataInputStream resource = openResource(bankPath(currentBank, entry));
        try {
            // Any read failure, a missing part file included, surfaces as a RuntimeException;
            // close errors are ignored.
            resource.readFully(b, 0, b.length);
            return;
        } catch (Exception _ex) {
            throw new RuntimeException(_ex.toString());
        } finally {
            try {
                resource.close();
            } catch (Exception _ex) {
            }
        }
    }

    private void selectBank(int id) {
        int bank;
        // bits above the low 10 select the bank, the low 10 bits the entry
        if ((bank = id >> 10) != 0 && bank != currentBank) {
            // An id in bank 0 or in the loaded bank changes nothing, which lets the helpers pass a
            // bare entry number. A switch resets first, so a failed load leaves no bank selected.
            reset();
            if (bank > 0) {
                try {
                    DataInputStream inputStream;
                    if ((inputStream = openBank(bank)) != null) {
                        if (readIndex(inputStream)) {
                            currentBank = bank;
                        }
                        inputStream.close();
                    }
                } catch (Exception _ex) {
                }
            }
        }
    }

    private byte[] readBytes(int id) {
        selectBank(id);
        byte b[];
        int entry = id & 0x3ff;
        b = new byte[sizes[entry]];
        if (inMemory) {
            System.arraycopy(buffer, getOffset(entry), b, 0, b.length);
        } else {
            readInto(entry, b);
        }
        return b;
    }
    
    private int getOffset(int id) {
        selectBank(id);
        int offset = 0, entry = id & 0x3ff;
        if (inMemory) {
            // Earlier sizes {10, 20, 5} put entry 2 at 30. Outside memory each entry is its own
            // file, so the offset is 0.
            while (--entry >= 0) {
                offset += sizes[entry];
            }
            return offset;
        }
        return offset;
    }

    public final DataInputStream openStream(int id) {
        selectBank(id);
        int entry = id & 0x3ff;
        byte b[];
        b = getBlock(entry);
        return ResourceLoader.openStream(b, getOffset(entry), sizes[entry]);
    }

    private byte[] getBlock(int id) {
        selectBank(id);
        // In memory the whole bank buffer is returned; callers read a window from the entry's
        // offset and size.
        return inMemory ? buffer : readBytes(id);
    }

    public final Image loadImage(int id, byte b[]) {
        selectBank(id);
        int entry = id & 0x3ff;
        Image image;
        byte data[] = getBlock(entry);
        int offset = getOffset(entry);
        // The same fill with b runs before and after the image is built, on bytes that in memory
        // belong to the shared bank buffer.
        ResourceLoader.fill(data, offset, b);
        image = ResourceLoader.createImage(data, offset, sizes[entry]);
        ResourceLoader.fill(data, offset, b);
        return image;
    }
    
    public int sizes[];
    public byte flags[];
    public boolean inMemory,  hasExtraData;
    public byte buffer[] = null;
    private static StringBuffer pathBuffer = new StringBuffer(8);
    /**
     * Shared by all instances; -1 means no bank index is loaded.
     */
    public static int currentBank = -1;
}
