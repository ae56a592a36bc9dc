import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the game's jar resources from the plain-text sources in src/main/data (run by the Maven
 * build: java src/build/Gen.java DATA_DIR OUT_DIR).
 * <ul>
 * <li>p.txt: app properties, "n=value" lines, written to "p" as (byte n, UTF value) pairs.</li>
 * <li>l0*.txt: the English strings, "id TAB text" lines (the game breaks lines at the two characters "\n"), written to string
 * packs "l0_PACK", one UTF per entry (id = PACK << 16 | entry).</li>
 * <li>r*.txt: binary entries, "id kind args" lines (a line starting with a blank continues the one
 * before), written to packs "rPACK". Kinds:
 * <ul>
 * <li>image W H RRGGBB: a blank PNG placeholder of that size and colour;</li>
 * <li>font SIZE METRICS_ID: a glyph sheet (PNG) of the system font for characters 32..255, and its
 * metrics, in BitmapFont's format, as entry METRICS_ID;</li>
 * <li>sprite W H AX AY COLOUR [FRAMES [MS]]: Sprite frame data, one rectangle a frame filling the
 * box; frames W H AX AY / MS x y w h c [x y w h c ...] / MS ...: frames spelt out;</li>
 * <li>data TOKENS: a stream of b:N (byte), s:N (short), i:N (int), c:X (char), u:TEXT (UTF, "_" is
 * a blank); N may be a list a,b,c.</li>
 * </ul></li>
 * </ul>
 * Entries missing between two listed ones of a pack are empty.
 */
public class Gen {

    public static void main(String[] args) throws Exception {
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        properties(new File(data, "p.txt"), new File(out, "p"));
        Map<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        for (File f : files(data, "l0")) {
            for (String[] line : lines(f, "\t")) {
                int id = Integer.parseInt(line[0]);
                put(packs, id, utf(line.length > 1 ? line[1] : ""));
            }
        }
        write(packs, out, "l0_");
        packs.clear();
        for (File f : files(data, "r")) {
            for (String[] line : lines(f, "\\s+")) {
                entry(packs, line);
            }
        }
        write(packs, out, "r");
    }

    static File[] files(File dir, String prefix) {
        File[] files = dir.listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".txt"));
        java.util.Arrays.sort(files);
        return files;
    }

    static List<String[]> lines(File f, String split) throws IOException {
        List<String[]> result = new ArrayList<>();
        String joined = null;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            if (Character.isWhitespace(line.charAt(0)) && joined != null) {
                joined += " " + line.trim();
                continue;
            }
            if (joined != null) {
                result.add(joined.split(split, split.equals("\t") ? 2 : -1));
            }
            joined = line;
        }
        if (joined != null) {
            result.add(joined.split(split, split.equals("\t") ? 2 : -1));
        }
        return result;
    }

    static void properties(File in, File out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        for (String[] line : lines(in, "=")) {
            dos.writeByte(Integer.parseInt(line[0].trim()));
            dos.writeUTF(line.length > 1 ? String.join("=", java.util.Arrays.copyOfRange(line, 1, line.length)) : "");
        }
        Files.write(out.toPath(), bytes.toByteArray());
    }

    static void put(Map<Integer, TreeMap<Integer, byte[]>> packs, int id, byte[] value) {
        if (packs.computeIfAbsent(id >>> 16, k -> new TreeMap<>()).put(id & 0xffff, value) != null) {
            throw new IllegalArgumentException("id " + id + " given twice");
        }
    }

    /** A pack: int total size, int entry count, one int offset an entry, then the entries. */
    static void write(Map<Integer, TreeMap<Integer, byte[]>> packs, File out, String prefix) throws IOException {
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> pack : packs.entrySet()) {
            int count = pack.getValue().lastKey() + 1;
            int size = 8 + 4 * count;
            for (byte[] b : pack.getValue().values()) {
                size += b.length;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            dos.writeInt(size);
            dos.writeInt(count);
            int offset = 8 + 4 * count;
            for (int i = 0; i < count; i++) {
                dos.writeInt(offset);
                byte[] b = pack.getValue().get(i);
                offset += b == null ? 0 : b.length;
            }
            for (byte[] b : pack.getValue().values()) {
                dos.write(b);
            }
            try (FileOutputStream fos = new FileOutputStream(new File(out, prefix + pack.getKey()))) {
                fos.write(bytes.toByteArray());
            }
        }
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        return bytes.toByteArray();
    }

    static void entry(Map<Integer, TreeMap<Integer, byte[]>> packs, String[] a) throws IOException {
        int id = Integer.parseInt(a[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        switch (a[1]) {
            case "image": {
                BufferedImage img = new BufferedImage(n(a[2]), n(a[3]), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(Integer.parseInt(a[4], 16)));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                ImageIO.write(img, "png", bytes);
                break;
            }
            case "font":
                font(packs, id, n(a[2]), n(a[3]));
                return;
            case "sprite": {
                int frames = a.length > 7 ? n(a[7]) : 1;
                short[] head = {(short) n(a[2]), (short) n(a[3]), (short) n(a[4]), (short) n(a[5]), (short) frames};
                for (short s : head) {
                    dos.writeShort(s);
                }
                for (int f = 0; f < frames; f++) {
                    dos.writeShort(a.length > 8 ? n(a[8]) : 100);
                    dos.writeShort(1);
                    for (int v : new int[] {-n(a[4]), -n(a[5]), n(a[2]), n(a[3]), n(a[6])}) {
                        dos.writeShort(v);
                    }
                }
                break;
            }
            case "frames": {
                String[] parts = String.join(" ", java.util.Arrays.copyOfRange(a, 2, a.length)).split("/");
                String[] head = parts[0].trim().split("\\s+");
                for (String s : head) {
                    dos.writeShort(n(s));
                }
                dos.writeShort(parts.length - 1);
                for (int f = 1; f < parts.length; f++) {
                    String[] v = parts[f].trim().split("\\s+");
                    dos.writeShort(n(v[0]));
                    dos.writeShort((v.length - 1) / 5);
                    for (int i = 1; i < v.length; i++) {
                        dos.writeShort(n(v[i]));
                    }
                }
                break;
            }
            case "data":
                for (int t = 2; t < a.length; t++) {
                    String kind = a[t].substring(0, 1);
                    String value = a[t].substring(2);
                    if (kind.equals("u")) {
                        dos.writeUTF(value.replace('_', ' '));
                        continue;
                    }
                    for (String v : value.split(",")) {
                        switch (kind) {
                            case "b": dos.writeByte(n(v)); break;
                            case "s": dos.writeShort(n(v)); break;
                            case "i": dos.writeInt(n(v)); break;
                            case "c": dos.writeChar(v.charAt(0)); break;
                            default: throw new IllegalArgumentException(a[t]);
                        }
                    }
                }
                break;
            default:
                throw new IllegalArgumentException(a[1]);
        }
        put(packs, id, bytes.toByteArray());
    }

    static int n(String s) {
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    /**
     * A glyph sheet of the system sans-serif font, characters 32..255 in one row, and its metrics
     * as BitmapFont reads them: short count, byte spacing + 1, byte ascent, byte descent, then one
     * range (byte size, char first) of records (byte x, short y, byte advance, byte height, byte top).
     * The x and y are the glyph's place on the sheet; x is a byte, so the sheet is 256 pixels wide.
     */
    static void font(Map<Integer, TreeMap<Integer, byte[]>> packs, int id, int size, int metricsId) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        int height = ascent + descent;
        int first = 32;
        int count = 224;
        int[] xs = new int[count];
        int[] ys = new int[count];
        int x = 0;
        int y = 0;
        for (int i = 0; i < count; i++) {
            int w = fm.charWidth((char) (first + i));
            if (x + w > 255) {
                x = 0;
                y += height;
            }
            xs[i] = x;
            ys[i] = y;
            x += w;
        }
        BufferedImage sheet = new BufferedImage(256, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        for (int i = 0; i < count; i++) {
            g.drawString(String.valueOf((char) (first + i)), xs[i], ys[i] + ascent);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        put(packs, id, png.toByteArray());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeShort(count);
        dos.writeByte(1);
        dos.writeByte(ascent);
        dos.writeByte(descent);
        // One range of all glyphs; BitmapFont files the range's first character at the highest index.
        dos.writeByte(count);
        dos.writeChar(first);
        for (int c = 0; c < count; c++) {
            dos.writeByte(xs[c]);
            dos.writeShort(ys[c]);
            dos.writeByte(fm.charWidth((char) (first + c)));
            dos.writeByte(height);
            dos.writeByte(ascent);
        }
        put(packs, metricsId, bytes.toByteArray());
    }
}
