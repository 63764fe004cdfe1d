import javax.microedition.lcdui.Image;

/**
 * Buraco que prende a bola e a solta pelo vetor de saída, aberto enquanto o timer for maior que zero
 */
public final class Pocket {
	/** Tipo do buraco, igual ao seu índice */
	public int type;

	/** Caixa de captura, em fixo 12bit */
	public int minX, minY, maxX, maxY;

	/** Ponto onde a bola fica presa, em fixo 12bit */
	public int holdX, holdY;

	/** Vetor de saída, em fixo 12bit */
	public int exitX, exitY;

	/** Velocidade de saída */
	public int exitSpeed;

	/** Tempo que a bola fica presa, em milissegundos */
	public int holdTime;

	/** Tempo aberto, em milissegundos */
	public int timer;

	/** Imagem do buraco */
	public Image image;

	/** Quadro do buraco: srcX, srcY, largura, altura, transformação, x e y da tela */
	public int[] frame;

	public Pocket(int index, int minX, int minY, int maxX, int maxY, int holdX, int holdY, int exitX, int exitY, int exitSpeed, int holdTime,
			Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
		this.type = index;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.holdX = holdX;
		this.holdY = holdY;
		this.exitX = exitX;
		this.exitY = exitY;
		this.exitSpeed = exitSpeed;
		this.holdTime = holdTime;
		this.image = image;
		this.frame = new int[] { srcX, srcY, width, height, transform, x, y };
	}
}
