/*
 * Runs the game's screen state machine on a fixed 176x220 display: paint dispatches on stateId to
 * one handler per screen, and each handler reads the current keyCode, draws its frame and may set
 * nextState. changeState then applies the pending transition, recording prevState and resetting
 * the per-screen frame and timer counters, so it must run between paints for a handler's request
 * to take effect. Story, combat and survival runs share the score, difficulty and level fields,
 * which flow from level selection through battle (BattleScreen), the end-of-round fade, the
 * results pages and the save, continue and hall-of-fame screens backed by SaveData. A static
 * Random seeded in the constructor supplies opponent and round choices.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Values of mode; paintLevelSelect maps its menu nibbles 0 to 2 directly onto these, and
     * paintFade and checkObjectives branch on them.
     */
    private static final int MODE_STORY = 0;
    private static final int MODE_COMBAT = 1;
    private static final int MODE_SURVIVE = 2;
    private static final int STATE_TITLE = 0;
    private static final int STATE_LEVEL_SELECT = 1;
    private static final int STATE_OPPONENT_SELECT = 2;
    private static final int SAVE_SCORE_FIELD = 52;
    private static final int SAVE_DIFFICULTY_FIELD = 33;
    private static final int SAVE_LEVEL_FIELD = 17;
    private static final int NUM_ENTRIES = 6;
    private static final int NO_RECORD = -1;
    /**
     * Current screen; it starts at -1, so no paint handler runs until a first nextState is applied
     * by changeState.
     */
    public int stateId;
    /**
     * Pending screen, or -1 for none; handlers only set it, and changeState consumes it and puts
     * it back to -1.
     */
    public int nextState = NO_RECORD;
    /**
     * Screen that was active before the last transition; pause and options return to it, and
     * options treats a value of 20 (the in-game menu) as a lock on difficulty changes.
     */
    public int prevState = NO_RECORD;
    /**
     * Per-screen counters, zeroed on every transition; most screens use frame & 7 as an
     * eight-frame blink cycle, while results and story text use frame as a page index.
     */
    public int frame;
    public int timer;
    /**
     * Shared menu selection for whichever screen is active; screens that need a fresh selection
     * reset it in changeState.
     */
    private int cursor;
    public GameView canvas;
    public BattleScreen board;
    /**
     * Static, so randomRange and nextRandom only work after a GameScreen has been constructed.
     */
    private static Random random;
    /**
     * Key for the current frame; 0x0fffffff is treated as no key, and any other value counts as a
     * press on the title and intro screens.
     */
    public int keyCode;
    public SaveData records;
    public Menu music;
    public Menu feedbackSound;
    public SpriteSheet buttonSprites;
    public SpriteSheet numberSprites;
    public SpriteSheet levelSheet;
    private StringTable levelData;
    public Image background;
    public Image overlay;
    public int mode;
    /**
     * Default difficulty from the options screen; it is copied into difficulty when a run starts,
     * while difficulty is the value saved and restored with progress.
     */
    public int optionDifficulty;
    public int levelNo;
    private int opponentSheet;
    /**
     * Packed per-level objective table parsed as hex from level text entry 7; its layout is
     * described at checkObjectives.
     */
    private int objectives;
    /**
     * Line index and character offset of the first line on the current story text page, advanced
     * by paintStoryText as pages are confirmed.
     */
    private int textLine;
    private int textOffset;
    private int bonusSkills;
    /**
     * Running total across levels of a run; it is added to from sessionScore in finishLevel, saved
     * by paintSaveConfirm and ranked by sortRecords.
     */
    private int totalScore;
    private int hpBonus;
    private int mpBonus;
    private int matBonus;
    /**
     * End-of-round outcome kept from the first finishLevel call; 0 leads on to results, any other
     * value ends the run in paintFade.
     */
    private int endChoice;

    /**
     * Rank where sortRecords placed the last score, or -1 when it made no table; game over and
     * mode end blink a new-record message while it is set.
     */
    public int newRecordIndex = NO_RECORD;

    /**
     * The generator is seeded twice with the clock; each new GameScreen replaces the static
     * generator shared by every instance.
     */
    public GameScreen(GameView canvas) {
        this.canvas = canvas;
        stateId = -1;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Maps a non-negative random int onto low..high inclusive by modulo; for example
     * randomRange(0, 2) takes value % 3, giving 0, 1 or 2.
     */
    public static int randomRange(int low, int high) {
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    public static int nextRandom() {
        return Math.abs(random.nextInt());
    }

    /**
     * Reads resource sheet 'r' strictly in sequence: board data, background, four animation
     * frames, header, overlay, footer, then the text table. Because readImage takes no index,
     * swapping any two of these lines changes which image lands in which field.
     */
    public final void loadAssets() {
        records = new SaveData();
        board = new BattleScreen(this);
        SpriteSheet sheet = new SpriteSheet('r', 0, 0);
        board.loadData(sheet.advanceFrame());
        background = sheet.readImage();
        board.animFrames = new Image[4];
        board.animFrames[0] = sheet.readImage();
        board.animFrames[1] = sheet.readImage();
        board.animFrames[2] = sheet.readImage();
        board.animFrames[3] = sheet.readImage();
        board.headerImage = sheet.readImage();
        overlay = sheet.readImage();
        board.footerImage = sheet.readImage();
        canvas.text = new StringTable(sheet.advanceFrame());
        canvas.itemCount = canvas.text.count;
        // Text page count rounds up at ten items per page, e.g. 25 items gives 2 full pages plus 1
        // for the remainder, so 3.
        canvas.scrollMax = canvas.text.count / 10;
        if (canvas.itemCount % 10 != 0) {
            canvas.scrollMax++;
        }
        sheet.close();
    }

    /**
     * Creates the two sound players and the button, number and level sprite sheets; the sheets are
     * closed right after construction and are only accessed later through getImage and seekFrame.
     */
    public final void createSoundsAndSheets() {
        music = new Menu(1);
        feedbackSound = new Menu(0x65);
        buttonSprites = new SpriteSheet('b', 5, 1);
        buttonSprites.close();
        numberSprites = new SpriteSheet('s', 67, 10);
        numberSprites.close();
        levelSheet = new SpriteSheet('m', 0, 0);
        levelSheet.close();
    }

    /**
     * Clips to the destination rectangle and shifts the image so source point (srcX, srcY) lands
     * at (x, y), showing one w-by-h cell of a strip; anchor 20 is TOP|LEFT. The clip is then reset
     * to the full 176x220 screen, so callers never inherit a narrowed clip.
     */
    public static void drawClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Steps value up within 0..limit-1; past the end it wraps to 0 or sticks at limit - 1, e.g.
     * (2, 3, true) gives 0 and (2, 3, false) gives 2.
     */
    public static int wrapIncrement(int value, int limit, boolean wrap) {
        if (++value >= limit) {
            value = wrap ? 0 : limit - 1;
        }
        return value;
    }

    /**
     * Mirror of wrapIncrement: below 0 it wraps to limit - 1 or sticks at 0, e.g. (0, 3, true)
     * gives 2.
     */
    public static int wrapDecrement(int value, int limit, boolean wrap) {
        if (--value < 0) {
            value = wrap ? limit - 1 : 0;
        }
        return value;
    }

    /**
     * Applies a pending transition once: it records the old screen, clears nextState and zeroes
     * frame and timer so the new screen's handler starts from its first phase, and stops all
     * sounds before any per-screen setup.
     */
    public final void changeState() {
        if (nextState < 0) {
            return;
        }
        prevState = stateId;
        stateId = nextState;
        nextState = -1;
        frame = 0;
        timer = 0;
        Menu.stopAll();
        switch (stateId) {
            case STATE_TITLE:
                music.playLoop();
                return;
            // Level select discards both fighters and clears sprite caches, so every run that
            // starts from this menu builds fresh fighters.
            case STATE_LEVEL_SELECT:
                cursor = 0;
                board.player = null;
                board.opponent = null;
                buttonSprites.clearCache();
                numberSprites.clearCache();
                return;
            case STATE_OPPONENT_SELECT:
                cursor = 0;
                return;
            case 4:
                canvas.scrollPos = 0;
                return;
            case 5:
                return;
            case 7:
                cursor = 0;
                return;
            case 16:
                numberSprites.clearCache();
                buttonSprites.clearCache();
                music.playLoop();
                return;
            case 17:
                // The intro slide starts at 60 and paintIntro counts it down by 10 per frame.
                timer = 60;
                return;
            case 18:
                return;
            case 19:
                return;
            // The in-game menu and the states below assume both fighters exist, which holds only
            // after a round has been started.
            case 20:
                cursor = 0;
                board.player.sprites.clearCache();
                board.opponent.sprites.clearCache();
                return;
            case 22:
            case 32:
                board.player.sprites.clearCache();
                board.opponent.sprites.clearCache();
                break;
            case 48:
                return;
            default:
                break;
        }
    }

    public final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * Called once per displayed frame; each handler both consumes keyCode and draws, so a handler
     * runs its input logic only while its state is active.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(GameView.smallFont);
        switch (stateId) {
            case STATE_TITLE:
                // Any key on the title screen requests level select; the background and sprite are
                // still drawn this frame because changeState applies the switch later.
                if (keyCode != 0x0fffffff) {
                    nextState = STATE_LEVEL_SELECT;
                }
                graphics.drawImage(background, 0, 0, 20);
                buttonSprites.getImage(4);
                graphics.drawImage(buttonSprites.currentImage, 0, 0, 20);
                // With frame cycling 0..7, the prompt shows for four frames and hides for four; it
                // is drawn in black at four one-pixel offsets and then in white on top, giving an
                // outline.
                if (frame < 4) {
                    graphics.setColor(0);
                    graphics.drawString("按任意键开始", 87, 120, 17);
                    graphics.drawString("按任意键开始", 89, 120, 17);
                    graphics.drawString("按任意键开始", 88, 121, 17);
                    graphics.drawString("按任意键开始", 88, 119, 17);
                    graphics.setColor(0x00ffffff);
                    graphics.drawString("按任意键开始", 88, 120, 17);
                }
                frame++;
                frame &= 7;
                return;
            case STATE_LEVEL_SELECT:
                paintLevelSelect(graphics);
                return;
            case STATE_OPPONENT_SELECT:
                paintOpponentGrid(graphics);
                return;
            case 4:
                canvas.drawTextPage(graphics);
                return;
            case 5:
                paintResults(graphics);
                return;
            case 6:
                paintPause(graphics);
                return;
            case 7:
                paintOptions(graphics);
                return;
            case 9:
                paintHallOfFame(graphics);
                return;
            // Battle state: attack input comes from the per-frame keyCode, guard from the held
            // key, then the turn is advanced and drawn.
            case 16:
                board.handleAttackKey(keyCode);
                board.handleGuardKey(canvas.heldKey);
                board.updateTurn();
                board.paintBattle(graphics);
                return;
            case 17:
                paintIntro(graphics);
                return;
            case 18:
                paintModeEnd(graphics);
                return;
            case 19:
                paintGameOver(graphics);
                return;
            case 20:
                paintGameMenu(graphics);
                return;
            case 22:
                board.handleChoiceKey(keyCode);
                board.paintKeyInput(graphics);
                return;
            case 23:
                board.handleStrikeKey(keyCode);
                board.handleMoveKey(canvas.heldKey);
                board.update();
                board.paintSlots(graphics);
                return;
            case 32:
                paintFade(graphics);
                return;
            case 35:
                paintFlash(graphics);
                return;

            case 36:
                paintSaveConfirm(graphics);
                return;
            case 37:
                paintContinue(graphics);
                break;
            case 48:
                paintStoryText(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * In-game menu drawn over the paused round; keyCode -7 resumes, while confirm acts on the
     * selected entry. A player sheetId of -1 selects the slot view (state 23) instead of the
     * battle view (16), both for the return target and for the backdrop.
     */
    private void paintGameMenu(Graphics graphics) {
        switch (keyCode) {
            case -7:
                nextState = board.player.sheetId == -1 ? 23 : 16;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // 34612 is 0x8734, one entry per nibble from the low end: cursor 0 gives 4 (text
                // pages), 1 gives 3 (options), 2 gives 7 (level select) and 3 gives 8 (resume).
                // The same constant is passed to drawSlotRow so the entry drawn matches the entry
                // acted on.
                switch (34612 >> cursor * 4 & 0xf) {
                    case 3:
                        nextState = 7;
                        // Options opened from here start from the difficulty in play, and
                        // paintOptions refuses to change it while prevState is 20.
                        optionDifficulty = difficulty;
                        break;
                    case 4:
                        nextState = 4;
                        break;
                    case 7:
                        nextState = STATE_LEVEL_SELECT;
                        break;
                    case 8:
                        nextState = board.player.sheetId == -1 ? 23 : 16;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (board.player.sheetId == -1) {
            board.paintSlots(graphics);
        } else {
            board.paintBattle(graphics);
        }
        drawSlotRow(graphics, 4, 34612, 87);
    }

    /**
     * Main menu of seven entries whose actions come from a nibble table chosen by save byte 1, so
     * story, combat, survival, options, text pages, hall of fame and exit share one cursor.
     */
    private void paintLevelSelect(Graphics graphics) {
        byte saveFlag = records.getByte(1);
        switch (keyCode) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // With byte 1 set the table is 0x7543210, so cursors 0..6 give 0, 1, 2, 3, 4, 5,
                // 7. With byte 1 clear it is 0x7543A90, so cursors 1 and 2 give 9 and 10, which
                // match no case and leave combat and survival unselectable until paintModeEnd sets
                // the byte.
                switch ((saveFlag == 0 ? 122960528 : 122958352) >> cursor * 4 & 0xf) {
                    case MODE_STORY:
                        mode = MODE_STORY;

                        // A saved level of 0 means no stored progress, so story starts fresh at
                        // level 1; any other value goes to the continue prompt (state 37).
                        levelNo = records.readBits(SAVE_LEVEL_FIELD, 0);
                        if (levelNo == 0) {
                            totalScore = 0;
                            difficulty = optionDifficulty;
                            loadLevel(1);
                            break;
                        }
                        nextState = 37;
                        break;
                    case MODE_COMBAT:
                        difficulty = optionDifficulty;
                        mode = MODE_COMBAT;


                        nextState = STATE_OPPONENT_SELECT;
                        break;
                    case MODE_SURVIVE:
                        mode = MODE_SURVIVE;

                        difficulty = optionDifficulty;
                        totalScore = 0;
                        startLevel(1);
                        break;
                    case 3:
                        nextState = 7;
                        break;
                    case 4:
                        nextState = 4;
                        break;
                    case 5:
                        nextState = 9;
                        // The hall of fame opens on the story table; the return skips drawing the
                        // menu for this frame.
                        cursor = 0;
                        return;
                    case 7:
                        canvas.stop();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        buttonSprites.getImage(4);
        graphics.drawImage(buttonSprites.currentImage, 0, 0, 20);
        drawSlotRow(graphics, 7, saveFlag == 0 ? 122960528 : 122958352, 120);
    }

    /**
     * Moves cursor left or right with wrap-around over count entries, plays the feedback sound,
     * then draws the frame image 25 and the entry image 37 plus the selected nibble, so locked
     * nibbles 9 and 10 show images 46 and 47.
     */
    private void drawSlotRow(Graphics graphics, int count, int packed, int y) {
        switch (keyCode) {
            case -4:
            case Canvas.KEY_NUM6:
                cursor = wrapIncrement(cursor, count, true);
                feedbackSound.playOnce();
                break;
            case -3:
            case Canvas.KEY_NUM4:
                cursor = wrapDecrement(cursor, count, true);
                feedbackSound.playOnce();
                break;
            default:
                break;
        }
        numberSprites.getImage(25);
        graphics.drawImage(numberSprites.currentImage, 88, y, 17);
        // Four bits per entry, so cursor 3 reads bits 12..15 of packed.
        int digit = packed >> cursor * 4 & 15;
        numberSprites.getImage(37 + digit);
        graphics.drawImage(numberSprites.currentImage, 88, 1 + y, 17);
    }

    /**
     * Pause overlay: confirm returns to prevState, which changeState recorded on entering pause,
     * while -7 abandons to level select.
     */
    private void paintPause(Graphics graphics) {
        switch (keyCode) {
            case -7:
                nextState = STATE_LEVEL_SELECT;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                nextState = prevState;
                break;
            default:
                break;
        }
        graphics.setColor(56);
        graphics.fillRect(0, 92, 176, 20);
        graphics.fillRect(0, 199, 176, 20);
        graphics.setColor(0x00d8f0f0);
        graphics.drawString("暂        停", 88, 93, 17);
        GameView.drawLeftLabel(graphics, "继续", 0x00d8f0f0);
        GameView.drawRightLabel(graphics, "退出", 0x00d8f0f0);
    }

    /**
     * Opponent choice on a 3x3 grid; cursor 0..8 is read row by row, left and right step by one
     * and up and down step by three, all wrapping within 0..8.
     */
    private void paintOpponentGrid(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 20);
        // 36344709921 is 0x876504321, so slots 0..8 give opponents 1, 2, 3, 4, 0, 5, 6, 7, 8; the
        // centre slot 4 gives 0.
        int opponent = (int) (36344709921L >> cursor * 4 & 15L);
        switch (keyCode) {
            case -7:
                nextState = STATE_LEVEL_SELECT;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (opponent == 0) {
                    // Opponent 0 is the random pick: a random opponent 1..8 is used; every choice
                    // gets a random third argument 0..2 and then goes to the intro slide.
                    board.startRound(0, randomRange(1, 8), randomRange(0, 2));
                    nextState = 17;
                    break;
                }
                board.startRound(0, opponent, randomRange(0, 2));
                nextState = 17;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                cursor = wrapIncrement(cursor, 9, true);
                break;
            case -3:
            case Canvas.KEY_NUM4:
                cursor = wrapDecrement(cursor, 9, true);
                break;
            case -2:
            case Canvas.KEY_NUM8:
                cursor = wrapIncrement(cursor, 9, true);
                cursor = wrapIncrement(cursor, 9, true);
                cursor = wrapIncrement(cursor, 9, true);
                break;
            case -1:
            case Canvas.KEY_NUM2:
                cursor = wrapDecrement(cursor, 9, true);
                cursor = wrapDecrement(cursor, 9, true);
                cursor = wrapDecrement(cursor, 9, true);
                break;
            default:
                break;
        }
        frame++;
        frame &= 7;
        // Each slot is centred at x 44, 88 or 132 and y 100, 144 or 188 (anchor 3 is
        // VCENTER|HCENTER); the selection highlight shows only in frames 4..7 of the blink cycle.
        for (int slot = 0; slot <= 8; slot++) {
            numberSprites.getImage(53 + (int) (36344709921L >> slot * 4 & 15L));
            graphics.drawImage(numberSprites.currentImage, 44 + slot % 3 * 44, 100 + slot / 3 * 44, 3);
            if (slot == cursor && frame > 3) {
                numberSprites.getImage(52);
                graphics.drawImage(numberSprites.currentImage, 44 + slot % 3 * 44, 100 + slot / 3 * 44, 3);
            }
        }
        // The preview in the corner uses image 36 for the random slot and 27 plus the opponent
        // number otherwise; anchor 24 is TOP|RIGHT.
        if (opponent == 0) {
            numberSprites.getImage(36);
        } else {
            numberSprites.getImage(27 + opponent);
        }
        graphics.drawImage(numberSprites.currentImage, 162, 60, 24);
    }

    /**
     * Game over screen: shows the run's total score, and any of the listed keys returns to level
     * select.
     */
    private void paintGameOver(Graphics graphics) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                nextState = STATE_LEVEL_SELECT;
                break;
            default:
                break;
        }
        graphics.drawImage(background, 0, 0, 20);
        graphics.setColor(0x00ffffff);
        graphics.drawString("游戏结束", 88, 55, 17);
        graphics.drawString("总 得 分", 88, 110, 17);
        graphics.drawString(totalScore + "", 88, 128, 17);
        timer++;
        timer &= 7;
        // newRecordIndex was set by sortRecords in paintFade just before this screen, so the
        // message blinks only when the score entered a table.
        if (newRecordIndex >= 0 && timer < 4) {
            graphics.setColor(16742144);
            graphics.drawString("新纪录诞生", 88, 146, 17);
        }
    }

    /**
     * End of a completed story or survival run. saveFlag is read before confirm writes it, so the
     * unlock notice appears only on the run that first sets it.
     */
    private void paintModeEnd(Graphics graphics) {
        byte saveFlag = records.getByte(1);
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Setting save byte 1 switches paintLevelSelect to the table that enables combat
                // and survival; cursor then opens the hall of fame on this mode's table.
                records.setByte((byte) 1, 1);
                records.save();
                nextState = 9;
                cursor = mode == MODE_STORY ? 0 : 1;
                break;
            default:
                break;
        }
        graphics.drawImage(background, 0, 0, 20);
        graphics.setColor(0x00ffffff);
        graphics.drawString(mode == MODE_STORY ? "剧场模式结束" : "生存模式结束", 88, 55, 17);
        graphics.drawString("总 得 分", 88, 110, 17);
        graphics.drawString(totalScore + "", 88, 128, 17);
        timer++;
        timer &= 7;
        // Both messages sit inside the new-record check: the record message shows in frames 0..3,
        // and on the first unlock the notice alternates with it in frames 4..7.
        if (newRecordIndex >= 0) {
            if (timer < 4) {
                graphics.setColor(16742144);
                graphics.drawString("新纪录诞生", 88, 146, 17);
                return;
            }
            if (saveFlag == 0) {
                graphics.setColor(65280);
                graphics.drawString("增加新游戏模式", 88, 146, 17);
            }
        }
    }

    /**
     * Opponent entrance in three phases selected by frame: 0 slides in as timer drops from 60 to
     * 0, 1 waits for a key, and 2 slides back as timer grows past 60, then enters state 23 in
     * story mode or 16 otherwise.
     */
    private void paintIntro(Graphics graphics) {
        if (keyCode != 0x0fffffff && frame == 1) {
            frame++;
            timer = 0;
        }
        graphics.drawImage(background, 0, 0, 20);
        // x is 88 + timer - 20, so the fighter moves from x 128 to 68 while entering.
        board.paintFighter(graphics, board.opponent, 0, 88 + timer - 20, 157, false);
        switch (frame) {
            case 0:
                timer -= 10;
                if (timer <= 0) {
                    frame++;
                    timer = 0;
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                timer += 10;
                if (timer > 60) {
                    if (mode == MODE_STORY) {
                        nextState = 23;
                        return;
                    }
                    nextState = 16;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a story level from levelSheet frame level - 1: entry 0 is the opponent sheet
     * number, entry 7 the hex objective table and entry 6 the bonus skill count. It then opens
     * story text (state 48), where frame, reset by changeState, starts on the title page.
     */
    private void loadLevel(int level) {
        numberSprites.clearCache();
        this.levelNo = level;
        levelSheet.seekFrame(this.levelNo - 1);
        levelData = null;
        levelData = new StringTable(levelSheet.advanceFrame());
        levelSheet.close();
        opponentSheet = Integer.parseInt(levelData.getString(0));
        objectives = Integer.parseInt(levelData.getString(7), 16);
        bonusSkills = Integer.parseInt(levelData.getString(6));
        textLine = 0;
        textOffset = 0;
        // Per-level counters must be cleared here because finishLevel and checkObjectives only
        // accumulate into them.
        levelScore = 0;
        doneMask = 0;
        sessionScore = 0;
        nextState = 48;
    }

    /**
     * Survival level start: per-level counters are cleared, and from level 2 on the player's
     * register 3 is read before startRound and written back after it, so that value carries
     * between levels while register 9 is set to 128 every level.
     */
    private void startLevel(int level) {
        this.levelNo = level;
        levelScore = 0;
        doneMask = 0;
        sessionScore = 0;
        // 256 is the start value on level 1, which also earns the doubled HP bonus in finishLevel.
        int savedPower = 256;
        if (level > 1) {
            savedPower = board.player.registers[3];
        }
        board.startRound(0, this.levelNo, randomRange(0, 2));
        board.player.registers[3] = savedPower;
        board.player.registers[9] = 128;
        nextState = 17;
    }

    /**
     * Two paged screens: frame 0 shows the level title from entry 1 and the story from entry 2,
     * and frame 1 shows the clear-condition heading and entry 3; confirm on frame 1 starts the
     * round.
     */
    private void paintStoryText(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 20);
        graphics.setColor(0x00ffffff);
        int y = 30;
        String story;
        if (frame == 0) {
            String title = levelData.getString(1);
            // Titles wider than the screen scroll in from the right by one pixel per frame; timer
            // resets once it reaches width + 176, when the text has fully left the screen.
            if (GameView.smallFont.stringWidth(title) > 176) {
                timer++;
                graphics.drawString(title, 176 - timer, 10, 20);
                if (GameView.smallFont.stringWidth(title) + 176 <= timer) {
                    timer = 0;
                }
            } else {
                graphics.drawString(title, 10, 10, 20);
            }
            story = levelData.getString(2);
        } else {
            graphics.drawString("基本过关条件", 10, 10, 20);
            y += 36;
            story = levelData.getString(3);
        }
        // breaks[0] is used as the line count and breaks[i + 1] as the character length of line i,
        // so offset walks through the string line by line.
        byte[] breaks = StringTable.computeLineBreaks(story, 156, 8);
        byte lineCount = breaks[0];
        int line = textLine;
        int offset = textOffset;
        // Lines are 18 pixels apart and a page stops once y reaches 172: from y 30 that is eight
        // lines, and from 66 on the conditions page six.
        for (; line < lineCount; line++) {
            graphics.drawSubstring(story, offset, breaks[line + 1], 10, y, 20);
            y += 18;
            offset += breaks[line + 1];
            if (y >= 172) {
                break;
            }
        }
        int advance = 0;
        switch (keyCode) {
            case -7:
                if (frame == 0) {
                    frame = 1;
                    textLine = 0;
                    textOffset = 0;
                    break;
                }
                advance = 1;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (frame == 0) {
                    // line is the last line drawn if the page filled, or lineCount if the text ran
                    // out; in the second case textLine passes the end and the conditions page
                    // follows.
                    textLine = line + 1;
                    textOffset = offset;
                    if (textLine >= lineCount) {
                        frame = 1;
                        textLine = 0;
                        textOffset = 0;
                    }
                    break;
                }
                advance = 1;
                break;
            default:
                break;
        }
        // Story rounds start with -1 as the first argument and the level's opponent sheet.
        if (advance != 0) {
            board.startRound(-1, opponentSheet, randomRange(0, 2));
            nextState = 17;
        }
    }

    // Options screen: on/off toggle row and default difficulty row.
    private void paintOptions(Graphics graphics) {
        // Confirm returns to prevState, or to the title when none was recorded; left and right act
        // on the row under the cursor.
        switch (keyCode) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                nextState = prevState < 0 ? STATE_TITLE : prevState;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (cursor == 0) {
                    Menu.toggle = Menu.toggle == 0 ? 255 : 0;
                    break;
                }
                if (prevState != 20) {
                    optionDifficulty = wrapIncrement(optionDifficulty, 3, true);
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (cursor == 0) {
                    Menu.toggle = Menu.toggle == 0 ? 255 : 0;
                    break;
                }
                if (prevState != 20) {
                    optionDifficulty = wrapDecrement(optionDifficulty, 3, true);
                }
                break;
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8:
                // Up and down both flip cursor between the two rows, since & 1 keeps it at 0 or 1.
                cursor++;
                cursor &= 1;
                break;
            default:
                break;
        }

        graphics.drawImage(background, 0, 0, 20);
        numberSprites.getImage(64);
        drawClipped(graphics, numberSprites.currentImage, 30, 60, 0, 16, 38, 16);
        drawClipped(graphics, numberSprites.currentImage, 101, 60, 0, 16 * (Menu.toggle == 0 ? 3 : 2), 38, 16);
        drawClipped(graphics, numberSprites.currentImage, 30, 92, 0, 0, 38, 16);
        // 1620 is 0x654, so difficulty 0, 1 and 2 select the 16-pixel cells at rows 4, 5 and 6 of
        // the options strip.
        drawClipped(graphics, numberSprites.currentImage, 101, 92, 0, 16 * (1620 >> 4 * optionDifficulty & 15), 38, 16);
        frame++;
        frame &= 7;
        numberSprites.getImage(62 + (frame >> 2));
        // The arrow alternates between images 62 and 63 every four frames and sits at y 68 for row
        // 0 and 100 for row 1.
        graphics.drawImage(numberSprites.currentImage, 120, 60 + 32 * cursor + 8, 3);
        GameView.drawLeftLabel(graphics, "确定", 0x00ffffff);
    }

    /**
     * End-of-round transition: for 99 frames the scene keeps updating on every other frame with
     * the outcome image 17 + endChoice, then the screen fades from red to black and the next state
     * is chosen.
     */
    private void paintFade(Graphics graphics) {
        frame++;
        if (frame < 100) {
            if ((frame & 1) == 0) {
                board.updateBattle();
            }
            board.paintScene(graphics);
            numberSprites.getImage(17 + endChoice);
            graphics.drawImage(numberSprites.currentImage, 88, 110, 33);
            return;
        }
        // 1114112 is 0x110000, so red drops by 0x11 per frame: frame 100 gives 0xff0000 and frame
        // 115 gives 0, which triggers the switch below.
        int color = 0xff0000 - 1114112 * (frame - 100);
        fillScreen(graphics, color);
        if (color <= 0) {
            // A non-zero outcome ends the run: story and survival scores are ranked into their
            // tables before game over, while combat simply returns to the menu.
            if (endChoice != 0) {
                switch (mode) {
                    case MODE_STORY:
                        sortRecords(0, totalScore);
                        nextState = 19;
                        break;
                    case MODE_COMBAT:
                        nextState = STATE_LEVEL_SELECT;
                        break;
                    case MODE_SURVIVE:
                        sortRecords(1, totalScore);
                        nextState = 19;
                        break;
                    default:
                        break;
                }
                return;
            }
            switch (mode) {
                case MODE_STORY:
                    nextState = 5;
                    break;
                case MODE_COMBAT:
                    nextState = STATE_LEVEL_SELECT;
                    return;
                case MODE_SURVIVE:
                    nextState = 5;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Level points read as the MAT bonus and checked by objectives; loadLevel and startLevel reset
     * it.
     */
    public int levelScore;
    public int difficulty;

    /**
     * Ends a round: the first call records the outcome, computes this level's bonuses, folds them
     * into the totals and requests the fade (state 32). Calls made while the fade is already
     * running only replay the outcome's script effects with the stored endChoice.
     */
    public final void finishLevel(ScriptRunner first, ScriptRunner second, int expected, int choice) {
        if (stateId != 32) {
            this.endChoice = choice;

            if (mode == MODE_STORY) {
                // In story mode, when the second fighter's sheetId is positive and expected
                // differs from level entry 5, the round does not end; instead the second fighter's
                // register 3 is set to 1 and nothing else changes.
                boolean loss = second.sheetId > 0;
                if (loss) {
                    int objective = Integer.parseInt(levelData.getString(5));
                    if (expected != objective) {
                        second.registers[3] = 1;
                        return;
                    }
                }
            }
        }
        switch (this.endChoice) {
            case 0:
                second.registers[3] = 0;
                second.startSection(7);
                first.jumpTarget = 29;
                break;
            case 1:
                second.registers[3] = 0;
                second.startSection(7);
                break;
            case 2:
                second.startSection(28);
                break;
            default:
                break;
        }

        // The replay path stops here, so bonuses are never added twice for one round.
        if (stateId == 32) {
            return;
        }
        nextState = 32;
        matBonus = 0;
        mpBonus = 0;
        hpBonus = 0;
        // A positive sheetId on the first fighter leaves all three bonuses at zero and skips
        // objectives and battle score.
        if (first.sheetId > 0) {
            return;
        }

        // A value at its start level scores double: register 3 at 256 gives 512 and at 200 gives
        // 200, and register 9 at 128 gives 256.
        hpBonus = first.registers[3] * (first.registers[3] == 256 ? 2 : 1);
        mpBonus = first.registers[9] * (first.registers[9] == 128 ? 2 : 1);
        matBonus = levelScore;
        sessionScore += hpBonus + mpBonus + matBonus;
        checkObjectives(0, 0);
        sessionScore += board.score;
        totalScore += sessionScore;
    }

    /**
     * Score for the current level (bonuses, objectives and battle score), shown on the results
     * screen; doneMask holds one bit per objective already rewarded.
     */
    public int sessionScore;
    private int doneMask;

    // objectives: the low nibble holds the number of level objectives, each
    // following nibble the trigger category of one objective. Level text
    // entry 8 + i * 2 holds the bonus, entry 8 + i * 2 + 1 its description.
    public final void checkObjectives(int category, int action) {
        if (mode != MODE_STORY) {
            return;
        }
        // Only objectives whose bit is still clear are tested, so each bonus is awarded at most
        // once per level; for example objectives 0x103 holds three objectives with categories 0, 1
        // and 0.
        for (int objective = 0; objective < (objectives & 0xf); objective++) {
            if ((doneMask & 1 << objective) != 0) {
                continue;
            }
            // Extract this objective's trigger category
            if ((objectives >> objective * 4 + 4 & 0xf) != category) {
                continue;
            }

            // The bonus text is parsed for every objective that passes the filters, including ones
            // whose condition then fails.
            int bonus = Integer.parseInt(levelData.getString(8 + objective * 2));

            // Check objective-specific condition
            boolean met = false;
            // Conditions are keyed by level * 256 + objective, e.g. level 2 objective 1 gives 513;
            // keys with no case leave met false.
            switch (levelNo * 256 + objective) {
                case 256:
                    met = action == 26 && board.player.registers[3] >= 128;
                    break;
                case 257:
                    met = levelScore >= 1500;
                    break;
                case 258:
                    met = board.effectCounts[1] > 0 && board.effectCounts[2] > 0 && board.effectCounts[3] > 0;
                    break;
                case 512:
                    met = action == 26;
                    break;
                case 513:
                    met = board.player.registers[3] > 128;
                    break;
                case 514:
                    met = board.dropCount >= 3;
                    break;
                case 768:
                    met = board.player.registers[9] > 32;
                    break;
                case 769:
                    met = board.dropCount >= 5;
                    break;
                case 770:
                    met = action == 22;
                    break;
                case 1024:
                    met = board.player.registers[3] > 128;
                    break;
                case 1025:
                    met = board.dropCount >= 2;
                    break;
                case 1026:
                    met = action == 22;
                    break;
                case 1280:
                    met = levelScore >= 5000;
                    break;
                case 1281:
                    met = board.dropCount >= 4;
                    break;
                case 1282:
                    met = action == 26;
                    break;
                case 1536:
                    met = board.effectCounts[1] + board.effectCounts[2] >= 20;
                    break;
                case 1537:
                    met = board.dropCount <= 0;
                    break;
                case 1538:
                    met = action == 23;
                    break;
                case 1792:
                    met = board.player.registers[3] < 25;
                    break;
                case 1793:
                    met = board.player.registers[9] < 12;
                    break;
                case 1794:
                    met = action == 20;
                    break;
                case 2048:
                    met = board.player.registers[3] >= 128;
                    break;
                case 2049:
                    met = board.dropCount >= 5;
                    break;
                case 2050:
                    met = action == 23;
                    break;
            }

            // Setting the bit before adding the bonus keeps later calls from rewarding the same
            // objective again.
            if (met) {
                doneMask |= 1 << objective;
                sessionScore += bonus;
            }
        }
    }

    /**
     * Results pages: frame 0 shows the bonus breakdown, frames 1..n each show one completed
     * objective (index frame - 1), and -1 shows the totals; each confirm moves to the next page.
     */
    private void paintResults(Graphics graphics) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // From the totals page, story below level 8 goes to the save prompt and survival
                // below level 8 starts the next level directly; level 8 ranks the total and ends
                // the mode.
                switch (frame) {
                    case -1:
                        if (mode == MODE_STORY) {
                            if (levelNo < 8) {
                                nextState = 36;
                                return;
                            }
                            sortRecords(0, totalScore);
                            nextState = 18;
                            return;
                        }
                        if (levelNo < 8) {
                            startLevel(levelNo + 1);
                            return;
                        }
                        sortRecords(1, totalScore);
                        nextState = 18;
                        return;
                    default: {
                        int slot;
                        // Scans from the current page for the next completed objective; since page
                        // p shows objective p - 1, starting at slot = frame skips the one just
                        // shown, and when none remain the totals page follows.
                        for (slot = frame; slot < (objectives & 0xf); slot++) {
                            if ((doneMask & 1 << slot) != 0) {
                                frame = slot + 1;
                                break;
                            }
                        }
                        if (slot >= (objectives & 0xf)) {
                            frame = -1;
                        }
                        break;
                    }
                }
                break;
            default:
                break;
        }

        graphics.drawImage(background, 0, 0, 20);
        graphics.setColor(0x00ffffff);
        graphics.drawString("过关评价", 10, 10, 20);

        if (frame == 0) {
            // HP/MP/MAT score + battle rating
            graphics.setColor(65280);
            graphics.drawString("剩余体力:", 10, 40, 20);
            graphics.drawString("剩余能量:", 10, 58, 20);
            graphics.drawString("剩余MAT点数:", 10, 76, 20);
            graphics.drawString("战斗评价:", 10, 94, 20);
            graphics.setColor(16776960);
            graphics.drawString(hpBonus + "", 166, 40, 24);
            graphics.drawString(mpBonus + "", 166, 58, 24);
            graphics.drawString(matBonus + "", 166, 76, 24);
            graphics.drawString(board.score + "", 166, 94, 24);
        } else if (frame == -1) {
            // Session total + grand total
            graphics.setColor(65280);
            graphics.drawString("任务评价:", 10, 40, 20);
            graphics.drawString("累计评价:", 10, 76, 20);
            graphics.setColor(16776960);
            graphics.drawString(sessionScore + "", 166, 40, 24);
            graphics.drawString(totalScore + "", 166, 76, 24);
            // The new-skill notice blinks only in story levels whose entry 6 count is positive,
            // naming the skill from entry 4.
            if (mode == MODE_STORY && bonusSkills > 0) {
                timer++;
                timer &= 7;
                if (timer < 4) {
                    graphics.setColor(65280);
                    graphics.drawString("习得新技能", 88, 112, 17);
                    graphics.drawString(levelData.getString(4), 88, 130, 17);
                }
            }
        } else {
            // Objective entry: wrapped description, then its bonus
            int index = frame - 1;
            // Objective text is at entry 8 + index * 2 + 1 and its bonus at 8 + index * 2,
            // matching how checkObjectives reads the bonus.
            graphics.setColor(16777215);
            String text = levelData.getString(8 + index * 2 + 1);
            byte[] breaks = StringTable.computeLineBreaks(text, 156, 8);
            byte lineCount = breaks[0];
            int y = 40;
            int offset = 0;
            for (int line = 0; line < lineCount; line++) {
                graphics.drawSubstring(text, offset, breaks[line + 1], 10, y, 20);
                y += 18;
                offset += breaks[line + 1];
            }
            graphics.setColor(16776960);
            graphics.drawString(levelData.getString(8 + index * 2), 166, y, 24);
        }
    }

    /**
     * Alternates black and yellow (frame & 1 picks 0 or 0xffff00) behind a centred image; at frame
     * 17 the player switches to sheet 0 and the battle (state 16) resumes.
     */
    private void paintFlash(Graphics graphics) {
        fillScreen(graphics, (frame & 1) * 0xffff00);
        buttonSprites.getImage(3);
        graphics.drawImage(buttonSprites.currentImage, 88, 110, 3);
        frame++;
        if (frame > 16) {
            board.player.selectSheet(0);
            nextState = 16;
        }
    }

    // Hall of fame: the six best scores of story and survival mode.
    private void paintHallOfFame(Graphics graphics) {
        // Right picks the survival table and left the story table; -7 leaves.
        switch (keyCode) {
            case -7:
                nextState = STATE_LEVEL_SELECT;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                cursor = 1;
                feedbackSound.playOnce();
                break;
            case -3:
            case Canvas.KEY_NUM4:
                cursor = 0;
                feedbackSound.playOnce();
                break;
            default:
                break;
        }

        graphics.drawImage(background, 0, 0, 20);
        graphics.setColor(0x00ffffff);

        int count = 0;
        int recordBase = 0;
        // The table bases 116 and 500 must match the ones sortRecords writes.
        switch (cursor) {
            case 0:
                count = NUM_ENTRIES;
                recordBase = 116;
                break;
            case 1:
                count = NUM_ENTRIES;
                recordBase = 500;
                break;
            default:
                break;
        }

        graphics.setColor(0x00ffffff);
        graphics.drawString("=== 荣  誉  堂 ===", 88, 10, 17);
        graphics.drawString(cursor == 0 ? ">>" : "<<", 88, 28, 17);
        graphics.setColor(cursor == 0 ? 0x00ffffff : 7829367);
        graphics.drawString("剧场模式", 10, 28, 20);
        graphics.setColor(cursor == 0 ? 7829367 : 0x00ffffff);
        graphics.drawString("生存模式", 166, 28, 24);
        graphics.setColor(0x00ffffff);

        for (int rank = 0; rank < count; rank++) {
            int score = records.readBits(recordBase, rank);
            graphics.drawString("第" + (rank + 1) + '名', 30, 56 + rank * 18, 20);
            graphics.drawString(score + "", 146, 56 + rank * 18, 24);
        }
        GameView.drawRightLabel(graphics, "退出", 0x00ffffff);
    }

    // Inserts the score into the descending high-score table of the given
    // mode and saves the records.
    private void sortRecords(int table, int score) {
        // Insertion by carrying: a lower stored value is replaced by score and moves down as the
        // new score, so the last entry drops off. With [900, 500, 300, ...] and 600, slot 1
        // becomes 600, slot 2 becomes 500, and so on; a tie is not placed above an equal score.
        newRecordIndex = NO_RECORD;
        switch (table) {
            case 0:
                for (int slot = 0; slot < NUM_ENTRIES; slot++) {
                    int value = records.readBits(116, slot);
                    if (value < score) {
                        records.writeBits(score, 116, slot);
                        score = value;
                        if (newRecordIndex < 0) {
                            newRecordIndex = slot;
                        }
                    }
                }
                break;
            case 1:
                for (int slot = 0; slot < NUM_ENTRIES; slot++) {
                    int value = records.readBits(500, slot);
                    if (value < score) {
                        records.writeBits(score, 500, slot);
                        score = value;
                        if (newRecordIndex < 0) {
                            newRecordIndex = slot;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The records are saved even when nothing changed.
        records.save();
    }

    /**
     * Two yes/no prompts: frame 0 asks whether to save and frame 1 whether to continue; -7 on the
     * first skips saving, and on the second returns to the menu.
     */
    private void paintSaveConfirm(Graphics graphics) {
        switch (keyCode) {
            case -7:
                if (frame == 0) {
                    frame = 1;
                    break;
                }
                nextState = STATE_LEVEL_SELECT;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (frame == 0) {
                    // levelNo + 1 is stored so a later continue resumes at the next level with the
                    // score and difficulty reached so far.
                    records.writeBits(totalScore, SAVE_SCORE_FIELD, 0);
                    records.writeBits(difficulty, SAVE_DIFFICULTY_FIELD, 0);
                    records.writeBits(levelNo + 1, SAVE_LEVEL_FIELD, 0);
                    records.save();
                    frame = 1;
                    break;
                }
                // Continuing loads the next story level, which resets the per-level counters and
                // opens its story text.
                loadLevel(levelNo + 1);
                break;
            default:
                break;
        }

        graphics.drawImage(background, 0, 0, 20);
        graphics.setColor(0x00ffffff);
        graphics.drawString(frame == 0 ? "要保存进度么？" : "要继续游戏么？", 88, 110, 17);
        GameView.drawLeftLabel(graphics, "是", 0x00ffffff);
        GameView.drawRightLabel(graphics, "否", 0x00ffffff);
    }

    /**
     * Continue prompt; the saved score, difficulty and level are reloaded every frame, so they
     * show even before a key is pressed.
     */
    private void paintContinue(Graphics graphics) {

        totalScore = records.readBits(SAVE_SCORE_FIELD, 0);
        difficulty = records.readBits(SAVE_DIFFICULTY_FIELD, 0);
        levelNo = records.readBits(SAVE_LEVEL_FIELD, 0);

        switch (keyCode) {
            // -7 declines and starts a fresh story run at level 1 with the options difficulty,
            // replacing the values just loaded.
            case -7:
                totalScore = 0;
                difficulty = optionDifficulty;
                loadLevel(1);
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                loadLevel(levelNo);
                break;
            default:
                break;
        }

        graphics.drawImage(background, 0, 0, 20);
        graphics.setColor(0x00ffffff);
        graphics.drawString("要继续从前的进度么", 88, 88, 17);
        graphics.drawString("第" + levelNo + "话", 88, 132, 17);
        // Each difficulty name takes two characters, so difficulty 0, 1 and 2 select the three
        // names in order; only those three values give a valid substring.
        graphics.drawString("难度:    " + "简单困难炼狱".substring(difficulty * 2, difficulty * 2 + 2), 88, 150, 17);
        graphics.drawString("得分:    " + totalScore, 88, 168, 17);
        GameView.drawLeftLabel(graphics, "是", 0x00ffffff);
        GameView.drawRightLabel(graphics, "否", 0x00ffffff);
    }

}
