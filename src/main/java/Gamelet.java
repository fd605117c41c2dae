/*
 * MIDlet entry: startApp builds one GameView, shows it and runs its frame thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet{
	public GameView view;
	public static Gamelet instance;
	public final void destroyApp(boolean unconditional) {
		instance = null;
	}

	public final void pauseApp() {
		view.pause();
	}

	public final void startApp() {
		// A resumed startApp keeps the existing view and thread.
		if(view != null)
			return;
		//显示游戏画面
		instance = this;
		view = new GameView();
		Display.getDisplay(this).setCurrent(view);
		new Thread(view).start();
	}

}
