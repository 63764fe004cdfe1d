import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Tela do jogo: carrega a mesa, avança GameLevel, lê as teclas e desenha
 */
public class Display extends Canvas implements Runnable {
	/**
	 * Maior passo de tempo dado à mesa por quadro, em milissegundos
	 */
	public final static int MAX_STEP = 16;

	/**
	 * Opções do jogo; a opção 1 é o som
	 */
	public static int[] options = { 0, 1 };


	public Display() throws IOException {
		setFullScreenMode(true);

		new GameLevel();
		newGame();
	}

	/**
	 * Retorna o valor da opção i
	 */
	public static int getOption(int i) {
		return options[i];
	}

	/**
	 * Muda o valor da opção i
	 */
	public static void setOption(int i, int v) {
		options[i] = v;
	}

	/**
	 * Toca o som da deixa cue
	 */
	public static void playSound(int cue) {
		playTone(60 + (cue << 1), 200);
	}

	/**
	 * Toca o efeito a, com duração proporcional a b; flag não é usado
	 */
	public static void playEffect(int a, int b, boolean flag) {
		playTone(72 + a, 40 * b);
	}

	/**
	 * Toca uma nota MIDI pela duração dada, em milissegundos, se o som estiver ativo
	 */
	private static void playTone(int note, int duration) {
		if(getOption(1) > 0) {
			try {
				Manager.playTone(note, duration, 80);
			} catch(MediaException e) {
				// Sem dispositivo de áudio o jogo segue mudo
			}
		}
	}

	/**
	 * Começa um novo jogo, esperando o lançamento
	 */
	public final static void newGame() {
		GameLevel.startPhase(-1, true);
		GameLevel.startPhase(1, true);
	}

	/**
	 * Laço do jogo: avança a mesa e redesenha
	 */
	public void run() {
		long last = System.currentTimeMillis();

		while(true) {
			long now = System.currentTimeMillis();

			synchronized(this) {
				GameLevel.tick((int) Math.min(now - last, MAX_STEP));
			}

			last = now;
			repaint();

			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Trata a tecla pressionada conforme a fase
	 */
	protected synchronized void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);

		if(GameLevel.phase == 13) {
			newGame();
		} else if(GameLevel.phase == 0) {
			if(keyCode == KEY_NUM1) {
				GameLevel.applyPush(0);
			} else if(keyCode == KEY_NUM3) {
				GameLevel.applyPush(1);
			} else if(action == UP) {
				GameLevel.applyPush(2);
			} else if(action == LEFT) {
				GameLevel.collideZones(0, true);
			} else if(action == RIGHT) {
				GameLevel.collideZones(1, true);
			}
		} else if(GameLevel.phase == 1) {
			if(action == FIRE) {
				GameLevel.phaseTimer = GameLevel.phaseDurations[1];
			}
		} else if(GameLevel.phase == 4) {
			if(action == LEFT && GameLevel.phaseParam > 0) {
				GameLevel.phaseParam--;
			} else if(action == RIGHT && GameLevel.phaseParam < 4) {
				GameLevel.phaseParam++;
			}
		}
	}

	/**
	 * Abaixa o batedor do lado solto, em qualquer fase
	 */
	protected synchronized void keyReleased(int keyCode) {
		int action = getGameAction(keyCode);

		if(action == LEFT) {
			GameLevel.collideZones(0, false);
		} else if(action == RIGHT) {
			GameLevel.collideZones(1, false);
		}
	}

	/**
	 * Desenha a mesa, a bola, as partículas, o placar e os medidores
	 */
	protected synchronized void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();

		g.setColor(0);
		g.fillRect(0, 0, width, height);

		if(GameLevel.tilesetA != null) {
			g.drawImage(GameLevel.tilesetA, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		if(GameLevel.tilesetB != null) {
			g.drawImage(GameLevel.tilesetB, 0, GameLevel.tilesetA == null ? 0 : GameLevel.tilesetA.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		for(int i=0; i<GameLevel.switches.length; i++) {
			drawSprite(g, GameLevel.switches[i].timer, GameLevel.switches[i].image, GameLevel.switches[i].frame);
		}

		for(int i=0; i<GameLevel.triggers.length; i++) {
			drawSprite(g, GameLevel.triggers[i].timer, GameLevel.triggers[i].image, GameLevel.triggers[i].frame);
		}

		for(int i=0; i<GameLevel.pockets.length; i++) {
			drawSprite(g, GameLevel.pockets[i].timer, GameLevel.pockets[i].image, GameLevel.pockets[i].frame);
		}

		for(int i=0; i<GameLevel.targets.length; i++) {
			drawSprite(g, GameLevel.targets[i].timer, GameLevel.targets[i].image, GameLevel.targets[i].frame);
		}

		for(int i=0; i<GameLevel.zones.length; i++) {
			drawSprite(g, 1, GameLevel.zones[i].image, GameLevel.zones[i].frame);
		}

		Ball ball = GameLevel.ball;
		if(ball.image != null) {
			int[] f = ball.frame;
			g.drawRegion(ball.image, f[0], f[1], f[2], f[3], 0, (ball.x>>12) - (f[2]>>1), (ball.y>>12) - (f[3]>>1), Graphics.TOP | Graphics.LEFT);
		}

		int[][] particles = GameLevel.particles;
		if(GameLevel.phase == 12 && particles != null) {
			for(int i=0; i<particles.length; i++) {
				g.setColor(particles[i][4]);
				g.fillRect((particles[i][0] * width)>>12, (particles[i][1] * height)>>12, 2, 2);
			}
		}

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(Integer.toString(GameLevel.score), 2, height, Graphics.BOTTOM | Graphics.LEFT);

		if(GameLevel.phase == 1) {
			// Medidor do lançamento, de 0 a 4096
			int power = Math.max(0, GameLevel.phaseParam);
			g.drawRect(width - 62, height - 9, 60, 6);
			g.fillRect(width - 62, height - 9, (power * 60)>>12, 6);
		} else if(GameLevel.phase == 4) {
			// Escolha do bonus, de 0 a 4
			for(int i=0; i<5; i++) {
				if(i == GameLevel.phaseParam) {
					g.fillRect(width - 62 + i*12, height - 10, 8, 8);
				} else {
					g.drawRect(width - 62 + i*12, height - 10, 8, 8);
				}
			}
		}
	}

	/**
	 * Desenha o quadro de um elemento ativo, se houver imagem
	 */
	private static void drawSprite(Graphics g, int timer, Image image, int[] f) {
		if(timer > 0 && image != null) {
			g.drawRegion(image, f[0], f[1], f[2], f[3], f[4], f[5], f[6], Graphics.TOP | Graphics.LEFT);
		}
	}
}
