import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Loads images, frames and sprite sets from the resource banks; an id is bank << 10 | entry.
// Images are PNG files whose 8-byte signature is stored masked; frames and sprite sets are
// small tables, laid out as Banks.java in src/banks writes them.
public final class ResourceLoader {
    static final ResourceBank bank = new ResourceBank();
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    private ResourceLoader() {
    }

    public static Image loadImage(int id) {
        return bank.loadImage(id, PNG_SIGNATURE);
    }

    // u16 entry of the sheet image in the same bank, u8 count, then per frame
    // s16 x, y, width, height on the sheet and the offset x, y of its top left from the anchor
    public static GlyphSet[] loadFrames(int id) {
        try {
            DataInputStream in = bank.openStream(id);
            Image sheet = loadImage((id & ~0x3ff) | in.readUnsignedShort());
            GlyphSet[] frames = new GlyphSet[in.readUnsignedByte()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new GlyphSet(sheet, in.readShort(), in.readShort(), in.readShort(), in.readShort(),
                        in.readShort(), in.readShort());
            }
            return frames;
        } catch (IOException e) {
            throw new RuntimeException("frames " + id + ": " + e);
        }
    }

    // u8 animation count, then per animation u8 step count and per step
    // u8 frame, u16 duration in ms, s8 dx, s8 dy (the motion each tick), u8 tilt
    public static SpriteSet loadSpriteSet(int id) {
        try {
            DataInputStream in = bank.openStream(id);
            short[][] animations = new short[in.readUnsignedByte()][];
            for (int a = 0; a < animations.length; a++) {
                short[] steps = new short[in.readUnsignedByte() * SpriteSet.STEP];
                for (int s = 0; s < steps.length; s += SpriteSet.STEP) {
                    steps[s] = (short) in.readUnsignedByte();
                    steps[s + 1] = (short) in.readUnsignedShort();
                    steps[s + 2] = in.readByte();
                    steps[s + 3] = in.readByte();
                    steps[s + 4] = (short) in.readUnsignedByte();
                }
                animations[a] = steps;
            }
            return new SpriteSet(animations);
        } catch (IOException e) {
            throw new RuntimeException("sprite set " + id + ": " + e);
        }
    }

    public static void release() {
        bank.reset();
    }

    static DataInputStream openStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    // masks or unmasks the start of an entry: the second call undoes the first
    static void fill(byte[] data, int offset, byte[] mask) {
        for (int i = 0; i < mask.length; i++) {
            data[offset + i] ^= mask[i];
        }
    }
}
