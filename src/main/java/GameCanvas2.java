/*
 * Drives a full-screen race game from its own thread. The constructor loads saved options, builds
 * a RaceScreen with the first-load result, sizes it and then starts the loop. Each pass of run
 * updates the screen, renders into the canvas graphics and flushes, padding short frames to about
 * 83 ms. Key events reach the screen along with their game action, and hiding the canvas moves
 * state 2 to 23.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameCanvas2
extends GameCanvas
implements Runnable { 
        
        public TheMain midlet;
        
        public RaceScreen gameScreen = null;      
        
        public SaveManager preferences = new SaveManager();
        
        public int gameWidth;
        public int gameHeight;
        
        public long lastFrameTime = 0;
        public long startTime = 0;
        
        /**
         * Volatile so that clearing it from another thread is seen by the run loop at its next
         * check.
         */
        private volatile Thread thread;
       
        public GameCanvas2(TheMain midlet)
        {
                super(false);
                this.setFullScreenMode(true);
                this.midlet = midlet;
                boolean isFirstLoad = this.preferences.loadOptions();
                this.gameScreen = new RaceScreen(this, isFirstLoad);
                this.setFullScreenMode(true);
                this.gameScreen.setScreenSize(this);
                // Copied once here; sizeChanged later resizes the screen but does not refresh
                // these fields.
                this.gameWidth = gameScreen.screenWidth;
                this.gameHeight = gameScreen.screenHeight;
                
                thread = new Thread(this);
                thread.start();
        }
        
        public void sizeChanged(int w, int h)
        {
                this.gameScreen.setScreenSize(this);
        }
        
        public void stopThread() {
                // Ends the loop after the current frame; the thread is not interrupted, so a
                // pending wait still runs out.
                thread = null;
        }
        
        public void shutdown()
        {
                gameScreen.update();
                midlet.quit();
        }
        
        public void hideNotify( ) 
        {
                // Pause the running game when the canvas is hidden
                if ((gameScreen.nextState == 2)) gameScreen.nextState = 23;
        }

        public void renderFrame(Graphics g)
        {
                // Exceptions from rendering are swallowed so one bad frame does not end the loop.
                try {gameScreen.render(g);}catch(Exception e){}
        }

        public void keyPressed(int keyCode)
        {
                int gameAction = -666;
                
                // If getGameAction rejects the key code, -666 is forwarded instead.
                try {gameAction = getGameAction(keyCode);}catch(Exception e){}
                gameScreen.onKeyPressed(keyCode, gameAction);
        }
        
        public void keyReleased(int keyCode)
        {
                int gameAction = -666;
                
                try {gameAction = getGameAction(keyCode);}catch(Exception e){}
                gameScreen.onKeyReleased(keyCode, gameAction);
        }

        public void run()
        {      
                try {        
                        Graphics g = this.getGraphics();
                        while (thread != null) 
                        {
                                long time = System.currentTimeMillis();
                                update();
                                renderFrame(g);
                                this.flushGraphics();

                                long finaltime = System.currentTimeMillis() - time;
                                // Keep each frame at least 83 ms long
                                if (finaltime < 83) 
                                {
                                        // For example, a 30 ms frame waits 53 ms; wait releases
                                        // this monitor, which update also locks.
                                        synchronized(this) { try {this.wait(83 - finaltime);}catch(Exception e){}}
                                }
                                else Thread.yield();
                        }
                }catch(Exception e){e.printStackTrace();}        
        }
        
        public synchronized void update()
        {
                gameScreen.updateFrame();
        }

}
