import javax.microedition.lcdui.Image;

/**
 * Bola da mesa
 */
public final class Ball {
	/** Posição atual, em fixo 12bit */
	public int x, y;

	/** Posição ao final do passo atual, em fixo 12bit */
	public int nextX, nextY;

	/** Velocidade, em unidades por milissegundo */
	public int vx, vy;

	/** Raio da bola */
	public int radius;

	/** Velocidade máxima por eixo */
	public int maxSpeed;

	/** Tempo restante preso no buraco, em milissegundos */
	public int holdTimer;

	/** Gatilho em que a bola está */
	public Trigger trigger;

	/** Buraco que prende a bola */
	public Pocket pocket;

	/** Imagem da bola */
	public Image image;

	/** Quadro da bola na imagem: srcX, srcY, largura e altura */
	public int[] frame;

	/**
	 * @param unused Valor da tabela que a mesa não usa
	 */
	public Ball(int unused, int radius, int maxSpeed, Image image, int srcX, int srcY, int width, int height) {
		this.radius = radius;
		this.maxSpeed = maxSpeed;
		this.image = image;
		this.frame = new int[] { srcX, srcY, width, height };
	}
}
