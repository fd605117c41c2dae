import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs into the folder given as the first argument. Run by the Maven
 * build before compiling: java src/build/Packs.java target/packs
 * Art is missing, so every image is a blank placeholder of one flat colour.
 */
public class Packs {
    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        logo();
        screens();
        backdrops();
        sprites();
        levels();
        fighters();
        sound(1, 60);
        sound(101, 72);
    }

    // ---- containers ----

    /** u8 N, N x s32 offsets, then the frames; N is the frame count plus one. */
    static void pack(String name, List<byte[]> frames, byte[] trailer) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)));
        out.writeByte(frames.size() + 1);
        int offset = 0;
        out.writeInt(0);
        for (byte[] frame : frames) {
            offset += frame.length;
            out.writeInt(offset);
        }
        for (byte[] frame : frames) {
            out.write(frame);
        }
        out.write(trailer);
        out.close();
    }

    /** One flat colour, or with several colours, rows of equal height that the code draws apart. */
    static byte[] png(int w, int h, int... rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb[y * rgb.length / h]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** u16 count, (count+1) x s16 offsets in characters, s32 byte length, UTF-8 text. */
    static byte[] strings(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        int offset = 0;
        out.writeShort(0);
        for (String entry : entries) {
            offset += entry.length();
            out.writeShort(offset);
        }
        byte[] text = String.join("", entries).getBytes("UTF-8");
        out.writeInt(text.length);
        out.write(text);
        return bytes.toByteArray();
    }

    // ---- menu and screen packs ----

    static void logo() throws IOException {
        List<byte[]> frames = new ArrayList<>();
        frames.add(png(177, 77, 0x2050a0));
        frames.add(png(101, 93, 0xe08020));
        pack("l", frames, new byte[0]);
    }

    static void screens() throws IOException {
        List<byte[]> frames = new ArrayList<>();
        // Falling items: width, height, duration, next, effect.
        frames.add(new byte[] { 7,
                16, 16, 0, 0, 1, // 0 pickup worth 100
                16, 16, 0, 0, 2, // 1 pickup worth 80
                16, 16, 0, 0, 3, // 2 pickup worth 60
                16, 16, 0, 0, -16, // 3 harmful
                16, 16, -1, 6, 0, // 4 stops on landing and becomes 6
                16, 16, 12, 3, 0, // 5 turns harmful after 12 frames
                16, 30, 40, -1, 1, // 6 lies on the ground for 40 frames
        });
        frames.add(png(176, 220, 0x303060));
        frames.add(png(64, 6, 0xe02020));
        frames.add(png(64, 6, 0xf04040));
        frames.add(png(64, 6, 0x2020e0));
        frames.add(png(64, 6, 0x4040f0));
        frames.add(png(176, 24, 0x404040));
        frames.add(png(80, 9, 0xf0f0f0));
        frames.add(png(176, 8, 0x404040));
        frames.add(strings(
                "【操作说明】",
                "左软键:确定/菜单",
                "右软键:返回",
                "方向键:选择",
                "【剧场模式】",
                "4/6键:左右移动",
                "1/3键:向左右出招",
                "2键:跳跃",
                "走动出招可接住掉落物",
                "接物得MAT点数",
                "体力低于四分之一",
                "按0键变身",
                "【战斗】",
                "1键:拳 3键:腿",
                "2键:跳跃 7键:防御",
                "5键:连续技 8键:重击",
                "0键:输入方向出必杀",
                "#键:消耗MAT点支援"));
        pack("r", frames, new byte[0]);
    }

    static void backdrops() throws IOException {
        List<byte[]> frames = new ArrayList<>();
        frames.add(png(240, 117, 0x406030));
        frames.add(png(240, 117, 0x605030));
        frames.add(png(240, 117, 0x505050));
        frames.add(png(80, 80, 0xffffa0));
        frames.add(png(176, 220, 0x102040));
        pack("b", frames, new byte[0]);
    }

    static void sprites() throws IOException {
        List<byte[]> frames = new ArrayList<>();
        frames.add(png(20, 80, 0xe04040, 0x40c040, 0x4060e0, 0xe0e040)); // 0 directions 2, 4, 6, 8
        for (int i = 1; i <= 12; i++) { // 1-12 falling items
            frames.add(png(16, i == 7 ? 30 : 16, 0x40c040 + i * 0x100010));
        }
        for (int i = 13; i <= 16; i++) { // 13-16 hit sparks
            frames.add(png(12, 12, 0xffff00 - i));
        }
        for (int i = 17; i <= 19; i++) { // 17-19 round-end banners
            frames.add(png(100, 24, 0xc00000 + i * 0x800));
        }
        for (int i = 20; i <= 24; i++) { // 20-24 MAT throw
            frames.add(png(12, 12, 0x00c0c0 + i));
        }
        frames.add(png(100, 20, 0x203060)); // 25 menu-entry frame
        for (int i = 26; i <= 35; i++) { // 26-35 portraits
            frames.add(png(24, 24, 0x806040 + i * 0x10000));
        }
        frames.add(png(40, 40, 0x808080)); // 36 random portrait
        for (int i = 37; i <= 47; i++) { // 37-47 menu labels
            frames.add(png(96, 18, 0x3050a0 + (i - 37) * 0x080800));
        }
        for (int i = 48; i <= 51; i++) { // 48-51 gauge icons
            frames.add(png(12, 9, 0xa0a0ff - (i & 1) * 0x404040));
        }
        frames.add(png(40, 40, 0xffff80)); // 52 grid highlight
        for (int i = 53; i <= 61; i++) { // 53-61 grid cells
            frames.add(png(40, 40, 0x604020 + i * 0x20000));
        }
        frames.add(png(10, 10, 0xffffff)); // 62, 63 options pointer
        frames.add(png(10, 10, 0xc0c0c0));
        // 64 options strip: difficulty, sound, on, off, easy, hard, hell
        frames.add(png(38, 112, 0x205080, 0x208050, 0x40c040, 0x606060, 0x4060e0, 0xe0a040, 0xe04040));
        frames.add(png(120, 50, 0x202020)); // 65 direction-input panel
        frames.add(png(128, 90, 0x202020)); // 66 move-list panel
        pack("s", frames, new byte[0]);
    }

    // ---- level texts ----

    static void levels() throws IOException {
        String[] names = { "一", "二", "三", "四", "五", "六", "七", "八" };
        String[] foes = { "古代怪兽", "宇宙忍者", "透明怪兽", "磁力怪兽", "火焰怪兽", "冰雪怪兽", "机械怪兽", "暗黑帝王" };
        // Per level: the move that must finish the opponent, the skill learned, the objective
        // categories (entry 7, hex) and the three objectives as bonus / description.
        String[] finish = { "26", "26", "22", "22", "26", "23", "20", "23" };
        String[] skills = { "光线技", "飞轮技", "冰冻光线", "雷电光线", "飞踢", "回旋光线", "超级光线", "" };
        String[] categories = { "2033", "1033", "3103", "3103", "3103", "3023", "3003", "3103" };
        String[][] objectives = {
                { "500", "体力一半以上时用光线技命中对手", "300", "MAT点数达到1500", "300", "三种物品各接住一个" },
                { "500", "用光线技命中对手", "300", "过关时体力一半以上", "300", "呼叫三次MAT支援" },
                { "300", "过关时能量大于32", "300", "呼叫五次MAT支援", "500", "用冰冻光线命中对手" },
                { "300", "过关时体力一半以上", "300", "呼叫两次MAT支援", "500", "用冰冻光线命中对手" },
                { "300", "MAT点数达到5000", "300", "呼叫四次MAT支援", "500", "用光线技命中对手" },
                { "300", "变身前接住二十个物品", "300", "不呼叫MAT支援过关", "500", "用回旋光线命中对手" },
                { "300", "体力不足25时过关", "300", "能量不足12时过关", "500", "用超级光线命中对手" },
                { "300", "过关时体力一半以上", "300", "呼叫五次MAT支援", "500", "用回旋光线命中对手" } };
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            String title = "第" + names[i] + "话 " + foes[i];
            String story = foes[i] + "出现在城市中，人们四处逃散。主人公赶到现场，一边躲避落下的碎石，一边寻找变身的时机。";
            if (i == 0) {
                title += " 从遥远宇宙深处降临的第一个敌人";
                story = "某日清晨，一道光芒划过天空，落在城市郊外的山谷里。科学特搜队立即出动调查，却发现山谷中沉睡着一只巨大的古代怪兽。"
                        + "怪兽醒来后冲向城市，高楼接连倒塌，碎石和杂物不断从空中落下。"
                        + "主人公在混乱中接住掉落的物资积累MAT点数，并在体力不足时按0键变身，与怪兽展开决战。"
                        + "科学特搜队的战机在空中盘旋，随时准备支援。队长通过无线电告诉大家：只有用光线技才能彻底打倒这只怪兽，"
                        + "普通的拳脚只能让它暂时倒下。城市的命运，就交给你了。";
            }
            String[] o = objectives[i];
            frames.add(strings(String.valueOf(i + 1), title, story, "用" + (skills[i].isEmpty() ? "回旋光线" : skills[i])
                    + "最后一击打倒" + foes[i], skills[i], finish[i], i < 7 ? "1" : "0", categories[i], o[0], o[1], o[2], o[3],
                    o[4], o[5]));
        }
        pack("m", frames, new byte[0]);
    }

    // ---- fighters ----

    /** Opcodes of the script, by the names the sections below use. */
    static final Map<String, Integer> OPCODES = new HashMap<>();
    static {
        String[] names = { "yield", "0", "goto", "3", "loop", "5", "next", "7", "ifeq", "10", "endif", "16", "set", "17",
                "reset", "21", "move", "22", "height", "24", "frame", "26", "cycle", "27", "hit", "31", "spawn", "32", "spend", "35" };
        for (int i = 0; i < names.length; i += 2) {
            OPCODES.put(names[i], Integer.parseInt(names[i + 1]));
        }
    }

    /**
     * Assembles sections written as "name a b; name a b; ..." into u16 S, (S+1) x s16 first
     * instructions, and 3 bytes per instruction in the order opcode, b3, b2. goto and loop take a
     * 16-bit number split over b2 (low) and b3 (high).
     */
    static void script(DataOutputStream out, String[] sections) throws IOException {
        List<int[]> code = new ArrayList<>();
        out.writeShort(sections.length);
        out.writeShort(0);
        for (String section : sections) {
            for (String line : section.split(";")) {
                String[] word = line.trim().split(" +");
                if (word[0].isEmpty()) {
                    continue;
                }
                int b2 = word.length > 1 ? Integer.parseInt(word[1]) : 0;
                int b3 = word.length > 2 ? Integer.parseInt(word[2]) : 0;
                if (word[0].equals("goto") || word[0].equals("loop")) {
                    b3 = b2 >> 8;
                }
                code.add(new int[] { OPCODES.get(word[0]), b3, b2 });
            }
            out.writeShort(code.size());
        }
        for (int[] instruction : code) {
            out.writeByte(instruction[0]);
            out.writeByte(instruction[1]);
            out.writeByte(instruction[2]);
        }
    }

    /** 17 bytes: draw x offset, attack box x y w h, second attack box, body box, second body box. */
    static byte[] record(int width, int[] attack, int[] body) {
        byte[] r = new byte[17];
        r[0] = (byte) (-width / 2);
        for (int i = 0; i < 4; i++) {
            r[1 + i] = (byte) attack[i];
            r[9 + i] = (byte) body[i];
        }
        return r;
    }

    static final int[] NONE = { 0, 0, 0, 0 };
    static final int[] BODY = { -10, -56, 20, 56 };

    /** Sections 0-13, 15-18, 28 and 29, which every fighter of sheet 0 and up has. */
    static String[] base(int count) {
        String[] s = new String[count];
        Arrays.fill(s, "");
        s[0] = "reset; goto 1";
        s[1] = "frame 0; yield; goto 1";
        s[2] = "cycle 1 2; move 2 0; goto 2";
        s[3] = "cycle 1 2; move -2 0; goto 3";
        s[4] = "frame 4; yield; goto 4";
        // A hit brings a fighter in the air straight down.
        s[5] = "height 0; frame 5; move -4 0; yield; move -2 0; yield; yield; goto 1";
        s[6] = "height 0; frame 5; move -3 0; yield; yield; yield; goto 1";
        s[7] = "height 0; frame 5; move -2 0; yield; yield; yield; goto 1";
        s[8] = "height 0; frame 11; move -4 0; yield; move -4 0; yield; yield; yield; yield; goto 1";
        // A landing on frame 3 shakes the screen.
        s[9] = "frame 2; loop 4; move 0 8; next; loop 3; move 0 -8; next; frame 3; move 0 -8; yield; yield; goto 1";
        s[10] = "frame 6; yield; frame 7; hit 6 16; yield; yield; set 7 0; frame 6; yield; goto 1";
        s[11] = "frame 8; yield; frame 9; hit 7 12; yield; yield; set 7 0; frame 8; yield; goto 1";
        s[13] = "yield";
        // A chain key queues the next part, which the goto at the end of a part then takes.
        s[15] = "frame 10; yield; hit 7 8; yield; yield; set 7 0; goto 1";
        s[16] = "frame 9; yield; hit 7 8; yield; yield; set 7 0; goto 1";
        s[17] = "frame 7; yield; hit 6 10; yield; yield; set 7 0; goto 1";
        s[18] = "frame 10; move 4 0; yield; hit 8 18; yield; yield; set 7 0; frame 0; yield; yield; goto 1";
        s[28] = "height 0; frame 5; yield; yield; frame 11; yield";
        s[29] = "frame 12; yield";
        return s;
    }

    /** Frames 0-12 of every fighter: idle, walk, air, landing, guard, hurt, kicks, punches, chain, down, victory. */
    static List<byte[]> records(int count) {
        List<byte[]> r = new ArrayList<>();
        for (int f = 0; f < count; f++) {
            int[] attack = NONE;
            if (f == 7) {
                attack = new int[] { 5, -40, 30, 14 };
            } else if (f == 9) {
                attack = new int[] { 5, -48, 26, 12 };
            } else if (f == 10) {
                attack = new int[] { 5, -44, 28, 16 };
            }
            r.add(record(40, attack, f == 11 ? new int[] { -10, -20, 20, 20 } : BODY));
        }
        return r;
    }

    static void fighter(String name, int rgb, List<byte[]> records, String[] sections, byte[] ai) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        for (int f = 0; f < records.size(); f++) {
            int width = -2 * records.get(f)[0];
            frames.add(png(width, width == 40 ? 60 : width, rgb + f * 0x040404));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        script(out, sections);
        out.writeByte(0); // no table entries
        out.write(ai);
        out.writeShort(records.size());
        for (byte[] r : records) {
            out.write(r);
        }
        pack(name, frames, bytes.toByteArray());
    }

    static void fighters() throws IOException {
        byte[] noAi = { 0, 0, 0, 0 };

        // The human form: frames 1 and 4 are the catching poses. Section 0 is as long as the
        // hero's, because the transform swaps the script under a running section 1.
        List<byte[]> human = new ArrayList<>();
        for (int f = 0; f < 8; f++) {
            human.add(record(40, NONE, BODY));
        }
        String[] h = new String[11];
        Arrays.fill(h, "");
        h[0] = "reset; goto 1";
        h[1] = "frame 0; yield; goto 1";
        h[2] = "cycle 1 3; move 2 0; goto 2";
        h[7] = "height 0; frame 5; move -2 0; yield; yield; yield; goto 1";
        h[9] = "frame 6; loop 4; move 0 8; next; loop 4; move 0 -8; next; goto 1";
        h[10] = "frame 4; move 1 0; yield; yield; yield; yield; goto 1";
        fighter("h", 0x806060, human, h, noAi);

        // The hero: the five specials (keys 1-5) spend gauge and throw a projectile (frame 14),
        // which flies forward until it hits or runs out and then ends in section 13.
        List<byte[]> hero = records(36);
        hero.set(14, record(16, new int[] { -8, -16, 16, 16 }, new int[] { -8, -16, 16, 16 }));
        String[] s = base(30);
        String[][] specials = { { "14", "1", "20" }, { "25", "1", "26" }, { "19", "2", "20" }, { "24", "2", "22" },
                { "27", "3", "23" } };
        for (String[] special : specials) {
            s[Integer.parseInt(special[0])] = "spend " + special[1] + "; set 10 " + special[2]
                    + "; frame 13; yield; spawn 20 30; endif; yield; yield; goto 1";
        }
        String[][] projectiles = { { "20", "16" }, { "22", "20" }, { "23", "24" }, { "26", "16" } };
        for (String[] projectile : projectiles) {
            s[Integer.parseInt(projectile[0])] = "frame 14; hit 7 " + projectile[1]
                    + "; loop 40; move 6 0; ifeq 7 0; goto 13; endif; next; goto 13";
        }
        fighter("0", 0xc0c0c0, hero, s, noAi);

        // Opponents act through their symbol table, which chooseMove reads every frame: mostly
        // waiting, sometimes walking in, attacking, guarding or jumping.
        int[] sizes = { 17, 16, 19, 19, 16, 14, 13, 13 };
        // A response pair for opponents 2-6: the hero's move and how it is taken.
        int[][] pairs = { {}, { 11, -1 }, { 26, 1 }, { 10, 0 }, { 22, 3 }, { 11, 2 }, {}, {} };
        for (int k = 1; k <= 8; k++) {
            ByteArrayOutputStream ai = new ByteArrayOutputStream();
            int[][] table = { { 1, 0, 12 }, { 1, 2, 2 }, { 1, 10, 1 }, { 1, 11, 1 }, { 1, 3, 1 }, { 1, 4, 1 }, { 1, 9, k & 1 },
                    { 2, 0, 10 }, { 2, 1, 1 }, { 2, 10, 1 }, { 2, 11, 1 }, { 3, 0, 4 }, { 3, 1, 1 }, { 4, 0, 3 }, { 4, 1, 1 },
                    { -11, -4, k / 4 } };
            for (int[] entry : table) {
                for (int i = 0; i < entry[2]; i++) {
                    ai.write(entry[0]);
                    ai.write(entry[1]);
                }
            }
            int[] pair = pairs[k - 1];
            byte[] symbols = ai.toByteArray();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(symbols.length / 2);
            all.write(0);
            all.write(10 + 5 * k); // guard chance in percent
            all.write(pair.length / 2);
            all.write(symbols);
            for (int p : pair) {
                all.write(p);
            }
            fighter(String.valueOf(k), 0x603020 + k * 0x101000, records(sizes[k - 1]), base(30), all.toByteArray());
        }
    }

    // ---- sound ----

    /** A minimal MIDI file: one track, one short note. */
    static void sound(int id, int note) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, id + ".mid")));
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        byte[] track = { 0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f, 0 };
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        out.close();
    }
}
