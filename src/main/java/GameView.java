/*
 * Full-screen canvas that runs the game's frame loop on its own thread. run repaints about every
 * 70 ms and waits for each paint to finish. For its first frames, paint steps through a startup
 * sequence that loads and slides in a splash image. After that, every frame hands the latest key
 * press to GameScreen and lets it draw. The key callbacks only record codes into fields that paint
 * later consumes, and 268435455 marks no key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView
  extends Canvas
  implements Runnable
{
  private boolean stopped;
  private GameScreen screen;
  /**
   * Startup step for paint; any negative value means startup is over and every frame goes to the
   * game screen.
   */
  private int scene = 0;
  private Image screenImage;
  public int heldKey;
  public int releasedKey;
  private int pressedKey;
  /**
   * Frames painted since the last key press; keyPressed resets it to zero.
   */
  public int idleTicks;
  public StringTable text;
  public int scrollPos;
  public int scrollMax;
  public int itemCount;
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  public GameView()
  {
    this.screen = new GameScreen(this);
    this.pressedKey = 268435455;
    this.heldKey = 268435455;
    this.releasedKey = 268435455;
    this.idleTicks = 0;
    this.stopped = false;
    
    setFullScreenMode(true);
  }
  
  public final void stop()
  {
    this.stopped = true;
  }
  
  /**
   * The host paused the MIDlet: a round (16, 22 or 23) shows the pause screen; elsewhere nothing
   * changes.
   */
  public final void pause()
  {
    if ((this.screen.stateId == 16) || (this.screen.stateId == 22) || (this.screen.stateId == 23)) {
      this.screen.nextState = 6;
    }
  }
  
  public final void run()
  {
    try
    {
      while (!this.stopped)
      {
        // The deadline is taken before painting, so paint time counts toward the 70 ms; a paint
        // slower than that starts the next frame at once.
        long nextTick = System.currentTimeMillis() + 70L;
        
        repaint();
        serviceRepaints();
        while (nextTick > System.currentTimeMillis()) {
          Thread.yield();
        }
      }
    }
    catch (Exception localException) {}
    // Reached after stop() or after any exception in the loop; either way the MIDlet exits.
    Gamelet.instance.notifyDestroyed();
  }

  public final void paint(Graphics g) {
    if (this.scene < 0)
    {
      this.screen.changeState();
      
      // Each press reaches the screen for exactly one frame and is then cleared; heldKey stays
      // until any key is released.
      this.screen.keyCode = this.pressedKey;
      this.pressedKey = 268435455;
      this.screen.paint(g);
      this.idleTicks += 1;
      
      // Cleared only after painting, so the screen still sees heldKey during the frame in which
      // the key was released.
      if (this.releasedKey != 268435455)
      {
        this.releasedKey = 268435455;
        this.heldKey = 268435455;
      }
      
      System.gc();
      return;
    }
    // Startup runs scenes 0, 10, 1, 20, 2 in that order, one step per frame, then switches to the
    // game screen at -100.
    switch (this.scene)
    {
    case 0: 
      // No buffered frames and no cache, so readImage reads images one after another: the first is
      // drawn now and the second is kept in screenImage for scenes 1 and 2.
      SpriteSheet spriteSheet = new SpriteSheet('l', 0, 0);
      this.screenImage = spriteSheet.readImage();
      this.screen.fillScreen(g, 16777215);
      
      GameScreen.drawClipped(g, this.screenImage, 30, 26, 0, 0, 116, 77);
      GameScreen.drawClipped(g, this.screenImage, 5, 129, 116, 0, 61, 77);
      
      this.screenImage = null;
      this.screenImage = spriteSheet.readImage();
      
      spriteSheet.close();
      
      this.scene = 10;
      break;
    case 10: 
      this.screen.frame = 5;
      
      this.screen.loadAssets();
      
      this.scene = 1;
      break;
    case 1: 
      g.setColor(16777215);
      g.fillRect(75, 127, 101, 93);
      // screen.frame counts down from 5, so the image slides left 16 px per frame, from x 155 to
      // 75.
      g.drawImage(this.screenImage, 75 + this.screen.frame * 16, 127, 20);
      this.screen.frame -= 1;
      if (this.screen.frame < 0)
      {
        this.scene = 20;
      }
      break;
    case 20: 
      this.screen.createSoundsAndSheets();
      
      this.scene = 2;
      break;
    case 2: 
      g.setColor(16777215);
      g.fillRect(75, 127, 101, 93);
      g.drawImage(this.screenImage, 75, 127, 20);
      this.screen.timer += 1;
      if (this.screen.timer == 10)
      {
        this.screenImage = null;
        System.gc();
        this.screen.nextState = 7;
        
        // Drops any press made during loading so it does not reach the first game frame.
        this.pressedKey = 268435455;
        this.scene = -100;
      }
      break;
    }
  }

  /**
   * Acts on the key that paint handed to screen.keyCode, then draws the current page of up to ten
   * strings, with arrows only where another page exists.
   */
  public final void drawTextPage(Graphics g)
  {
    switch (this.screen.keyCode)
    {
    case -3:
    case KEY_NUM4: 
      this.scrollPos = GameScreen.wrapDecrement(this.scrollPos, this.scrollMax, false);
      break;
    case -4: 
    case KEY_NUM6: 
      this.scrollPos = GameScreen.wrapIncrement(this.scrollPos, this.scrollMax, false);
      break;
    case -7: 
      this.screen.nextState = this.screen.prevState;
      
      break;
    }
    g.setColor(56);
    g.fillRect(0, 0, 176, 220);
    g.setColor(4229336);
    g.drawRect(1, 1, 173, 197);
    
    g.setColor(14217456);
    if (this.scrollPos > 0)
    {
      g.drawLine(6, 110, 6, 104);
      g.drawLine(5, 110, 2, 107);
      g.drawLine(2, 107, 5, 104);
    }
    if (this.scrollPos < this.scrollMax - 1)
    {
      g.drawLine(169, 110, 169, 104);
      g.drawLine(170, 110, 173, 107);
      g.drawLine(173, 107, 170, 104);
    }
    // Example: scrollPos 2 shows indices 20 to 29, or fewer when itemCount is smaller.
    int index = this.scrollPos * 10;
    for (int i = 0; (i < 10) && (index < this.itemCount); i++, index++)
    {
      String str = this.text.getString(index);
      
      g.drawString(str, 10, 7 + i * 18, 20);
    }
    // Anchor 17 is TOP|HCENTER, centring the counter at x 88; scrollPos 2 with scrollMax 5 prints
    // "- 3/5 -".
    g.drawString("- " + (this.scrollPos + 1) + "/" + this.scrollMax + " -", 88, 200, 17);
    drawRightLabel(g, "返回", 14217456);
  }
  
  public static void drawLeftLabel(Graphics g, String str, int color)
  {
    g.setColor(color);
    g.drawString(str, 6, 200, 20);
  }
  
  public static void drawRightLabel(Graphics g, String str, int color)
  {
    g.setColor(color);
    g.drawString(str, 170, 200, 24);
  }
  
  public final void keyPressed(int keyCode)
  {
    // Called on the event thread; the press is only recorded here and reaches the screen on the
    // next paint.
    this.pressedKey = keyCode;
    
    this.heldKey = keyCode;
    
    this.idleTicks = 0;
  }
  
  public final void keyReleased(int keyCode)
  {
    this.releasedKey = keyCode;
  }
}
