import javax.microedition.lcdui.Image;

/**
 * Batedor da mesa, que pontua enquanto o timer for maior que zero
 */
public final class Target {
	/** Tipo do batedor, igual ao seu índice */
	public int type;

	/** Normal própria do chute, em fixo 12bit; zero usa a da parede */
	public int kickX, kickY;

	/** Caixa das paredes do batedor, em fixo 12bit */
	public int minX, minY, maxX, maxY;

	/** Paredes do batedor */
	public Wall[] walls;

	/** Tempo ativo, em milissegundos */
	public int timer;

	/** Imagem do batedor */
	public Image image;

	/** Quadro do batedor: srcX, srcY, largura, altura, transformação, x e y da tela */
	public int[] frame;

	public Target(int index, int kickX, int kickY, int minX, int minY, int maxX, int maxY, Wall[] walls,
			Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
		this.type = index;
		this.kickX = kickX;
		this.kickY = kickY;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.walls = walls;
		this.image = image;
		this.frame = new int[] { srcX, srcY, width, height, transform, x, y };
	}
}
