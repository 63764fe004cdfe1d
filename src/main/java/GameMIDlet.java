import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet que mostra a tela do jogo e inicia seu laço
 */
public class GameMIDlet extends MIDlet {
	/**
	 * Tela do jogo, mantida ao retomar
	 */
	public Display display;

	protected void startApp() throws MIDletStateChangeException {
		if(display == null) {
			try {
				display = new Display();
			} catch(IOException e) {
				throw new MIDletStateChangeException(e.toString());
			}

			new Thread(display).start();
		}

		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
