/*
 * Ties the MIDlet lifecycle to the game canvas: the first start creates and shows it, later starts
 * and pauses forward to its notify methods, and destruction ends the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class D3_COMMANDO_FORCEMIDlet extends MIDlet{
     private GameCanvas screen;
 
    public void startApp() { 
        if (screen == null) {
            screen = new TerrorGame(this);
            Display.getDisplay(this).setCurrent(screen);
        } 
        else {
            screen.showNotify();
        }
    }
    public void destroyApp( boolean unconditional ) {
        screen.exitGame(3);
    }
    
    public void pauseApp() {
        screen.hideNotify();
       
    }
}
