import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the resource banks /RP<n>.rp that ResourceBank reads, run by the build:
 * java Banks.java SOURCE_DIR OUTPUT_DIR. The art is missing, so every image is a blank
 * placeholder of one flat colour, of the size its drawing code needs; the levels come from
 * level3.txt and level5.txt beside this file.
 */
public class Banks {
    static final Map<Integer, TreeMap<Integer, byte[]>> banks = new TreeMap<>();
    static File source;

    public static void main(String[] args) throws IOException {
        source = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();

        // loading bar, pause icon, splash, arrows (11); menu cursor and left arrow (23)
        image(11264, 7, 5, 0xffffff);
        image(11265, 100, 20, 0x606060);
        image(11266, 12, 13, 0xc0c0c0);
        image(11267, 128, 128, 0x202850);
        image(11268, 128, 128, 0x202850);
        image(11269, 7, 5, 0xffffff);
        image(11270, 128, 128, 0x000000);
        image(23552, 8, 8, 0xfff200);
        image(23553, 8, 8, 0xfff200);

        // the font: 94 glyphs, '!' to '~', as wide as AutoText's width table, 9 high
        int[] widths = {1, 3, 7, 5, 8, 5, 1, 2, 2, 6, 5, 2, 3, 1, 4, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 1, 2, 4, 3, 4, 4,
                5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 3, 5, 5, 2, 4, 4,
                4, 4, 4, 4, 4, 4, 1, 3, 4, 1, 5, 4, 4, 4, 4, 3, 5, 4, 4, 5, 5, 5, 4, 4, 4, 1, 4, 5};
        int[][] glyphs = new int[widths.length][];
        for (int i = 0; i < widths.length; i++) {
            glyphs[i] = new int[] {0, 0, widths[i], 9, 0, 0};
        }
        frames(24576, 1, glyphs);
        image(24577, 8, 9, 0xffffff);

        // pause screen: its OK and BACK labels and the paused sign
        image(12289, 24, 9, 0xffffff);
        image(12290, 60, 24, 0x808080);
        image(12291, 16, 9, 0xffffff);

        // the mission's HUD, timer, exit, shots and pickups
        image(27648, 128, 14, 0x404040);
        image(4096, 16, 8, 0xff00ff);
        image(4097, 41, 17, 0x404040);
        image(3075, 66, 7, 0xffffff);
        image(8195, 12, 3, 0xffff00);
        image(2052, 8, 8, 0x00c0ff);
        image(7170, 8, 8, 0xff4040);
        image(26624, 32, 6, 0xffffff);
        frames(9216, 1, one(8, 4, -4, -4));
        image(9217, 8, 4, 0xa0a0a0);

        // the player (30), enemies that shoot and strike (31) and that rush at him (32)
        actor(30, 148, 32, 0x4060ff, new int[][][] {
                {{0, 40, 0, 0}, {1, 80, 0, 0}, {0, 40, 0, 0}},                       // 0 shoot: the shot leaves on frame 1
                {{2, 200, 0, 0}},                                                    // 1 stand
                {{3, 60, 0, 0}, {4, 60, 0, 0}, {5, 60, 0, 0}, {6, 60, 0, 0}},        // 2 run
                {{7, 200, 0, 0}},                                                    // 3 crouch
                steps(30, 5, 0, 18, 18, 18, 18, 18, 18, 18, 18),                     // 4 somersault, low on frame 18
                {{2, 200, 0, 0}},
                {{2, 200, 0, 0}},
                {{8, 600, 0, 0}},                                                    // 7 die
                {{9, 150, 0, 0}},                                                    // 8 hit
                {{10, 80, 0, 0}, {11, 80, 0, 0}},                                    // 9 strike
                {{2, 200, 0, 0}},
                {{12, 300, 0, 0}},                                                   // 11 reload
                {{2, 200, 0, 0}},
                {{13, 200, 0, 0}},                                                   // 13 hang on a rope
                {{14, 30, 0, -3}, {15, 30, 0, -3}},                                  // 14 climb up
                {{14, 30, 0, 3}, {15, 30, 0, 3}},                                    // 15 climb down
                {{16, 120, 0, 0}},                                                   // 16 let go
                {{14, 150, 0, 0}},                                                   // 17 take hold from above
                {{2, 200, 0, 0}}, {{2, 200, 0, 0}}, {{2, 200, 0, 0}},
                jump(20, 7),                                                         // 21 jump sideways
                jump(21, 4),                                                         // 22 jump
                {{2, 200, 0, 0}}, {{2, 200, 0, 0}},
                {{22, 100, 0, 4}},                                                   // 25 fall
                {{3, 60, 0, 0}}});                                                   // 26 start running
        actor(31, 32, 40, 0xe03030, new int[][][] {
                {{0, 100, 0, 0}, {1, 100, 0, 0}},                                    // 0 walk
                {{2, 150, 0, 0}, {3, 150, 0, 0}},                                    // 1 strike
                {{4, 300, 0, 0}},                                                    // 2 die
                {{5, 200, 0, 0}},                                                    // 3 stand
                {{5, 200, 0, 0}},
                {{28, 200, 0, 0}, {29, 100, 0, 0}},                                  // 5 shoot: the shot leaves on frame 29
                {{30, 200, 0, 0}, {31, 100, 0, 0}},                                  // 6 crouch and shoot on frame 31
                {{6, 300, 0, 0}},                                                    // 7 jump down
                {{7, 150, 0, 0}}});                                                  // 8 hit
        actor(32, 5, 40, 0xff9000, new int[][][] {
                {{0, 100, 0, 0}, {1, 100, 0, 0}},                                    // 0 rush
                {{2, 200, 0, 0}},                                                    // 1 stand
                {{3, 300, 0, 0}},                                                    // 2 die
                {{4, 150, 0, 0}}});                                                  // 3 hit

        // SUDDEN STRIKE: ropes that swing, the mine blast that ends on frame 7, the level's props
        spriteSet(5120, new int[][][] {{{0, 400, 0, 0, 0}, {0, 400, 0, 0, 1}, {0, 400, 0, 0, 2}, {0, 400, 0, 0, 3},
                {0, 400, 0, 0, 0}}});
        frames(5121, 3, one(2, 60, -1, -60));
        image(5123, 2, 60, 0xc8a060);
        int[][] blast = new int[8][];
        for (int i = 0; i < 8; i++) {
            blast[i] = new int[] {0, 0, 32, 32, -16, -32};
        }
        spriteSet(8192, new int[][][] {steps(60, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7)});
        frames(8193, 2, blast);
        image(8194, 32, 32, 0xffa000);
        prop(17408, 16, 16, 0x8b5a2b);
        prop(19456, 8, 8, 0xffffff);
        prop(20480, 24, 8, 0x707070);
        prop(20481, 24, 8, 0x302010);
        prop(22529, 24, 16, 0x506030);
        prop(22532, 8, 4, 0x606060);
        prop(7169, 8, 12, 0xe0e000);

        // tiles: floor, step, wall, ground, sky
        level(28672, "level3.txt", 28673, new int[] {0x8a6a4a, 0xa08060, 0x5a3a2a, 0x6a4a3a, 0x000000});
        level(5126, "level5.txt", 5127, new int[] {0x6a7a5a, 0x8a9a7a, 0x3a4a2a, 0x4a5a3a, 0x000000});

        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> bank : banks.entrySet()) {
            write(bank.getValue(), new File(out, "RP" + bank.getKey() + ".rp"));
        }
    }

    static int[][] one(int w, int h, int ox, int oy) {
        return new int[][] {{0, 0, w, h, ox, oy}};
    }

    // a step a frame, each duration ms (30, a tick, or less: one step a tick), moving dx, dy each tick
    static int[][] steps(int duration, int dx, int dy, int... frames) {
        int[][] steps = new int[frames.length][];
        for (int i = 0; i < frames.length; i++) {
            steps[i] = new int[] {frames[i], duration, dx, dy};
        }
        return steps;
    }

    // up for five ticks and down for five, dx forward each tick
    static int[][] jump(int frame, int dx) {
        int[][] steps = new int[10][];
        for (int i = 0; i < 10; i++) {
            steps[i] = new int[] {frame, 30, dx, i < 5 ? -5 : 5};
        }
        return steps;
    }

    static void put(int id, byte[] data) {
        banks.computeIfAbsent(id >> 10, b -> new TreeMap<>()).put(id & 0x3ff, data);
    }

    // a PNG of one flat colour, its signature masked as ResourceLoader expects
    static void image(int id, int w, int h, int rgb) throws IOException {
        image(id, w, h, new int[] {rgb});
    }

    // a PNG of h x h cells side by side, each of one flat colour (a tile sheet)
    static void image(int id, int w, int h, int[] cells) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, cells[Math.min(x / h, cells.length - 1)]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] data = png.toByteArray();
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        for (int i = 0; i < signature.length; i++) {
            data[i] ^= signature[i];
        }
        put(id, data);
    }

    // frames on the sheet image at entry sheet of the same bank: {x, y, w, h, offset x, offset y}
    static void frames(int id, int sheet, int[][] frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(sheet);
        out.writeByte(frames.length);
        for (int[] frame : frames) {
            for (int value : frame) {
                out.writeShort(value);
            }
        }
        put(id, bytes.toByteArray());
    }

    // animations of steps {frame, duration ms, dx, dy[, tilt]}
    static void spriteSet(int id, int[][][] animations) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(animations.length);
        for (int[][] animation : animations) {
            out.writeByte(animation.length);
            for (int[] step : animation) {
                out.writeByte(step[0]);
                out.writeShort(step[1]);
                out.writeByte(step[2]);
                out.writeByte(step[3]);
                out.writeByte(step.length > 4 ? step[4] : 0);
            }
        }
        put(id, bytes.toByteArray());
    }

    // a sprite set at entry 0, its frames at entry 1, their sheet at entry 2: every frame
    // 16 wide, height high (enemies stand taller than the player) and anchored at its feet;
    // the low ones (crouching, down, rolling) 16 x 20
    static void actor(int bank, int count, int height, int rgb, int[][][] animations) throws IOException {
        int[] low = bank == 30 ? new int[] {7, 8, 18} : bank == 31 ? new int[] {4, 30, 31} : new int[] {3};
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            int h = height;
            for (int l : low) {
                h = l == i ? 20 : h;
            }
            frames[i] = new int[] {0, 0, 16, h, -8, -h};
        }
        spriteSet(bank << 10, animations);
        frames(bank << 10 | 1, 2, frames);
        image(bank << 10 | 2, 16, height, rgb);
    }

    // one frame anchored at its top left, its sheet 16 entries on
    static void prop(int id, int w, int h, int rgb) throws IOException {
        frames(id, (id & 0x3ff) + 16, one(w, h, 0, 0));
        image(id + 16, w, h, rgb);
    }

    /*
     * A level file: "tiles" with the tile types of tiles 1, 2, ...; "map" then rows of tile
     * digits, '.' for the last tile (the sky: TiledBackground leaves a cell without a tile as
     * it was, so every cell has one), up to "end"; "object TYPE [X Y [VALUE...]]" lines, each
     * type's objects together (a line without X Y names a type with no objects).
     */
    static void level(int id, String name, int sheet, int[] colours) throws IOException {
        List<String> lines = Files.readAllLines(new File(source, name).toPath());
        Bits bits = new Bits();
        List<String> rows = new ArrayList<>();
        Map<Integer, List<int[]>> objects = new LinkedHashMap<>();
        boolean inMap = false;
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            } else if (inMap) {
                inMap = !words[0].equals("end");
                if (inMap) {
                    rows.add(words[0]);
                }
            } else if (words[0].equals("tiles")) {
                bits.write(1, 8);
                bits.write(words.length - 1, 16);
                bits.write(sheet, 16);
                bits.write(8, 8);
                bits.write(8, 8);
                for (int i = 1; i < words.length; i++) {
                    bits.write(Integer.parseInt(words[i]), 8);
                }
                image(sheet, 8 * (words.length - 1), 8, colours);
            } else if (words[0].equals("map")) {
                inMap = true;
            } else if (words[0].equals("object")) {
                List<int[]> group = objects.computeIfAbsent(Integer.parseInt(words[1]), t -> new ArrayList<>());
                if (words.length > 2) {
                    int[] values = new int[words.length - 2];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Integer.parseInt(words[i + 2]);
                    }
                    group.add(values);
                }
            }
        }
        int sky = colours.length;
        bits.write(2, 8);
        bits.write(rows.get(0).length(), 16);
        bits.write(rows.size(), 16);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                bits.write(c == '.' ? sky : c - '0', 8);
            }
        }
        for (Map.Entry<Integer, List<int[]>> group : objects.entrySet()) {
            bits.write(3, 8);
            bits.write(group.getKey(), 8);
            bits.write(group.getValue().size(), 16);
            for (int[] values : group.getValue()) {
                for (int value : values) {
                    bits.write(value, 16);
                }
            }
        }
        bits.write(0, 8);
        put(id, bits.bytes.toByteArray());
    }

    static final class Bits {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int current;
        int count;

        void write(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (value >> i) & 1;
                if (++count == 8) {
                    bytes.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }
    }

    // flag 1: sizes in 4 bytes; the entry count, sizes, flags, then all entries in one buffer
    static void write(TreeMap<Integer, byte[]> entries, File file) throws IOException {
        int count = entries.lastKey() + 1;
        int total = 0;
        for (byte[] data : entries.values()) {
            total += data.length;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeByte(1);
            out.writeChar(count);
            for (int i = 0; i < count; i++) {
                out.writeInt(entries.containsKey(i) ? entries.get(i).length : 0);
            }
            out.write(new byte[count]);
            out.writeInt(total);
            for (int i = 0; i < count; i++) {
                if (entries.containsKey(i)) {
                    out.write(entries.get(i));
                }
            }
        }
    }
}
