/*
 * Starts the game as a MIDlet: the constructor builds the game canvas and shows it at once,
 * pausing moves the canvas's next state on, and both shutdown paths stop the canvas thread before
 * the MIDlet goes away.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TheMain extends MIDlet implements CommandListener
{
	/* Main variables */
	private GameCanvas2 canvas; //Main screen object

	public TheMain()
	{
		canvas = new GameCanvas2(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
		// Only a next state of 2 is changed; pausing in any other state leaves it as it is.
		if (canvas.gameScreen.nextState == 2)
		{
			canvas.gameScreen.nextState = 23; /* Switch state when paused during play */
		}
	}

	public void destroyApp(boolean unconditional)
	{
		canvas.stopThread();
		Display.getDisplay(this).setCurrent(null);
	}

	public void commandAction(Command c, Displayable d)
	{
	}

	public void quit()
	{
		canvas.stopThread();
		notifyDestroyed();
	}
}
