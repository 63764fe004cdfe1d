import javax.microedition.lcdui.Image;

/**
 * Batedor (flipper) da mesa; estado 0 abaixado, 1 levantado
 */
public final class Zone {
	/** Lado que aciona o batedor: 0 esquerdo, 1 direito */
	public int side;

	/** Ativo enquanto maior que zero */
	public int timer;

	/** Estado atual: 0 abaixado, 1 levantado */
	public int state;

	/** Paredes do estado atual */
	public Wall[] walls;

	/** Caixa das paredes, em fixo 12bit */
	public int minX, minY, maxX, maxY;

	/** Linha abaixada: 0..4 para levantar, 5..9 para abaixar (x, y, x final, limite y, inclinação) */
	public int[] upperEdge;

	/** Linha levantada: 0..4 para levantar, 5..9 para abaixar (x, y, x final, limite y, inclinação) */
	public int[] lowerEdge;

	/** Chute na base e na ponta: direção x, direção y e força de cada */
	public int[] kickParams;

	/** Paredes de cada estado */
	public Wall[][] stateWalls;

	/** Imagens de cada estado */
	public Image[] stateImages;

	/** Quadros de cada estado: srcX, srcY, largura, altura, transformação, x e y da tela */
	public int[][] stateFrames;

	/** Imagem do estado atual */
	public Image image;

	/** Quadro do estado atual */
	public int[] frame;

	public Zone(int index, int side, int minX, int minY, int maxX, int maxY, int[] upperEdge, int[] lowerEdge, int[] kickParams,
			Wall[] walls0, Wall[] walls1, Image image0, int[] frame0, Image image1, int[] frame1) {
		this.side = side;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.upperEdge = upperEdge;
		this.lowerEdge = lowerEdge;
		this.kickParams = kickParams;
		this.stateWalls = new Wall[][] { walls0, walls1 };
		this.stateImages = new Image[] { image0, image1 };
		this.stateFrames = new int[][] { frame0, frame1 };
		setState(0);
	}

	/**
	 * Muda o estado, trocando paredes e sprite pelos do estado
	 */
	public void setState(int s) {
		state = s;
		walls = stateWalls[s];
		image = stateImages[s];
		frame = stateFrames[s];
	}
}
