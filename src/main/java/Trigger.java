import javax.microedition.lcdui.Image;

/**
 * Gatilho de passagem da mesa, ativo enquanto o timer for maior que zero
 */
public final class Trigger {
	/** Caixa do gatilho, em fixo 12bit */
	public int minX, minY, maxX, maxY;

	/** Tempo ativo, em milissegundos */
	public int timer;

	/** Imagem do gatilho */
	public Image image;

	/** Quadro do gatilho: srcX, srcY, largura, altura, transformação, x e y da tela */
	public int[] frame;

	public Trigger(int index, int minX, int minY, int maxX, int maxY, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.image = image;
		this.frame = new int[] { srcX, srcY, width, height, transform, x, y };
	}
}
