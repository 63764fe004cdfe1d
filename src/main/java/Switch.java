import javax.microedition.lcdui.Image;

/**
 * Luz da mesa, acesa enquanto o timer for maior que zero
 */
public final class Switch {
	/** Tempo aceso, em milissegundos */
	public int timer;

	/** Imagem da luz */
	public Image image;

	/** Quadro da luz: srcX, srcY, largura, altura, transformação, x e y da tela */
	public int[] frame;

	public Switch(int index, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
		this.image = image;
		this.frame = new int[] { srcX, srcY, width, height, transform, x, y };
	}
}
