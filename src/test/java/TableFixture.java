import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Carrega a mesa enviada uma vez e começa cada teste de um jogo novo, sem som
 */
public abstract class TableFixture {
	/** Unidades por pixel */
	public final static int PX = 4096;

	@BeforeClass
	public static void loadTable() throws Exception {
		if(GameLevel.ball == null) {
			PrintStream out = System.out;
			org.microemu.app.Headless.main(new String[0]);
			System.setOut(out);
			new GameLevel();
		}
	}

	@Before
	public void newGame() {
		Display.setOption(1, 0);
		GameLevel.startPhase(-1, true);
	}

	/** Põe a bola parada ou em movimento, fora de gatilho e buraco */
	public static void place(int x, int y, int vx, int vy) {
		Ball ball = GameLevel.ball;
		ball.x = ball.nextX = x;
		ball.y = ball.nextY = y;
		ball.vx = vx;
		ball.vy = vy;
		ball.trigger = null;
		ball.pocket = null;
	}

	/** Põe a bola 2 pixels à frente do meio da parede, indo contra ela */
	public static void aim(Wall w, int speed) {
		place(((w.x1 + w.x2) >> 1) + w.normalX * 2, ((w.y1 + w.y2) >> 1) + w.normalY * 2, -(w.normalX * speed) >> 12, -(w.normalY * speed) >> 12);
	}

	/** Põe a bola parada no centro de uma caixa */
	public static void placeIn(int minX, int minY, int maxX, int maxY) {
		place((minX + maxX) >> 1, (minY + maxY) >> 1, 0, 0);
	}

	/** Joga a partida na fase 0 com o passo de 1 ms, para a bola quase não se mover */
	public static void step() {
		GameLevel.phase = 0;
		GameLevel.tick(1);
	}

	/** Avança a mesa em passos de 16 ms até sair da fase atual ou passar ms */
	public static void runPhase(int ms) {
		int phase = GameLevel.phase;
		for(int t=0; t<ms && GameLevel.phase == phase; t+=16) {
			GameLevel.tick(16);
		}
	}

	/** Prepara o gerador para que o próximo randomRange(min, max) dê wanted */
	public static void nextRoll(int min, int max, int wanted) {
		for(long seed=0; ; seed++) {
			GameLevel.random.setSeed(seed);
			if(GameLevel.randomRange(min, max) == wanted) {
				GameLevel.random.setSeed(seed);
				return;
			}
		}
	}
}
