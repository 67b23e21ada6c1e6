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
        currentBank = 0;
        try {
            // each size entry is stored in 2 or 4 bytes, big-endian
            int s = ((inputStream.read() & 0x1) + 1) << 1, ss = inputStream.readChar();
            byte b[] = new byte[ss * s];
            inputStream.readFully(b);
            sizes = new int[ss];

            for (int i = 0, j = 0; i < ss; i++) {
                for (int k = s - 1; k >= 0; k--) {
                    sizes[i] |= ((b[j++] & 0xff) << (k << 3));
                }
            }
            flags = new byte[ss];
            inputStream.readFully(flags);
            if (hasExtraData) {
                buffer = new byte[inputStream.readInt()];
                inputStream.readFully(buffer);
            }
        } catch (Exception e) {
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
        hasExtraData = true;
        inMemory = true;
        return openResource(bankPath(bank, -1));
    }
    
    private String bankPath(int i, int j) {
        return buildPath(i, j, null);
    }

    private static String buildPath(int i, int j, String s) {
        pathBuffer.setLength(0);
        pathBuffer.append('/');
        pathBuffer.append("RP");
        GameCanvas.appendInt(pathBuffer, i);
        if (j != -1) {
            pathBuffer.append("part");
            GameCanvas.appendInt(pathBuffer, j);
        }
        pathBuffer.append('.');
        if (s == null) {
            s = "rp";
        }
        pathBuffer.append(s);
        return pathBuffer.toString();
    }
    
    private void readInto(int id, byte b[]) {
        DataInputStream resource = openResource(bankPath(currentBank, id));
        try {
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
            reset();
            if (bank > 0) {
                try {
                    DataInputStream inputStream;
                    if ((inputStream = openBank(bank)) != null) {
                        readIndex(inputStream);
                        inputStream.close();
                    }
                } catch (Exception _ex) {
                }
                currentBank = bank;
            }
        }
    }

    private byte[] readBytes(int id) {
        selectBank(id);
        byte b[];
        int i = id & 0x3ff;
        b = new byte[sizes[i]];
        if (inMemory) {
            System.arraycopy(buffer, getOffset(i), b, 0, b.length);
        } else {
            readInto(i, b);
        }
        return b;
    }
    
    private int getOffset(int id) {
        selectBank(id);
        int offset = 0, bankId = id & 0x3ff;
        if (inMemory) {
            while (--bankId >= 0) {
                offset += sizes[bankId];
            }
            return offset;
        }
        return offset;
    }

    public final DataInputStream openStream(int id) {
        selectBank(id);
        int bankId = id & 0x3ff;
        byte b[];
        b = getBlock(bankId);
        return ResourceLoader.openStream(b, getOffset(bankId), sizes[bankId]);
    }

    private byte[] getBlock(int id) {
        selectBank(id);
        return inMemory ? buffer : readBytes(id);
    }

    public final Image loadImage(int bank, byte b[]) {
        selectBank(bank);
        int bankId = bank & 0x3ff;
        Image image;
        byte elem[] = getBlock(bankId);
        int navi = getOffset(bankId);
        ResourceLoader.fill(elem, navi, b);
        image = ResourceLoader.createImage(elem, navi, sizes[bankId]);
        ResourceLoader.fill(elem, navi, b);
        return image;
    }
    
    public int sizes[];
    public byte flags[];
    public boolean inMemory,  hasExtraData;
    public byte buffer[] = null;
    private static StringBuffer pathBuffer = new StringBuffer(8);
    public static int currentBank = -1;
}
