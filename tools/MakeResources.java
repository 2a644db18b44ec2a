import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

// Writes the game's binary resources into src/main/resources: the layout table,
// the stakes, the greyed-out text palette and blank placeholder sprite sheets
// (one solid colour a sheet, palette index 0 transparent or, where a frame is
// plain, left blank). Run from the project's root: java tools/MakeResources.java
public final class MakeResources {

    static final String DIR = "src/main/resources/";

    // Frame of a sheet: x offset, y offset, width, height, and how many columns
    // from the left are filled with the sheet's colour (the rest is index 0).
    static int[] frame(int x, int y, int w, int h, int filled) {
        // sheet writes x and width, and then y and height only when the width is not 0.
        return new int[]{x, y, w, h, filled};
    }

    static int[][] frames(int count, int w, int h, int filled) {
        int[][] f = new int[count][];
        for (int i = 0; i < count; i++) {
            f[i] = frame(0, 0, w, h, filled);
        }
        return f;
    }

    // Frames 0, 2, 4 ... blank (plain), 1, 3, 5 ... filled (lit or selected).
    static int[][] litFrames(int count, int w, int h, boolean litFirst) {
        int[][] f = frames(count, w, h, w);
        // With litFirst, frame 0 stays filled and 1, 3 ... are blanked. Without it, 0, 2 ... are
        // blanked.
        for (int i = litFirst ? 1 : 0; i < count; i += 2) {
            f[i][4] = 0;
        }
        return f;
    }

    public static void main(String[] args) throws IOException {
        table("k45.hex", new int[]{
            40,     // 0 TOP_MARGIN: the title panel's y
            4,      // 1 TOP_PAD: the menu panel's y
            10,     // 2 LINE_H: the font's line height
            4,      // 3 ITEM_GAP: the gap between menu lines
            2,      // 4 HINT_OFFSET
            8,      // 5 HIGHLIGHT_INSET: the menu highlight's side inset
            2,      // 6 HIGHLIGHT_MARGIN: the menu highlight's top and bottom margin
            8,      // 7 BOTTOM_PAD
            4,      // 8 INNER_PAD: the menu's inner margin
            10,     // 9 TEXT_LINE_H: a wrapped text line's height
            2,      // 10 TEXT_LINE_GAP: the gap between wrapped text lines
            16,     // 11 LIST_PAD: the help text's top and bottom margin
            4,      // 12 EDGE_PAD
            4,      // 13 FOOTER_H: the logo's distance from the bottom
            4,      // 14 SPACING
            0, 0, 64,   // 15-17 the splash's background colour
            20,     // 18 the splash's pause, tenths of a second
            10,     // 19 the title's pause, tenths of a second
            0, 0,   // 20-21 unused
            128, 128, 128,  // 22-24 colour factors for flag 0x10
            255, 255, 255,  // 25-27 the colour they blend towards
            0,      // 28 EXTRA_OFFSET
            10,     // 29 MENU_SHEET: the menu art is /k10.hex
            3       // 30 PICTURE_COUNT: stages, pictures /k01.hex to /k03.hex
        }, false);
        // The stake of each stage, in hundreds of credits.
        table("k30.hex", new int[]{1, 2, 5}, true);
        // The greyed-out text palette: as many entries as /k13.hex has.
        write("k42.hex", new byte[]{2, 0, 0, 0, (byte)128, (byte)128, (byte)128});

        // Stage pictures and the menu art: one full-screen frame each.
        sheet("k01.hex", 176, 220, 0x206040, frames(1, 176, 220, 176));
        sheet("k02.hex", 176, 220, 0x204080, frames(1, 176, 220, 176));
        sheet("k03.hex", 176, 220, 0x802040, frames(1, 176, 220, 176));
        sheet("k10.hex", 176, 220, 0x404060, frames(1, 176, 220, 176));

        // The font: one 7 px frame a character of /k44.hex's entry 18,
        // 5 columns filled, on a 10 px line.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?'-:/()+*";
        int[][] glyphs = new int[chars.length()][];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = frame(0, 1, 7, 8, 5);
        }
        sheet("k13.hex", 7, 10, 0xFFFFFF, glyphs);

        sheet("k14.hex", 120, 40, 0xE0C040, frames(1, 120, 40, 120));  // logo
        sheet("k15.hex", 16, 8, 0xFFFFFF, frames(2, 16, 8, 16));        // help arrows
        sheet("k16.hex", 160, 40, 0x4080C0, frames(1, 160, 40, 160));   // title panel

        // The table: cards 30x38, so five cards and 4 px fit 154 px.
        sheet("k20.hex", 30, 38, 0xF0F0F0, frames(52, 30, 38, 30));     // card faces
        sheet("k21.hex", 30, 6, 0xFFFF00, litFrames(2, 30, 6, true));   // cursor: selected, not
        int[][] digits = frames(11, 8, 11, 8);
        digits[10] = frame(0, 0, 0, 0, 0);                              // 10 blank
        sheet("k22.hex", 8, 11, 0xFFFFFF, digits);
        sheet("k23.hex", 12, 11, 0x40C040, frames(4, 12, 11, 12));      // stake, bet, credits, win
        sheet("k24.hex", 154, 20, 0xC04040, litFrames(2, 154, 20, false)); // deal: plain, lit
        sheet("k25.hex", 40, 10, 0xFFFFFF, frames(6, 40, 10, 40));      // button labels
        sheet("k26.hex", 30, 38, 0x2040A0, frames(5, 30, 38, 30));      // suits 0-3, back 4
        sheet("k27.hex", 76, 20, 0xC04040, litFrames(2, 76, 20, false)); // double-up: plain, lit
    }

    // A count (one byte, or two little-endian with wide) and then a byte a value.
    static void table(String name, int[] values, boolean wide) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so counts and values must fit 0 to 255. The stakes
        // are in hundreds for that reason: 500 is stored as 5.
        out.write(values.length);
        if (wide) {
            out.write(values.length >> 8);
        }
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
        }
        write(name, out.toByteArray());
    }

    // The sheet format that FontSheet.load reads, with traits 0 and a stored
    // two-entry palette: black (index 0) and the sheet's colour (index 1).
    static void sheet(String name, int width, int height, int rgb, int[][] frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        // One byte each, so a sheet wider or taller than 255 px cannot be written. The same holds
        // for more than 255 frames.
        out.write(width);
        out.write(height);
        out.write(2);
        byte[] palette = {0, 0, 0, (byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb};
        out.write(palette);
        // CRC-32 over the chunk type and data, the way a PNG chunk's CRC is taken.
        writeInt(out, crc("PLTE", palette));
        out.write(frames.length);
        for (int f = 0; f < frames.length; f++) {
            int[] fr = frames[f];
            out.write(fr[0]);
            out.write(fr[2]);
            // A zero-width frame has no rows and no sums, only a zero y and height, like
            // /k22.hex's blank digit 10.
            if (fr[2] == 0) {
                out.write(0);
                out.write(0);
                continue;
            }
            out.write(fr[1]);
            out.write(fr[3]);
            // Rows: a 0 filter byte, then an index a pixel.
            int w = fr[2], h = fr[3];
            // Each row starts with PNG filter byte 0, so a 30x38 card takes 31 × 38 = 1178 bytes.
            byte[] rows = new byte[(w + 1) * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < fr[4]; x++) {
                    rows[y * (w + 1) + 1 + x] = 1;
                }
            }
            out.write(rows);
            Adler32 adler = new Adler32();
            adler.update(rows);
            // Adler32 gives a long; the cast keeps its 32 bits.
            int sum = (int)adler.getValue();
            writeInt(out, sum);
            // The IDAT chunk's data: zlib header, one stored block, the Adler-32.
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            // 0x78DA is a zlib header for deflate with a 32K window. As the check requires, 0x78DA
            // = 30938 = 31 × 998.
            idat.write(0x78);
            idat.write(0xDA);
            // Final block, stored with no compression.
            idat.write(1);
            // LEN and then its complement NLEN, 16 bits little-endian each. A stored block holds
            // at most 65535 bytes; a 176x220 frame has 177 × 220 = 38940.
            idat.write(rows.length);
            idat.write(rows.length >> 8);
            idat.write(~rows.length);
            idat.write(~rows.length >> 8);
            idat.write(rows);
            writeInt(idat, sum);
            writeInt(out, crc("IDAT", idat.toByteArray()));
        }
        byte[] data = out.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Two-byte little-endian length: the card faces come to 52 × 1190 + 15 = 61895 bytes,
        // close to the 65535 limit.
        file.write(data.length);
        file.write(data.length >> 8);
        file.write(data);
        write(name, file.toByteArray());
    }

    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return (int)crc.getValue();
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        // Big-endian, as zlib's Adler-32 and PNG's CRC are stored.
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(DIR + name);
        out.write(data);
        out.close();
    }
}
