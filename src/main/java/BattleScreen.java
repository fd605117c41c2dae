/*
 * Runs one fight between two ScriptRunner fighters that startRound creates and links through their
 * foe fields. Each frame one of update, updateBattle or updateTurn steps their scripts, moves the
 * camera and advances 16 shared slots. A matching paint method then draws the same state, and key
 * handlers start script sections or queue jumps. The slot arrays are parallel and indexed 0..15,
 * with slotStates -1 marking a free slot: update runs them as falling items using the table from
 * loadData, while summonSlot and updateSlots run them as projectiles. A hit goes checkHit, then
 * boxesOverlap, which writes the static hitCenterX/Y, then attack, which reads them, so nothing
 * may test boxes between those calls; screen changes are requested by writing game.nextState.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 对战场景与战斗逻辑
public final class BattleScreen {
    public Image headerImage; // 上方状态条
    public Image footerImage; // 下方状态条
    /**
     * paintHud reads indexes 0..3: tick >> 2 picks 0 or 1 for the left bar and 2 or 3 for the
     * right, so at least four images are needed.
     */
    public Image[] animFrames; // 血条动画帧
    public GameScreen game;
    /**
     * Registers as used here: 0 is the state the key handlers test, 1 is x from screen centre, 2
     * is height above ground, 3 is health up to 0x100, 4 is facing (1 right, any other value drawn
     * mirrored), 5 is the frame index into dataBlock, 6 is the section attack starts on the
     * defender, 7 is pending attack power, 8 is flags and 9 is the gauge, 0..128.
     */
    public ScriptRunner player;
    public ScriptRunner opponent;
    /**
     * Grows by combo * 10 per counted hit in attack, so three hits in a row add 10, 20 and 30.
     */
    public int score; // 打击得分
    public int combo; // 连击数
    /**
     * Indexes colorPalette, which has three entries, so only 0..2 can be drawn; it also selects
     * the ground image.
     */
    private int stageIndex;
    /**
     * Added to the centre x 88 for every drawn object and kept in -32..32 by clamp.
     */
    private int scrollX; // 场面滚动
    /**
     * Ten random bits read as five 2-bit steps, step n at bits 2n..2n+1; values 0..3 stand for
     * keys 2, 4, 6 and 8.
     */
    private int pattern; // 按键序列
    /**
     * Five 2-bit fields, one per step: 0 is not yet hit, and a correct key sets 1;
     * paintChoiceIcons then raises it to 2 and then 3, after which the icon is no longer drawn.
     */
    private int choices; // 各步输入状态
    /**
     * Index of the next step to enter, 0..4; reaching 5 switches handleChoiceKey and paintKeyInput
     * to move selection.
     */
    private int phase; // 输入阶段
    /**
     * Frames spent in the input screen, stopped at the time limit.
     */
    private int inputProgress; // 限时进度
    private int tick = 0; // 通用动画计时
    /**
     * Counts updateTurn frames until the next gauge drop and is reset to 0 on each drop.
     */
    private int blinkCounter; // 气力下降计时
    private int[] colorPalette = { 0x88aaff, 0x221144, 0x333344 }; // 场景颜色
    /**
     * 16 bytes give 128 bits, one per symbol index, for chooseMove's candidate set.
     */
    private byte[] marks = new byte[16]; // 决策标记位集
    /**
     * Number of entries in the item table; every slot state that update uses as a table index must
     * be below it.
     */
    private int entryCount; // 掉落物表项数
    private byte[] widths; // 掉落物宽
    private byte[] heights; // 掉落物高
    /**
     * Per item id: -1 turns the item into nextFrames on landing and keeps it, 0 means no timed
     * change, and a positive value is frames before switching to nextFrames.
     */
    private byte[] frameDurations; // 帧时长
    /**
     * A negative next id frees the slot when the switch happens.
     */
    private byte[] nextFrames; // 下一帧
    /**
     * Negative values are health change on contact; 1..3 index effectCounts and the packed score
     * constant.
     */
    private byte[] effects; // 表现类型
    /**
     * Horizontal offset from screen centre before scrolling, shared by items and projectiles.
     */
    private short[] offsetsX; // 表现横坐标
    /**
     * Height above the ground line at y 182; drawing subtracts it from 182.
     */
    private short[] offsetsY; // 表现纵坐标
    /**
     * -1 means free; otherwise an item table id in update, or the projectile phase 0..4 in
     * updateSlots.
     */
    private byte[] slotStates; // 表现状态
    private byte[] slotSpeeds; // 表现速度
    private byte[] slotTimers; // 表现计时
    /**
     * update uses it as a frame counter between spawns, while summonSlot adds one per purchase;
     * resetSlots zeroes it.
     */
    public int dropCount; // 掉落计数
    /**
     * Negative while shaking and counted up toward 0; at 0 or above no shake runs.
     */
    private int shakeTimer; // 震动计时
    private int shakeOffset; // 震动偏移
    /**
     * Only indexes 1..3 are written, by item effects, and resetSlots clears those three.
     */
    public byte[] effectCounts; // 效果计数
    /**
     * Written by boxesOverlap on a hit and read by attack right after, so it holds only the last
     * overlap found.
     */
    public static int hitCenterX; // 击点坐标
    public static int hitCenterY; // 击点坐标

    /**
     * slotStates start at 0 here rather than free; startRound calls resetSlots, which marks all of
     * them -1.
     */
    public BattleScreen(GameScreen game) {
        this.game = game;

        offsetsX = new short[16];
        offsetsY = new short[16];
        slotStates = new byte[16];
        slotSpeeds = new byte[16];
        slotTimers = new byte[16];

        effectCounts = new byte[4];
    }

    // 开始新的一轮对战
    public final void startRound(int playerSheet, int opponentSheet, int stage) {
        // Must be 0..2 because paintHud indexes colorPalette with it.
        stageIndex = stage;

        game.buttonSprites.clearCache();

        // These must be read before player is replaced. With no previous round, HP is 0x100 and
        // gauge is 0.
        // 记录玩家状态
        int prevHp = player == null ? 0x100 : player.registers[3];
        int prevAp = player == null ? 0 : player.registers[9];

        // Both references are dropped before the new runners are built; the health and gauge above
        // were read first.
        player = null;
        opponent = null;

        // 初始化战斗对象
        player = new ScriptRunner(this, playerSheet);
        opponent = new ScriptRunner(this, opponentSheet);
        // Each runner points to the other as its foe.
        player.foe = opponent;
        opponent.foe = player;

        // Facing 1 for the player and -1 for the opponent puts them back to back; paintFighter
        // mirrors the second.
        player.registers[4] = 1;
        // Each runner starts section 0 and then runs one execute step below, so their registers
        // hold first-frame values before anything is drawn.
        player.startSection(0);

        opponent.registers[4] = -1;
        opponent.startSection(0);

        player.execute();
        opponent.execute();

        // 传递玩家成长
        if (game.mode == 2) {
            // Runs after execute so it overrides the script's starting health; half the old health
            // is added back up to 0x100, e.g. 0x80 becomes 0xC0 and 0xC0 gives 0x120, capped to
            // 0x100.
            player.registers[3] = Math.min(prevHp * 3 / 2, 0x100);
            player.registers[9] = prevAp;
        }

        scrollX = 0;
        score = 0;
        combo = 0;

        // Frees every slot and zeroes the item counters so nothing from the last round carries
        // over.
        resetSlots();
        shakeOffset = 0;
    }

    // 按键输入小游戏画面
    public final void paintKeyInput(Graphics g) {
        // Called each frame while the key sequence or move selection is shown; the timer advances
        // here, in painting.
        paintHud(g);
        paintFighters(g);

        int barY;
        // Phase 5 means all five steps are done, so the move list is drawn and the timer bar moves
        // down to y 182.
        if (phase == 5) {
            paintMoveMarks(g);
            barY = 182;
        } else {
            paintChoiceIcons(g);
            barY = 132;
        }

        // The time limit falls with difficulty: 0 gives 60 frames, 1 gives 50 and 2 gives 40.
        inputProgress++;
        int timeLimit = 50 - (game.difficulty - 1) * 10;
        // Out of time requests state 16 and keeps the bar full instead of letting it grow past 100
        // px.
        if (inputProgress >= timeLimit) {
            inputProgress = timeLimit;
            game.nextState = 16;
        }

        g.setColor(0x00ff00);
        // Bar width scales to 100 px: 20 frames of a 40-frame limit draw 50 px.
        g.fillRect(38, barY, inputProgress * 100 / timeLimit, 2);
    }

    /**
     * In mode 0, rows are painted purple according to one 5-bit group of the constant, chosen by
     * levelNo.
     */
    private void paintMoveMarks(Graphics g) {
        game.numberSprites.getImage(66);
        g.drawImage(game.numberSprites.currentImage, 88, 89, Graphics.TOP | Graphics.HCENTER);
        if (game.mode != 0) {
            return;
        }
        g.setColor(0x9900ff);
        for (int i = 0; i < 5; i++) {
            // Level n uses bits 5n-5 .. 5n-1, so level 1 tests bits 0..4; row i is 13 px high from
            // y 112 and matches key i+1 in handleChoiceKey, which refuses keys whose bit is set.
            if ((1217981L >> (game.levelNo * 5 - 5) & (1 << i)) != 0) {
                g.fillRect(26, 112 + i * 13, 124, 13);
            }
        }
    }

    /**
     * Five icons 22 px apart from x 34; each takes the 20x20 cell in row (its pattern step * 20)
     * of the sheet's first column.
     */
    private void paintChoiceIcons(Graphics g) {
        game.numberSprites.getImage(65);
        g.drawImage(game.numberSprites.currentImage, 88, 89, Graphics.TOP | Graphics.HCENTER);

        game.numberSprites.getImage(0);
        int x = 34;
        for (int i = 0; i < 5; i++) {
            // A field at 3 is skipped; 1 or 2 draws the icon 8 or 16 px lower.
            int state = choices >> i * 2 & 3;
            if (state != 3) {
                GameScreen.drawClipped(g, game.numberSprites.currentImage, x, 110 + (state << 3), 0, (pattern >> i * 2 & 3) * 20, 20, 20);
                // Painting raises a hit field by one per frame, so a correct icon slides down two
                // frames and then disappears.
                if (state > 0) {
                    choices += 1 << i * 2;
                }
            }
            x += 22;
        }
    }

    // 掉落的软币
    public final void paintSlots(Graphics g) {
        // Item screen: only the player is drawn, and items are bottom-anchored at ground minus
        // height using image 1 + their table id.
        paintHud(g);
        for (int i = 0; i < 16; i++) {
            if (slotStates[i] != -1) {
                game.numberSprites.getImage(1 + slotStates[i]);
                g.drawImage(game.numberSprites.currentImage, 88 + scrollX + offsetsX[i], 182 - offsetsY[i], Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        paintFighter(g, player, player.registers[5], 88 + scrollX, 182, true);
    }

    // 战斗画面及特效
    public final void paintBattle(Graphics g) {
        paintHud(g);
        paintFighters(g);

        paintEffects(g);
    }

    /**
     * Projectile slots use images 20 + phase centred on their point, so phases 1 and 2 show as two
     * alternating images.
     */
    private void paintEffects(Graphics g) {
        for (int i = 0; i < 16; i++) {
            if (slotStates[i] != -1) {
                game.numberSprites.getImage(20 + slotStates[i]);
                g.drawImage(game.numberSprites.currentImage, 88 + scrollX + offsetsX[i], 182 - offsetsY[i], Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Main fighters get shadows and partners do not; partners are drawn last, over both fighters.
     */
    private void paintFighters(Graphics g) {
        paintFighter(g, player, player.registers[5], 88 + scrollX, 182, true);
        paintFighter(g, opponent, opponent.registers[5], 88 + scrollX, 182, true);
        if (player.partner != null) {
            paintFighter(g, player.partner, player.partner.registers[5], 88 + scrollX, 182, false);
        }
        if (opponent.partner != null) {
            paintFighter(g, opponent.partner, opponent.partner.registers[5], 88 + scrollX, 182, false);
        }
    }

    // 战斗或展示场景
    public final void paintScene(Graphics g) {

        game.fillScreen(g, 0);

        g.setColor(0xff0000);
        g.fillRect(0, 32, 176, 160);

        paintHud(g);

        // The opponent and its partner are drawn only while the player's sheetId is 0.
        paintFighter(g, player, player.registers[5], 88 + scrollX, 182, true);
        // 主角展示中
        if (player.sheetId == 0) {
            // 展示时画敌人
            paintFighter(g, opponent, opponent.registers[5], 88 + scrollX, 182, true);
        }
        if (player.partner != null) {
            paintFighter(g, player.partner, player.partner.registers[5], 88 + scrollX, 182, false);
        }
        if (player.sheetId == 0 && opponent.partner != null) {
            paintFighter(g, opponent.partner, opponent.partner.registers[5], 88 + scrollX, 182, false);
        }
    }

    private void paintHud(Graphics g) {
        // The palette fill covers the whole screen first, so every paint method that starts here
        // redraws the full frame.
        game.fillScreen(g, colorPalette[stageIndex]);

        // 地面
        game.buttonSprites.getImage(stageIndex);
        // The ground image moves with the camera and shakes vertically by shakeOffset.
        g.drawImage(game.buttonSprites.currentImage, 88 + scrollX, 103 + shakeOffset, Graphics.TOP | Graphics.HCENTER);

        // 计时与血条
        g.drawImage(headerImage, 88, 9, Graphics.TOP | Graphics.HCENTER);

        // 玩家气变槽和软币
        int a = player.registers[9] * 64 / 128;
        int b = opponent.registers[9] * 64 / 128;
        // The footer and gauges appear only for sheetId 0; other sheets show the low-health hint
        // instead.
        if (player.sheetId == 0) {
            g.drawImage(footerImage, 88, 212, Graphics.TOP | Graphics.HCENTER);
            // 玩家气力槽的空白部分
            g.setColor(0);
            // Black covers the empty parts: for the player, x 12 to 76 - a; for the opponent, from
            // 100 + b to the end of its 64 px bar.
            g.fillRect(12, 213, 64 - a, 5);
            g.fillRect(100 + b, 213, 64 - b, 5);
            // The white player fill shows only while blinkCounter is 0, which is how updateTurn
            // leaves it right after a gauge drop.
            if (blinkCounter == 0) {
                g.setColor(0xffffff);
                g.fillRect(76 - a, 213, a, 5); // 气变槽
            }
        } else {
            // 变身提示
            if (player.registers[3] < 0x40
                    && tick < 4) {
                g.setColor(0xffffff - colorPalette[stageIndex]);
                g.drawString("按0键变身", 174, 219, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        // Wraps tick to 0..7.
        tick++;
        tick &= 7;

        // The clip shows both health bars: the player's 64 px bar from x 14 shrinks from the left
        // and the opponent's from x 98 shrinks from the right. At full health that is x 14 with
        // width 148; a player at 0x80 moves the start to 46.
        g.setClip(14 + (0x100 - player.registers[3]) * 64 / 0x100, 5, 20 + (player.registers[3] + opponent.registers[3]) * 64 / 0x100, 32);
        // tick >> 2 switches the frame every four frames.
        g.drawImage(animFrames[tick >> 2], 14, 5, Graphics.TOP | Graphics.LEFT);
        g.drawImage(animFrames[2 + (tick >> 2)], 98, 5, Graphics.TOP | Graphics.LEFT);
        // Restores the full 176x220 clip for later drawing.
        g.setClip(0, 0, 176, 220);

        // In mode 0, levelScore is drawn right-aligned to end at x 76, 6 px per digit; each
        // digit's source x is digit * 6 in overlay, so 1234 starts at x 52.
        if (game.mode == 0) {
            g.setColor(0xffffff);
            GameScreen.drawClipped(g, game.overlay, 20, 202, 60, 0, 20, 9);
            // 软币的数量
            char[] str = (game.levelScore + "").toCharArray();
            int stringX = 76 - str.length * 6;
            for (int i = 0; i < str.length; i++) {
                GameScreen.drawClipped(g, game.overlay, stringX, 202, (str[i] - '0') * 6, 0, 6, 9);
                stringX += 6;
            }
        }

        // 玩家
        game.numberSprites.getImage(27 + player.sheetId);
        g.drawImage(game.numberSprites.currentImage, 8, 29, Graphics.TOP | Graphics.LEFT);

        // 敌人
        game.numberSprites.getImage(27 + opponent.sheetId);
        g.drawImage(game.numberSprites.currentImage, 168, 29, Graphics.TOP | Graphics.RIGHT);

        // 气变槽的闪动
        if (player.sheetId == 0) {
            // 玩家的气变槽
            if (player.registers[9] > 51) {
                game.numberSprites.getImage(48);
            } else {
                if (tick > 3) {
                    game.numberSprites.getImage(48);
                } else {
                    game.numberSprites.getImage(49);
                }
            }
            g.drawImage(game.numberSprites.currentImage, 0, 202, Graphics.TOP | Graphics.LEFT);
            // 敌人的气变槽
            if (opponent.registers[9] < 32) {
                game.numberSprites.getImage(50);
            } else {
                if (tick > 3) {
                    game.numberSprites.getImage(51);
                } else {
                    game.numberSprites.getImage(50);
                }
            }
            g.drawImage(game.numberSprites.currentImage, 161, 197, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one fighter at screen point (canvasX, canvasY) plus its own x and height, then plays
     * its hit-effect queue; null or flag bit 0 draws nothing.
     */
    public final void paintFighter(Graphics g, ScriptRunner script, int frame, int canvasX, int canvasY, boolean drawShadow) {
        if (script == null) {
            return;
        }
        if ((script.registers[8] & 1) != 0) {
            return;
        }
        // 阴影
        if (drawShadow) {
            g.setColor(0x402b2b);
            // The shadow shrinks with height: at height 16 it is 24x6, at height 32 it is 20x4.
            int shadowWidth = 28 - (script.registers[2] >> 3 << 1);
            int shadowHeight = 8 - (script.registers[2] >> 3);
            g.fillArc(canvasX + script.registers[1] - (shadowWidth >> 1), canvasY - (shadowHeight >> 1) - 1, shadowWidth, shadowHeight, 0, 360);
        }
        // Facing right: the frame's x offset from dataBlock is added and the image's bottom-left
        // corner goes there, lifted by the height.
        if (script.registers[4] == 1) {
            script.sprites.getImage(frame);
            int offsetX = canvasX + script.dataBlock[frame * 17 + 0]; // 当前帧 0:为X的坐标轴
            offsetX += script.registers[1]; // 当前人物在X轴上的坐标
            g.drawImage(script.sprites.currentImage, offsetX, canvasY - script.registers[2], Graphics.BOTTOM | Graphics.LEFT);
        } else {
            script.sprites.getImage(frame);
            // Facing left the offset is negated; the reference pixel is set at the bottom-left of
            // the unmirrored image, and after TRANS_MIRROR that pixel is the bottom-right, so the
            // layout mirrors the right-facing case.
            int offsetX = canvasX - script.dataBlock[frame * 17 + 0]; // 当前帧 0:为X的坐标轴
            offsetX += script.registers[1]; // 当前人物在X轴上的坐标
            Sprite s = new Sprite(script.sprites.currentImage);// 将生成的图片反转处理
            s.defineReferencePixel(0, script.sprites.currentImage.getHeight());
            s.setTransform(Sprite.TRANS_MIRROR);
            s.setRefPixelPosition(offsetX, canvasY - script.registers[2]);
            s.paint(g);
        }

        // 受击效果,每次显示后取下一个
        game.numberSprites.getImage(13 + (script.hitEffects & 0xf) - 1);
        // hitEffects is a queue of 4-bit effect ids, low nibble first. Id n shows image 13 + n - 1,
        // offset from the hit center. The -100 undoes the +100 that checkHit adds to box Y values.
        if (script.hitEffects > 0) {
            // Attack queues 0x43: this draw shows image 15, the shift leaves 0x4 so the next frame
            // shows image 16, then 0 stops it; a guard's 0x21 shows 13 and then 14.
            g.drawImage(game.numberSprites.currentImage, canvasX + script.hitX, canvasY - 100 + script.hitY, Graphics.VCENTER | Graphics.HCENTER);

            script.hitEffects >>= 4;
        }
    }

    // 决策模式
    public final void handleChoiceKey(int key) {
        // 选择招式阶段
        if (phase == 5) {
            // Any key value except 268435455 ends move selection with state 16; keys 1..5 may
            // start a section first.
            if (key != 268435455) {
                if (key >= '1' && key <= '5') {
                    key -= '0';
                    // 在普通模式下,等级没解锁的选择不触发
                    if ((game.mode == 0 && (1217981L >> (game.levelNo * 5 - 5) & (1 << key - 1)) == 0) || (game.mode != 0)) {
                        // The section id is the 5-bit field at bit key * 5 of the constant, so key
                        // 1 reads bits 5..9.
                        player.startSection(931784128 >> key * 5 & 0x1f);
                    }
                }
                game.nextState = 16;
            }
        } else
            // 按键序列输入
            switch (key) {
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8: {
                // KEY_NUM2..8 are the characters '2'..'8', so (key - '2') >> 1 maps 2, 4, 6 and 8
                // to 0..3: step value 2 needs KEY_NUM6, (54 - 50) >> 1 = 2.
                if ((key - '2') >> 1 == (pattern >> phase * 2 & 3)) {
                    choices += 1 << phase * 2;
                    game.feedbackSound.playOnce();
                } else {
                    game.nextState = 16;
                }
                // The step advances on a miss too, so after five keys phase reaches 5 whether or
                // not state 16 was requested.
                phase++;
            }
        }
    }

    // 攻击模式
    public final void handleAttackKey(int key) {
        switch (key) {
        case Canvas.KEY_NUM0: {// 开始按键序列输入
            // The sequence needs a gauge of at least 25 and the player in state 1; the gauge is
            // not spent here.
            if (player.registers[9] < 25 || player.registers[0] != 1) {
                break;
            }
            pattern = (GameScreen.nextRandom() & 0x3ff);

            choices = 0;
            phase = 0;
            inputProgress = 0;
            // Clearing choices, phase and the timer before state 22 makes the input screen start
            // at step 0.
            game.nextState = 22;
            break;
        }
        // 打出拳
        case Canvas.KEY_NUM1: {
            // Each attack key acts only from state 1; in other states the press is ignored.
            if (player.registers[0] == 1) {
                player.startSection(11);
            }
            break;
        }
        // 打出移动
        case Canvas.KEY_NUM2: {
            if (player.registers[0] == 1) {
                player.startSection(9);
            }
            break;
        }
        // 打出腿
        case Canvas.KEY_NUM3: {
            if (player.registers[0] == 1) {
                player.startSection(10);
            }
            break;
        }
        case Canvas.KEY_NUM5: {
            // Repeated key 5 presses walk the chain: state 1 starts section 15, and states 15, 16
            // and 17 queue 16, 17 and 18 as the next jump.
            switch (player.registers[0]) {
            case 1: {
                player.startSection(15);
                break;
            }
            case 15: {
                player.jumpTarget = 16;
                break;
            }
            case 16: {
                player.jumpTarget = 17;
                break;
            }
            case 17: {
                player.jumpTarget = 18;
                break;
            }
            }
            break;
        }
        case Canvas.KEY_NUM8: {
            switch (player.registers[0]) {
            case 1: {
                player.startSection(18);
                break;
            }
            case 15:
            case 16:
            case 17: {
                // Key 8 from anywhere in the chain queues 18 directly, skipping the remaining
                // steps.
                player.jumpTarget = 18;
                break;
            }
            }
            break;
        }
        // 获得软币
        case Canvas.KEY_POUND: {
            summonSlot();
            break;
        }
        case Canvas.KEY_STAR: {
            break;
        }
        // Returns at once after asking for state 20.
        case -6: {
            game.nextState = 20;
            return;
        }
        default:
            break;
        }
    }

    /**
     * Buys a projectile for 500 levelScore; it is refused while any slot is already in phase 0, so
     * one runs at a time.
     */
    private void summonSlot() {
        if (game.levelScore < 500) {
            return;
        }
        for (int i = 0; i < 16; i++) {
            if (slotStates[i] == 0) {
                return;
            }
        }
        // Takes the first free slot at x -120 and height 100; with no free slot nothing is
        // charged.
        for (int i = 0; i < 16; i++) {
            if (slotStates[i] == -1) {
                slotStates[i] = 0;
                offsetsY[i] = 100;
                offsetsX[i] = -120;
                slotTimers[i] = 0;

                game.levelScore -= 500;
                dropCount++;
                game.checkObjectives(1, -1);
                break;
            }
        }
    }

    /**
     * Puts a phase 1 copy at slot i's point in the first free slot; if all 16 are used the copy is
     * skipped.
     */
    private void duplicateSlot(int i) {
        for (int j = 0; j < 16; j++) {
            if (slotStates[j] == -1) {
                slotStates[j] = 1;
                offsetsY[j] = offsetsY[i];
                offsetsX[j] = offsetsX[i];
                break;
            }
        }
    }

    // 发动模式
    public final void handleStrikeKey(int key) {
        switch (key) {
        case Canvas.KEY_NUM0: {// 变身
            // Transforming needs health below 0x40; it restores 0x100, faces right, clears all
            // slots and requests state 35.
            if (player.registers[3] < 0x40)// 玩家的血量低于四分之一
            {
                game.checkObjectives(2, 0);
                player.registers[4] = 1;
                player.registers[3] = 0x100;
                resetSlots();

                player.startSection(1);
                player.registers[2] = 0; // 发动时画面定心
                game.nextState = 35;
            }
            break;
        }
        case -6: {
            game.nextState = 20;
            return;
        }
        // 向左出招
        case Canvas.KEY_NUM1: {
            // Keys 1 and 3 set facing before starting section 10, so the same section runs to the
            // left or right.
            if (player.registers[0] == 1) {
                player.registers[4] = -1;
                player.startSection(10);
            }
            break;
        }
        case Canvas.KEY_NUM2: {
            if (player.registers[0] == 1) {
                player.startSection(9);
            }
            break;
        }
        // 向右出招
        case Canvas.KEY_NUM3: {
            if (player.registers[0] == 1) {
                player.registers[4] = 1;
                player.startSection(10);
            }
            break;
        }
        }
    }

    // 左右移动时
    public final void handleMoveKey(int key) {
        // Left or right sets facing and starts walking section 2 from states 1 or 3; in state 2
        // only the facing changes and jump 2 is queued to keep walking.
        switch (key) {
        // 向左走
        case Canvas.KEY_NUM4: {
            switch (player.registers[0]) {
            case 1:
            case 3: {
                player.registers[4] = -1;
                player.startSection(2);
                break;
            }
            case 2: {
                player.registers[4] = -1;
                player.jumpTarget = 2;
                break;
            }
            }
            break;
        }
        case Canvas.KEY_NUM6: {
            // 向右走
            switch (player.registers[0]) {
            case 1:
            case 3: {
                player.registers[4] = 1;
                player.startSection(2);
                break;
            }
            case 2: {
                player.registers[4] = 1;
                player.jumpTarget = 2;
                break;
            }
            }
            break;
        }
        // Any other key value stops states 2, 3 and 4 by starting section 1.
        default: {
            switch (player.registers[0]) {
            case 2:
            case 3:
            case 4: {
                // 其他停止移动
                player.startSection(1);
                break;
            }
            }
            break;
        }
        }
    }

    // 在自由控制中上下左右时
    public final void handleGuardKey(int key) {
        // Unlike handleMoveKey, these keys never change facing, so 4 and 6 start sections 3 and 2
        // whichever way the fighter faces.
        switch (key) {
        case Canvas.KEY_NUM4: {
            switch (player.registers[0]) {
            case 1:
            case 2: {
                player.startSection(3);
                break;
            }
            case 3: {
                player.jumpTarget = 3;
                break;
            }
            }
            break;
        }
        case Canvas.KEY_NUM6: {
            switch (player.registers[0]) {
            case 1:
            case 3: {
                player.startSection(2);
                break;
            }
            case 2: {
                player.jumpTarget = 2;
                break;
            }
            }
            break;
        }
        // Key 7 starts section 4 from states 1, 2 and 3.
        case Canvas.KEY_NUM7: {
            switch (player.registers[0]) {
            case 1:
            case 2:
            case 3: {
                player.startSection(4);
                break;
            }
            }
            break;
        }
        default: {
            switch (player.registers[0]) {
            case 2:
            case 3:
            case 4: {
                // 其他停止移动
                player.startSection(1);
                break;
            }
            }
            break;
        }
        }
    }

    // 敌人出招决定
    private int chooseMove() {
        // Returns 0, with no new move, while a queued jump is still pending.
        if (opponent.jumpTarget > 0) {
            return 0;
        }
        int action = 0;

        // The candidate bits must be cleared each call because marks is shared between calls.
        for (int i = 0; i < 16; i++) {
            marks[i] = 0;
        }
        // 我方的攻击方式
        int ownSymbol = opponent.registers[0];
        // 敌方的攻击方式,-:链招
        int foeSymbol = -player.registers[0];

        // Symbols equal to the opponent's own state, or to the negated player state, become
        // candidates; lastSymbol is the highest match.
        int possible = 0;
        int firstSymbol = 0;
        int lastSymbol = 0;
        int symbol;
        // 符号组的个数
        for (symbol = 0; symbol < opponent.symbolCount; symbol++) {
            if (opponent.symbolIds[symbol] == ownSymbol) {
                // 和自己的攻击方式一致
                marks[symbol >> 3] |= (1 << (symbol & 7));
                // firstSymbol is set only when the very first match is an own-state match;
                // otherwise it stays 0, which still bounds every candidate from below.
                if (possible == 0) {
                    firstSymbol = symbol;
                }
                possible++;
                lastSymbol = symbol;
            } else if (opponent.symbolIds[symbol]
                    == foeSymbol) {
                // 和敌人的攻击方式一致
                marks[symbol >> 3] |= (1 << (symbol & 7));
                possible++;
                lastSymbol = symbol;
            }
        }
        // No match means no move and no jump for this frame.
        if (possible == 0) {
            // 没有动作表
            return 0;
        }
        // Draws random indexes in firstSymbol..lastSymbol until one has its bit set; lastSymbol is
        // always marked.
        while (true) {
            // 随机找一个位置
            symbol = GameScreen.randomRange(firstSymbol, lastSymbol);
            if ((marks[symbol >> 3] & (1 << (symbol & 7))) != 0) {
                // 当前位可以选择
                break;
            }
        }
        byte move = opponent.symbolValues[symbol];
        // A negative value queues a jump to its magnitude, e.g. -5 sets jumpTarget 5 and returns
        // 0; a positive value is returned for updateTurn to start.
        if (move < 0) {
            // 改变出招顺序
            opponent.jumpTarget = -move;
        } else {
            action = move;
        }
        return action;
    }

    /**
     * Format: one unsigned count, then five signed bytes per entry: width, height, duration, next
     * id, effect.
     */
    public final void loadData(DataInputStream data) {
        try {
            entryCount = data.readUnsignedByte();

            widths = new byte[entryCount];
            heights = new byte[entryCount];
            frameDurations = new byte[entryCount];
            nextFrames = new byte[entryCount];
            effects = new byte[entryCount];

            // A read error is caught, so the arrays keep the entries read before it and the rest
            // stay 0.
            for (int i = 0; i < entryCount; i++) {
                widths[i] = data.readByte();
                heights[i] = data.readByte();
                frameDurations[i] = data.readByte();
                nextFrames[i] = data.readByte();
                effects[i] = data.readByte();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Frees all 16 slots, clears the counts of effects 1..3, and restarts the spawn counter.
     */
    private void resetSlots() {
        for (int i = 0; i < 16; i++) {
            slotStates[i] = -1;
        }
        effectCounts[1] = 0;
        effectCounts[2] = 0;
        effectCounts[3] = 0;

        dropCount = 0;
    }

    public final void update() {
        // Shake: from -10 each frame raises the timer and flips the sign while the size shrinks,
        // giving offsets 9, -8, 7 and so on.
        shakeTimer++;
        if (shakeTimer < 0) {
            int distance = -shakeTimer;
            shakeOffset = ((distance & 1) * 2 - 1) * distance;
        } else {
            // A random draw below 0 starts a shake; if the player is on the ground it also takes
            // 10 health, losing the level at 0 or less and starting hit section 7 otherwise.
            if (GameScreen.randomRange(-10, 300) < 0) {
                shakeTimer = -10;
                if (player.registers[2] == 0) {
                    // 扣血
                    player.registers[3] -= 10;
                    if (player.registers[3] <= 0) {
                        // 失败
                        game.finishLevel(opponent, player, -1, 1);
                    } else {
                        player.startSection(7);
                    }
                }
            }
        }

        // Only the player runs here; the opponent's script is not stepped in this mode.
        player.execute();

        // The camera moves 2 px per frame toward -x and snaps once within 2 px: with x 20 and
        // scrollX 0 it goes to -2, -4, and so on until -18, then to -20.
        int x = player.registers[1];
        if (Math.abs(x + scrollX) <= 2) {
            // 靠近中心
            scrollX = -x;
        } else {
            if (scrollX > -x) {
                scrollX -= 2;
            } else {
                scrollX += 2;
            }
        }
        scrollX = clamp(scrollX, -32, 32);

        // Keeps the player 20 px inside the visible edges: with scrollX -32 the allowed x range is
        // -36..100.
        if (player.registers[1] < -88 - scrollX + 20) {
            player.registers[1] = -88 - scrollX + 20;
        }
        if (player.registers[1] > 88 - scrollX - 20) {
            player.registers[1] = 88 - scrollX - 20;
        }

        // 出软币
        dropCount++;
        // dropCount counts frames. Once it passes 32, the next free slot spawns an item and resets
        // it, so there is at most one spawn every 33 frames.
        for (int i = 0; i < 16; i++) {
            if (slotStates[i] == -1) {
                if (dropCount > 32) {
                    dropCount = 0;
                    // New item: a random table id 0..5, x in -80..80, height 160 and a fall speed
                    // of 1..4 px per frame.
                    slotStates[i] = (byte) GameScreen.randomRange(0, 5);
                    offsetsX[i] = (short) GameScreen.randomRange(-80, 80);
                    offsetsY[i] = 160;
                    slotSpeeds[i] = (byte) ((GameScreen.nextRandom() & 3) + 1);
                    slotTimers[i] = 0;
                }
            } else {
                // A slot's table id chooses its duration, next id and effect; a grounded item with
                // speed 0 stays at height 0 and still takes the animation and contact checks
                // below.
                int spriteId = slotStates[i];
                offsetsY[i] -= slotSpeeds[i];
                // On landing, an item whose duration is -1 becomes its next id and stops; any
                // other item is freed.
                if (offsetsY[i] < 0) {
                    offsetsY[i] = 0;
                    if (frameDurations[spriteId] == -1) {
                        slotTimers[i] = 0;
                        slotSpeeds[i] = 0;
                        slotStates[i] = nextFrames[spriteId];
                    } else {
                        slotStates[i] = -1;
                    }
                } else {
                    // A positive duration switches to the next id after that many frames; a
                    // negative next id ends the slot, and continue skips the contact check.
                    if (frameDurations[spriteId] > 0) {
                        slotTimers[i]++;
                        if (slotTimers[i] >= frameDurations[spriteId]) {
                            slotTimers[i] = 0;
                            slotStates[i] = nextFrames[spriteId];
                            if ((spriteId = slotStates[i]) < 0) {
                                continue;
                            }
                        }
                    }
                    // Harmful items touch the player in any frame, helpful ones only in frames 1
                    // or 4; contact needs the player's height + 30 within 5 px of the item's span
                    // and the player's x within half its width, e.g. width 20 at x 10 covers x
                    // 0..20.
                    if ((effects[spriteId] < 0 || (effects[spriteId] > 0 && (player.registers[5] == 1 || player.registers[5] == 4))) && inRange(player.registers[2] + 30, offsetsY[i] - 5, offsetsY[i] + heights[spriteId] + 5) && inRange(player.registers[1], offsetsX[i] - (widths[spriteId] >> 1), offsetsX[i] + (widths[spriteId] >> 1))) {
                        if (effects[spriteId] > 0) {
                            // The score for effect n is byte n of the packed constant, so effects
                            // must stay in 1..3 to fit effectCounts and the shift.
                            effectCounts[effects[spriteId]]++;
                            // 每种效果的得分按字节打包
                            game.levelScore += (1011901440 >> (effects[spriteId] * 8)) & 0xff;

                            game.feedbackSound.playOnce();
                        } else {
                            // A negative effect lowers health by its size, then the same lose
                            // check and hit section 7 as a shake hit.
                            player.registers[3] += effects[spriteId];
                            if (player.registers[3] <= 0) {
                                game.finishLevel(opponent, player, -1, 1);
                            } else {
                                player.startSection(7);
                            }
                        }
                        // Every contact frees the item, so each one counts once.
                        slotStates[i] = -1;
                    }
                }
            }
        }
    }

    /**
     * Projectile phases: 0 flies right 8 px per frame, 1 and 2 are copies falling diagonally, and
     * 3 and 4 are two-frame end phases before the slot is freed.
     */
    private void updateSlots() {
        for (int i = 0; i < 16; i++) {
            switch (slotStates[i]) {
            case 0: {
                offsetsX[i] += 8;
                if (offsetsX[i] >= 120) {
                    slotStates[i] = -1;
                } else {
                    slotTimers[i]++;
                    // Every second frame of phase 0 leaves a copy, e.g. at timer 2, x -104; a copy
                    // in a higher slot is also moved in this same pass.
                    if ((slotTimers[i] & 1) == 0) {
                        duplicateSlot(i);
                    }
                }
                break;
            }
            case 1:
            case 2: {
                // Alternating 1 and 2 each frame switches between images 21 and 22 while moving 16
                // px right and 16 px down.
                slotStates[i] = (slotStates[i] == 1 ? (byte) 2 : (byte) 1);
                offsetsX[i] += 16;
                offsetsY[i] -= 16;
                // Landing pulls x back by the overshoot: height 4 becomes -12, so x moves back 12
                // and the height is set to 0.
                if (offsetsY[i] <= 0) {
                    offsetsX[i] += offsetsY[i];
                    offsetsY[i] = 0;
                    slotTimers[i] = 0;
                    slotStates[i] = 3;
                } else {
                    // In flight, a point inside the opponent's hurt box ends the copy and deals 5
                    // damage with section 5.
                    if (isInReach(offsetsX[i], offsetsY[i], opponent)) {
                        slotTimers[i] = 0;
                        slotStates[i] = 3;

                        applyDamage(opponent, 5, 5);
                    }
                }
                break;
            }
            case 3: {
                slotTimers[i]++;
                if (slotTimers[i] == 2) {
                    slotTimers[i] = 0;
                    slotStates[i] = 4;
                }
                break;
            }
            case 4: {
                slotTimers[i]++;
                if (slotTimers[i] == 2) {
                    slotTimers[i] = 0;
                    slotStates[i] = -1;
                }
                break;
            }
            default:
                break;
            }
        }
    }

    // 自由控制更新处理
    public final void updateBattle() {
        // Used while the player acts alone; the opponent and its partner are stepped only when the
        // player's sheetId is 0.
        boolean playerWasAirborne = player.registers[2] > 0;
        boolean opponentWasAirborne = opponent.registers[2] > 0;

        // 我方动作
        player.execute();
        if (player.sheetId == 0) {
            opponent.execute();
        }
        if (player.partner != null) {
            player.partner.execute();
            // A partner is dropped once its state reaches 13.
            if (player.partner.registers[0] == 13) {
                player.partner = null;
            }
        }
        if (player.sheetId == 0) {
            if (opponent.partner != null) {
                opponent.partner.execute();
                if (opponent.partner.registers[0] == 13) {
                    opponent.partner = null;
                }
            }
        }
        updateScroll();
        // Landing shake: a fighter that was airborne last frame and is now at height 0 in frame 3
        // starts a 5-frame shake, with offsets -4, 3, -2, 1.
        if (shakeTimer < 0) {
            shakeTimer++;
            int distance = -shakeTimer;
            shakeOffset = ((distance & 1) * 2 - 1) * distance;
        } else {
            if (playerWasAirborne && player.registers[2] == 0 && player.registers[5] == 3) {
                shakeTimer = -5;
            }
            if (opponentWasAirborne && opponent.registers[2] == 0 && opponent.registers[5] == 3) {
                shakeTimer = -5;
            }
        }
    }

    // 近身模式中
    public final void updateTurn() {
        // Only sheetId 0 pays gauge over time; the opponent gains 1 per frame, capped at 128 by
        // addPower.
        if (player.sheetId == 0) { // 玩家为正常的时候
            // 气变值随着时间下降
            blinkCounter++;
            // The wait between drops is half the gauge: at 100 it drops one point every 51 frames,
            // at 10 every 6, so an emptying gauge drains faster.
            if (blinkCounter > player.registers[9] * 64 / 128) {
                blinkCounter = 0;
                player.registers[9]--;
                // An empty gauge zeroes health and ends the level with result kind 2.
                if (player.registers[9] <= 0) {
                    player.registers[9] = 0;
                    player.registers[3] = 0;
                    game.finishLevel(opponent, player, -1, 2);
                }
            }
            // 敌方气变加值
            addPower(opponent, 1);
        }

        // 以下是我方和敌方相互攻击处理
        boolean playerWasAirborne = player.registers[2] > 0;
        // Airborne flags and the player's guard flag are read before the scripts step, so landings
        // and guard use last frame's state.
        boolean opponentWasAirborne = opponent.registers[2] > 0;
        boolean playerGuarding = player.registers[0] == 4;

        player.execute();
        // The AI picks after the player's step, so it sees the player's new state.
        int move = chooseMove();
        if (move > 0) {
            opponent.startSection(move);
        }
        opponent.execute();
        if (player.partner != null) {
            player.partner.execute();
            if (player.partner.registers[0] == 13) {
                player.partner = null;
            }
        }
        if (opponent.partner != null) {
            opponent.partner.execute();
            if (opponent.partner.registers[0] == 13) {
                opponent.partner = null;
            }
        }
        updateScroll();
        // The opponent's guard is read after its step, unlike the player's.
        boolean opponentGuarding = opponent.registers[0] == 4;
        // 我方对敌人的攻击
        if (player.registers[7] > 0 && checkHit(player, opponent)) {
            // The random guard roll runs after opponentGuarding was read, so a guard started here
            // counts for later hits, not this one.
            if (opponent.registers[2] == 0) {
                // guardChance is compared against 0..100, acting as a percent chance to start
                // section 4 when grounded.
                if (GameScreen.randomRange(0, 100) < opponent.guardChance) {
                    opponent.startSection(4);
                }
            }
            // This runs right after checkHit so attack reads the hit centre it set; zeroing
            // register 7 next makes each strike land once.
            attack(player, opponent, player.registers[0], player.registers[7], player.registers[6], opponentGuarding);
            player.registers[7] = 0;
        }
        // 我方附属对象的攻击
        if (player.partner != null && player.partner.registers[7] > 0 && checkHit(player.partner, opponent)) {
            // Partner hits are reported to the objectives with the partner's state, and the damage
            // is credited to the player as attacker.
            game.checkObjectives(3, player.partner.registers[0]);

            if (opponent.registers[2] == 0) {
                if (GameScreen.randomRange(0, 100) < opponent.guardChance) {
                    opponent.startSection(4);
                }
            }
            attack(player, opponent, player.partner.registers[0], player.partner.registers[7], player.partner.registers[6], opponentGuarding);
            player.partner.registers[7] = 0;
        }
        // 敌人对我方的攻击
        if (opponent.registers[7] > 0 && checkHit(opponent, player)) {
            attack(opponent, player, opponent.registers[0], opponent.registers[7], opponent.registers[6], playerGuarding);
            opponent.registers[7] = 0;
        }
        // Opponent-side hits have no guard roll; the player guards only through playerGuarding.
        if (opponent.partner != null && opponent.partner.registers[7] > 0 && checkHit(opponent.partner, player)) {
            attack(opponent, player, opponent.partner.registers[0], opponent.partner.registers[7], opponent.partner.registers[6], playerGuarding);
            opponent.partner.registers[7] = 0;
        }


        // After the shake update, updateSlots moves projectiles, whose hits on the opponent go
        // through applyDamage.
        if (shakeTimer < 0) {
            shakeTimer++;
            int distance = -shakeTimer;
            shakeOffset = ((distance & 1) * 2 - 1) * distance;
        } else {
            if (playerWasAirborne && player.registers[2] == 0 && player.registers[5] == 3) {
                shakeTimer = -5;
            }
            if (opponentWasAirborne && opponent.registers[2] == 0 && opponent.registers[5] == 3) {
                shakeTimer = -5;
            }
        }

        // 软币的更新
        updateSlots();
    }

    /**
     * Returns 15, which attack treats as a plain hit, unless a sheet-0 attacker hits a defender
     * with another sheet; that defender's table of pairs then maps the move to a response id.
     */
    private static byte findResponse(ScriptRunner self, ScriptRunner other, int move) { // other:自己攻击到的对象
        if (self.sheetId != 0) {
            return 15;
        }
        if (other.sheetId == 0) {
            return 15;
        }
        for (int i = 0; i < other.pairCount; i++) {
            if (other.pairFirst[i] == move) {// other数据和攻击手段一致
                return other.pairSecond[i]; // 返回响应id
            }
        }
        return 15;
    }

    /**
     * Caps the gauge at 128; there is no lower bound here.
     */
    private static void addPower(ScriptRunner script, int power) {
        script.registers[9] += power;
        if (script.registers[9] >= 128)// 超过界限时卡死
        {
            script.registers[9] = 128;
        }
    }

    /**
     * Resolves one landed hit: scales power, applies the defender's response to the move, then
     * deals damage or guard damage and checks for a knockout.
     */
    private void attack(ScriptRunner attacker, ScriptRunner defender, int move, int power, int section, boolean guarded) {
        // 跟前面的findResponse返回值对应(响应id)
        if ((defender.registers[8] & 3) != 0) {
            // Flag bits 0 or 1 on the defender ignore the hit entirely.
            return;
        }
        // Only defenders with sheetId above 0 gain gauge from hits.
        int gainsPower = defender.sheetId > 0 ? 1 : 0;
        // 难度修正
        if (defender.sheetId > 0
                && game.difficulty > 0) {
            // Integer scaling: power 9 becomes 6 against such a defender, and 13 from such an
            // attacker on difficulty 2.
            power = power * 2 / 3;
        }
        if (attacker.sheetId > 0 && game.difficulty == 2) {
            power = power * 3 / 2;
        }

        // 修正攻击到的坐标
        defender.hitX = hitCenterX;
        defender.hitY = hitCenterY;

        // Responses 1 (heal up to 0x100), 2 (gauge) and 0 (none) return without damage or a
        // knockout check; 3 doubles and -1 halves power.
        switch (findResponse(attacker, defender, move)) {
        case 1: // 吸收之一
            // 气力恢复
            defender.registers[3] += power;
            if (defender.registers[3] >= 0x100) {
                defender.registers[3] = 0x100;
            }
            combo = 0;

            return;
        case 3: // 软弱
            power <<= 1;
            break;
        case 2: { // 吸收之二
            if (gainsPower != 0) {
                addPower(defender, power);
            }
            combo = 0;

            return;
        }
        case -1: // 抵抗
            power >>= 1;
            break;
        case 0: // 无效
            combo = 0;
            return;
        }
        // 防御中只扣一点血
        if (guarded) {
            // A guard always costs 1 health whatever the power, adds 1 gauge when allowed, and
            // starts guard section 4.
            combo = 0;

            defender.hitEffects = 0x21;
            // 气力扣减
            defender.registers[3]--;
            if (defender.registers[3] < 0) {
                defender.registers[3] = 0;
            }
            if (gainsPower != 0) {
                addPower(defender, 1);
            }
            defender.startSection(4);
        } else {
            // Combos count only outside mode 1 and only for sheet-0 attackers; any other hit
            // resets the chain.
            if (game.mode != 1) {
                if (attacker.sheetId == 0) {
                    combo++;
                    score += combo * 10;
                } else {
                    combo = 0;
                }
            } else {
                combo = 0;
            }

            defender.hitEffects = 0x43;
            // 扣血
            defender.registers[3] -= power;
            if (defender.registers[3] < 0) {
                defender.registers[3] = 0;
            }
            if (gainsPower != 0) {
                addPower(defender, power);
            }
            defender.startSection(section);
        }
        // The result kind is 0 when the loser has a non-zero sheet and 1 when it is sheet 0.
        if (defender.registers[3] <= 0) {
            game.finishLevel(attacker, defender, move, defender.sheetId > 0 ? 0 : 1);
        }
    }

    /**
     * Projectile damage: the player is always the attacker passed to finishLevel, with result kind
     * 0 and move -1.
     */
    private void applyDamage(ScriptRunner defender, int power, int section) {
        defender.registers[3] -= power;
        if (defender.registers[3] < 0) {
            defender.registers[3] = 0;
        }
        if (defender.sheetId > 0) {
            addPower(defender, power);
        }
        defender.startSection(section);

        if (defender.registers[3] <= 0) {
            game.finishLevel(player, defender, -1, 0);
        }
    }

    /**
     * Camera and spacing for two fighters: the camera eases toward their midpoint, then the player
     * is kept off the left edge and the opponent off the right.
     */
    private void updateScroll() {
        // `+` binds tighter than `>>`, so this is the midpoint of the two fighters, which the
        // camera tracks.
        // 双方距离
        int distance = opponent.registers[1] + player.registers[1] >> 1;
        if (Math.abs(distance + scrollX) <= 2) {
            scrollX = -distance;
        } else {
            if (scrollX > -distance) {
                scrollX -= 2;
            } else {
                scrollX += 2;
            }
        }
        scrollX = clamp(scrollX, -32, 32);

        if (player.registers[1] < -88 - scrollX + 20) {
            player.registers[1] = -88 - scrollX + 20;
        }
        if (opponent.registers[1] > 88 - scrollX - 20) {
            opponent.registers[1] = 88 - scrollX - 20;
        }

        // Pushes them apart to at least 32 px: opponent 10 and player 0 give -22, moving them to
        // 21 and -11; an odd shortfall like -21 halves to -10, leaving 31.
        if ((distance = opponent.registers[1] - player.registers[1] - 32) < 0) {
            opponent.registers[1] -= distance / 2;
            player.registers[1] += distance / 2;
        }
    }

    /**
     * Each frame record is 17 bytes: 0 is the draw x offset, 1..4 and 5..8 are the two attack
     * boxes (x, y, width, height), and 9..12 and 13..16 the two hurt boxes. Y values carry +100
     * and are raised by height.
     */
    private static boolean checkHit(ScriptRunner attacker, ScriptRunner defender) {
        int attackBase = attacker.registers[5] * 17; // 攻击图片id
        // 攻击范围,是横向
        int attackRange = 0xff & attacker.dataBlock[attackBase + 3];
        // Attack width 0 means the frame has no attack.
        if (attackRange == 0) {
            return false;
        }

        int defenseBase = defender.registers[5] * 17;
        byte atkX = attacker.dataBlock[attackBase + 1]; // 攻击框X坐标
        int atkY = attacker.dataBlock[attackBase + 2] + 100; // 攻击框Y坐标
        byte atkH = attacker.dataBlock[attackBase + 4]; // 攻击框高度
        byte atkX2 = attacker.dataBlock[attackBase + 5]; // 第二攻击框X坐标
        int atkY2 = attacker.dataBlock[attackBase + 6] + 100; // 第二攻击框Y坐标
        // Attack widths are read unsigned and hurt widths signed; a second box with width 0 is
        // skipped.
        int atkW2 = 0xff & attacker.dataBlock[attackBase + 7]; // 第二攻击框宽度
        byte atkH2 = attacker.dataBlock[attackBase + 8]; // 第二攻击框高度

        byte defX = defender.dataBlock[defenseBase + 9];        // 受击框体左上角x坐标
        int defY = defender.dataBlock[defenseBase + 10] + 100;   // 受击框体左上角y坐标
        byte defW = defender.dataBlock[defenseBase + 11];       // 受击框体的宽度
        byte defH = defender.dataBlock[defenseBase + 12];       // 受击框体的高度
        byte defX2 = defender.dataBlock[defenseBase + 13];       // 受击框体左上角x坐标
        int defY2 = defender.dataBlock[defenseBase + 14] + 100;   // 受击框体左上角y坐标
        byte defW2 = defender.dataBlock[defenseBase + 15];       // 受击框体的宽度
        byte defH2 = defender.dataBlock[defenseBase + 16];       // 受击框体的高度
        // The defender's hurt box is placed mirrored when the attacker faces right and unmirrored
        // when it faces left, so the attacker's facing decides both layouts.
        if (attacker.registers[4] == 1) {
            // 当前是向右攻击
            if (boxesOverlap(attacker.registers[1] + atkX, -attacker.registers[2] + atkY, attackRange, atkH, defender.registers[1] - defX - defW, -defender.registers[2] + defY, defW, defH)) {
                return true;
            }
            if (atkW2 != 0 && boxesOverlap(attacker.registers[1] + atkX2, -attacker.registers[2] + atkY2, atkW2, atkH2, defender.registers[1] - defX - defW, -defender.registers[2] + defY, defW, defH)) {
                return true;
            }
            if (defW2 != 0) {
                if (boxesOverlap(attacker.registers[1] + atkX, -attacker.registers[2] + atkY, attackRange, atkH, defender.registers[1] - defX2 - defW2, -defender.registers[2] + defY2, defW2, defH2)) {
                    return true;
                }
                if (atkW2 != 0 && boxesOverlap(attacker.registers[1] + atkX2, -attacker.registers[2] + atkY2, atkW2, atkH2, defender.registers[1] - defX2 - defW2, -defender.registers[2] + defY2, defW2, defH2)) {
                    return true;
                }
            }
        } else {
            // 当前是向左攻击,框体按镜像计算
            if (boxesOverlap(attacker.registers[1] - atkX - attackRange, -attacker.registers[2] + atkY, attackRange, atkH, defender.registers[1] + defX, -defender.registers[2] + defY, defW, defH)) {
                // The first overlapping pair wins, and its centre stays in hitCenterX/Y.
                return true;
            }
            if (atkW2 != 0 && boxesOverlap(attacker.registers[1] - atkX2 - atkW2, -attacker.registers[2] + atkY2, atkW2, atkH2, defender.registers[1] + defX, -defender.registers[2] + defY, defW, defH)) {
                return true;
            }
            if (defW2 != 0) {
                if (boxesOverlap(attacker.registers[1] - atkX - attackRange, -attacker.registers[2] + atkY, attackRange, atkH, defender.registers[1] + defX2, -defender.registers[2] + defY2, defW2, defH2)) {
                    return true;
                }
                if (atkW2 != 0 && boxesOverlap(attacker.registers[1] - atkX2 - atkW2, -attacker.registers[2] + atkY2, atkW2, atkH2, defender.registers[1] + defX2, -defender.registers[2] + defY2, defW2, defH2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Point test for projectiles: height y becomes 100 - y to match the +100 box offset, against
     * the mirrored hurt box layout.
     */
    private static boolean isInReach(int x, int y, ScriptRunner target) {
        int base = target.registers[5] * 17;

        byte defX = target.dataBlock[base + 9];      // 受击框体左上角x坐标
        int defY = target.dataBlock[base + 10] + 100; // 受击框体左上角y坐标
        byte defW = target.dataBlock[base + 11];     // 受击框体的宽度
        byte defH = target.dataBlock[base + 12];     // 受击框体的高度
        byte defX2 = target.dataBlock[base + 13]; // 受击框体左上角x坐标
        int defY2 = target.dataBlock[base + 14] + 100; // 受击框体左上角y坐标
        byte defW2 = target.dataBlock[base + 15]; // 受击框体的宽度
        byte defH2 = target.dataBlock[base + 16]; // 受击框体的高度

        if (rangesOverlap(x, 100 - y, target.registers[1] - defX - defW, -target.registers[2] + defY, defW, defH)) {
            return true;
        }
        if (defW2 != 0 && rangesOverlap(x, 100 - y, target.registers[1] - defX2 - defW2, -target.registers[2] + defY2, defW2, defH2)) {
            return true;
        }
        return false;
    }

    /**
     * True when the point lies inside the closed box, edges included.
     */
    private static boolean rangesOverlap(int ox, int oy, int ax, int ay, int aw, int ah) {
        if (ox < ax) {
            return false;
        }
        if (oy < ay) {
            return false;
        }
        if (ax + aw < ox) {
            return false;
        }
        if (ay + ah < oy) {
            return false;
        }
        return true;
    }

    /**
     * Closed intervals, so boxes that only touch still overlap.
     */
    private static boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 < x2) {
            return false;
        }
        if (y1 + h1 < y2) {
            return false;
        }
        if (x2 + w2 < x1) {
            return false;
        }
        if (y2 + h2 < y1) {
            return false;
        }

        // 修正攻击到的坐标
        hitCenterX = Math.min(x1 + w1, x2 + w2) + Math.max(x1, x2) >> 1;
        hitCenterY = Math.min(y1 + h1, y2 + h2) + Math.max(y1, y2) >> 1;

        return true;
    }

    private static int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        }
        if (val > max) {
            return max;
        }
        return val;
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean inRange(int val, int min, int max) {
        if (val < min) {
            return false;
        }
        if (val > max) {
            return false;
        }
        return true;
    }

}
