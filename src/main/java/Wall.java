/**
 * Segmento de parede da mesa, com a normal em fixo 12bit
 */
public final class Wall {
	/** Início horizontal do segmento */
	public int x1;

	/** Início vertical do segmento */
	public int y1;

	/** Fim horizontal do segmento */
	public int x2;

	/** Fim vertical do segmento */
	public int y2;

	/** Componente horizontal da normal, em fixo 12bit */
	public int normalX;

	/** Componente vertical da normal, em fixo 12bit */
	public int normalY;

	/** Amortecimento do quique, em fixo 12bit; até 0 a bola desliza */
	public int bounce;

	public Wall(int x1, int y1, int x2, int y2, int normalX, int normalY, int bounce) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.normalX = normalX;
		this.normalY = normalY;
		this.bounce = bounce;
	}
}
