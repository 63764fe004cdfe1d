import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * All table state is static and filled from /table.dat. Switch, trigger, pocket, target and zone
 * timers count as active while above zero: Integer.MAX_VALUE keeps one on until reset, 200 flashes
 * it for 200 ms, and 0 turns it off.
 */
public final class GameLevel {
	/**
	 * Duração em milissegundos de cada uma das fases do jogo
	 */
	public final static int[] phaseDurations = { 0, 99999999, 1000, 1000, 5512, 5000, 2500, 5512, 4000, 2500, 1900, 2500, 5000, 3000 };
	
	/**
	 * Multiplicadores de pontuação por estágio, em fixo 12bit
	 */
	public final static int[] stageMultipliers = { 4096, 4915, 5735, 6555, 7375, 8192 };
	
	/**
	 * Pontuação atribuída por combo ao acertar um alvo, em pontos
	 */
	public final static int[] scoreBonuses = { 100, 200, 500 };
	
	/**
	 * Número de acertos no bonus necessários em cada nível
	 */
	public final static int[] levelHits = { 1, 2, 3, 4, 5 };
	
	/**
	 * Pontos de bonus concedidos ao completar cada nível
	 */
	public final static int[] levelBonuses = { 50000, 100000, 150000, 250000, 300000 };
	
	/**
	 * Pontuações que acendem os interruptores de marca ao serem atingidas
	 */
	public final static int[] scoreLevels = { 0, 500000, 1200000, 3500000, 8000000 };
	
	/**
	 * Gerador de números aleatórios da mesa
	 */
	public final static Random random = new Random();
	
	/**
	 * Fase de status do jogo
	 */
	public static int phase;
	
	/**
	 * Tempo decorrido na fase atual, em milissegundos
	 */
	public static int phaseTimer;
	
	/**
	 * Parâmetro da fase
	 */
	public static int phaseParam;
	
	/**
	 * Índice do nível de bonus
	 */
	public static int multiplierIndex;
	
	/**
	 * Número de acertos no bonus
	 */
	public static int hitCount;
	
	/**
	 * Número de falhas no bonus
	 */
	public static int missCount;
	
	/**
	 * Placar do jogador
	 */
	public static int score;
	
	/**
	 * Estágio atual, usado como índice do multiplicador de pontuação
	 */
	public static int stage;
	
	/**
	 * Primeiro conjunto de gráficos da mesa
	 */
	public static Image tilesetA;

	/**
	 * Segundo conjunto de gráficos da mesa
	 */
	public static Image tilesetB;

	/**
	 * Número de colunas da matriz da mesa
	 */
	public static int cols;

	/**
	 * Número de linhas da matriz da mesa
	 */
	public static int rows;

	/**
	 * Shift horizontal para células da matriz da mesa, em bits
	 */
	public static int cellShiftX;

	/**
	 * Shift vertical para células da matriz da mesa, em bits
	 */
	public static int cellShiftY;

	/**
	 * Gravidade atual
	 */
	public static int gravity;

	/**
	 * Indica se o limite de impulsos foi excedido
	 */
	public static boolean finished;

	/**
	 * Duração de um impulso
	 */
	public static int pushDuration;

	/**
	 * Tempo até o contador de impulsos ser zerado
	 */
	public static int pushResetDelay;

	/**
	 * Limite de impulsos
	 */
	public static int pushLimit;

	/**
	 * Aceleração de impulsos
	 */
	public static int pushForce;

	/**
	 * Parâmetro lido da tabela
	 */
	public static int flag;

	public static int pushDirection, pushTimer, pushResetTimer, pushCount, startX, startY,
	launchMinX, launchMaxX, launchMinPower, launchMaxPower;
	public static Ball ball;
	public static Zone[] zones;
	public static Switch[] switches;
	public static Trigger[] triggers;
	public static Pocket[] pockets;
	public static Target[] targets;

	/**
	 * Grade da mesa
	 */
	public static Wall[][][] wallGrid;

	/**
	 * Dados das partículas do efeito da fase 12, com um vetor para cada partícula, sendo que:<br/><br/>
	 * 0: posição horizontal da partícula, em fixo 12bit<br/>
	 * 1: posição vertical da partícula, em fixo 12bit<br/>
	 * 2: velocidade horizontal da partícula, em fixo 12bit<br/>
	 * 3: velocidade vertical da partícula, em fixo 12bit<br/>
	 * 4: cor RGB888 da partícula
	 */
	public static int[][] particles;

	/**
	 * Cores possíveis das partículas
	 */
	public static int[] colors = { 0xFFB510, 0xFF7B10 };

	/**
	 * Pontos adicionados a pontuação do jogador ao final do update()
	 */
	private static int pendingScore;

	/**
	 * Armazenamento para o ponto de intersecção mais próximo
	 */
	private static int[] intersectPoint = new int[2];

	/**
	 * @see onTargetHit()
	 */
	private static int comboCount, comboTimer;

	/**
	 * @see checkWalls()
	 * @see checkZones()
	 * @see checkTargets()
	 * @see collideWithSegment()
	 */
	private static Wall hitSegment;

	/**
	 * @see checkWalls()
	 * @see checkZones()
	 * @see checkTargets()
	 * @see collideWithSegment()
	 */
	private static long hitX, hitY, bestDistSq;

	private static int pendingFlags;

	public GameLevel() throws IOException {
		/*
		 * Carrega imagens
		 */
		Image[] images = new Image[4];
		// Slot 0 stays null and file indices are stored one lower, so -1 in the file means no
		// image.
		for(int i=1; i<images.length; i++) {
			images[i] = Image.createImage("/table" + (i-1) + ".png");
		}

		/*
		 * Carrega dados do nível
		 */
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/table.dat"));

		// Reads must follow the exact field order of /table.dat, since each read consumes the next
		// bytes.
		tilesetA = images[dis.readShort()+1];
		tilesetB = images[dis.readShort()+1];

		cols = dis.readUnsignedByte();
		rows = dis.readUnsignedByte();

		dis.readUnsignedByte();
		dis.readUnsignedByte();

		cellShiftX = dis.readUnsignedByte();
		cellShiftY = dis.readUnsignedByte();

		gravity = dis.readInt();

		pushDuration = dis.readUnsignedShort();
		pushResetDelay = dis.readUnsignedShort();

		pushLimit = dis.readUnsignedByte();
		pushForce = dis.readInt();

		flag = dis.readUnsignedByte();

		ball = new Ball(dis.readInt(), dis.readInt(), dis.readInt(), images[dis.readShort()+1], dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());

		startX = dis.readInt();
		startY = dis.readInt();

		launchMinX = dis.readInt();
		launchMaxX = dis.readInt();

		launchMinPower = dis.readInt();
		launchMaxPower = dis.readInt();

		zones = new Zone[dis.readUnsignedByte()];
		for(int i=0; i<zones.length; i++) {
			int side = dis.readUnsignedByte();

			int minX = dis.readInt();
			int minY = dis.readInt();
			int maxX = dis.readInt();
			int maxY = dis.readInt();

			int[] upperEdge = new int[10];
			for(int j=0; j<upperEdge.length; j++) {
				upperEdge[j] = dis.readInt();
			}

			int[] lowerEdge = new int[10];
			for(int j=0; j<lowerEdge.length; j++) {
				lowerEdge[j] = dis.readInt();
			}

			int[] kickParams = new int[6];
			for(int j=0; j<kickParams.length; j++) {
				kickParams[j] = dis.readInt();
			}

			Wall[] walls0 = new Wall[dis.readUnsignedByte()];
			for(int j=0; j<walls0.length; j++) {
				walls0[j] = new Wall(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
			}

			Wall[] walls1 = new Wall[dis.readUnsignedByte()];
			for(int j=0; j<walls1.length; j++) {
				walls1[j] = new Wall(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
			}

			Image image0 = images[dis.readShort()+1];

			int[] frame0 = new int[7];
			for(int j=0; j<frame0.length; j++) {
				frame0[j] = dis.readShort();
			}

			Image image1 = images[dis.readShort()+1];

			int[] frame1 = new int[7];
			for(int j=0; j<frame1.length; j++) {
				frame1[j] = dis.readShort();
			}

			zones[i] = new Zone(i, side, minX, minY, maxX, maxY, upperEdge, lowerEdge, kickParams, walls0, walls1, image0, frame0, image1, frame1);
		}

		switches = new Switch[dis.readUnsignedByte()];
		for(int i=0; i<switches.length; i++) {
			switches[i] = new Switch(i, images[dis.readShort()+1], dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
		}

		triggers = new Trigger[dis.readUnsignedByte()];
		for(int i=0; i<triggers.length; i++) {
			triggers[i] = new Trigger(i, dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), images[dis.readShort()+1], dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
		}

		pockets = new Pocket[dis.readUnsignedByte()];
		for(int i=0; i<pockets.length; i++) {
			pockets[i] = new Pocket(i, dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), images[dis.readShort()+1], dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
		}

		targets = new Target[dis.readUnsignedByte()];
		for(int i=0; i<targets.length; i++) {
			int kickX = dis.readInt();
			int kickY = dis.readInt();
			int minX = dis.readInt();
			int minY = dis.readInt();
			int maxX = dis.readInt();
			int maxY = dis.readInt();

			Wall[] walls = new Wall[dis.readUnsignedByte()];
			for(int j=0; j<walls.length; j++) {
				walls[j] = new Wall(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
			}

			targets[i] = new Target(i, kickX, kickY, minX, minY, maxX, maxY, walls, images[dis.readShort()+1], dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort());
		}

		/*
		 *  Adiciona tabela de paredes compartilhadas pela grade
		 */
		Wall[] wallTab = new Wall[dis.readUnsignedShort()];
		for(int i=0; i<wallTab.length; i++) {
			wallTab[i] = new Wall(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
		}

		/*
		 * Adiciona referência às paredes por célula da grade
		 */
		wallGrid = new Wall[rows][cols][];
		for(int i=0; i<rows; i++) {
			for(int j=0; j<cols; j++) {
				// Cells hold indices into wallTab, so one wall can sit in several cells. Equal
				// distances keep the first hit, so duplicates do not change the result.
				wallGrid[i][j] = new Wall[dis.readUnsignedByte()];
				for(int k=0; k<wallGrid[i][j].length; k++) {
					wallGrid[i][j][k] = wallTab[dis.readUnsignedShort()];
				}
			}
		}

		dis.close();

		/*
		 * Executa uma vez cada rotina da mesa com a opção 1 desativada, restaurando-a ao final
		 */
		try {
			// These calls change phase, counters, lights and score. An exception is only printed,
			// and option 1 then stays at 0.
			int oldSound = Display.getOption(1);
			Display.setOption(1, 0);

			checkZones(0, 0, 0, 0);
			checkWalls(0, 0, 0, 0);
			checkTargets(0, 0, 0, 0);
			checkTriggers();
			checkPockets();
			computeSway();
			updateParticles(0);
			particles = null;
			rollBonus();
			rollMode();
			relaunch();
			startLaunch();
			resumePlay();
			handleBonusHit();
			resetToStart();
			endRound();
			advanceLevel();
			updateScore();

			Display.setOption(1, oldSound);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public final static void startPhase(int newPhase, boolean resetStage) {
		phase = newPhase;
		phaseTimer = 0;

		if(newPhase == -1) {
			score = 0;
			missCount = 0;
			hitCount = 0;
			multiplierIndex = 0;
		}

		applyPush(-1);
		// Only phase 1 puts the ball at the start point; other phases place it under target 13.
		resetBall(newPhase == 1);

		// -1 clears every switch. 12 keeps 3..12, and keeps the stage lights and 43..45 only when
		// resetStage is false. Other phases also keep 0 and 18..26.
		for(int j=0; j<switches.length; j++) {
			if(newPhase == -1) {
				switches[j].timer = 0;
			} else if(newPhase == 12) {
				if(j >= 3 && j <= 7 || j >= 8 && j <= 12 || j >= 13 && j <= 17 && !resetStage || j >= 43 && j <= 45 && !resetStage || j >= 47 && j <= 57 && !resetStage) {

				} else {
					switches[j].timer = 0;
				}
			} else {
				if(j == 0 || j >= 18 && j <= 20 || j >= 21 && j <= 23 || j >= 24 && j <= 26 || j >= 3 && j <= 7 || j >= 8 && j <= 12 || j >= 13 && j <= 17 && !resetStage || j >= 47 && j <= 57 && !resetStage || j >= 43 && j <= 45 && !resetStage) {

				} else {
					/*
					 * Desliga todos os interruptores para a próxima fase, exceto pelos mantidos acima
					 */
					switches[j].timer = 0;
				}
			}
		}

		if(newPhase == -1) {
			switches[3].timer = Integer.MAX_VALUE;
		}

		if(newPhase == -1 || newPhase == 12) {
			triggers[0].timer = triggers[3].timer = triggers[2].timer = triggers[1].timer = Integer.MAX_VALUE;
			triggers[4].timer = triggers[5].timer = triggers[6].timer = Integer.MAX_VALUE;
			triggers[7].timer = triggers[8].timer = triggers[9].timer = 0;
		}

		triggers[10].timer = triggers[11].timer = 0;

		triggers[12].timer = triggers[13].timer = Integer.MAX_VALUE;
		triggers[15].timer = triggers[16].timer = triggers[17].timer = Integer.MAX_VALUE;
		triggers[18].timer = triggers[19].timer = triggers[20].timer = Integer.MAX_VALUE;

		triggers[14].timer = 0;

		if(newPhase == -1 || newPhase == 12) {
			pockets[0].timer = pockets[2].timer = pockets[1].timer = 0;
		}

		pockets[3].timer = pockets[5].timer = pockets[4].timer = 0;
		pockets[6].timer = Integer.MAX_VALUE;

		for(int j=0; j<targets.length; j++) {
			targets[j].timer = Integer.MAX_VALUE;
		}

		if(resetStage) {
			resetLights();
		}

		particles = null;

		comboTimer = comboCount = 0;
		hitSegment = null;

		pendingFlags = 0;

		if(newPhase == 1) {
			Display.playSound(2);
		} else if(newPhase == 12) {
			Display.playSound(4);
		}
	}

	public final static void resetBall(boolean atStart) {
		ball.trigger = null;
		ball.pocket = null;

		if(atStart) {
			ball.x = ball.nextX = startX;
			ball.y = ball.nextY = startY;
			ball.vy = ball.vx = 0;
		} else {
			// Centered horizontally on target 13 and 4096 below its box.
			ball.x = ball.nextX = targets[13].minX + ((targets[13].maxX - targets[13].minX) >> 1);
			ball.y = ball.nextY = targets[13].maxY + 4096;
			ball.vy = ball.vx = 0;
		}
	}

	public final static void resetLights() {
		stage = 0;

		switches[17].timer = switches[16].timer = switches[15].timer = switches[14].timer = switches[13].timer = 0;
		switches[55].timer = switches[53].timer = switches[51].timer = switches[49].timer = switches[47].timer = 0;
		switches[56].timer = switches[54].timer = switches[52].timer = switches[50].timer = switches[48].timer = 0;
		switches[57].timer = 0;
	}

	public final static void applyPush(int direction) {
		if(direction != -1) {
			pushDirection = direction;
			pushTimer = pushDuration;
			pushResetTimer = pushResetDelay;

			pushCount++;

			/*
			 * Verifica se o limite de impulsos foi excedido
			 */
			if(!finished && pushCount >= pushLimit) {
				finished = true;

				collideZones(0, false);
				collideZones(1, false);

				for(int j=0; j<zones.length; j++) {
					zones[j].timer = 0;
				}

				phase = 3;
				phaseTimer = 0;
				Display.playSound(2);
			}
		} else {
			// -1 clears the push state and re-enables every zone in state 0.
			pushCount = pushResetTimer = pushTimer= 0;
			finished = false;

			for(int j=0; j<zones.length; j++) {
				zones[j].timer = Integer.MAX_VALUE;
				zones[j].setState(0);
			}
		}
	}

	public final static void collideZones(int side, boolean on) {
		boolean rotated = false;

		for(int i=0; i<zones.length; i++) {
			Zone zone;
			if((zone = zones[i]).side == side && zone.timer > 0) {
				if(zone.state == 0 && on) {
					// Side 1 mirrors the x range: its edge runs from larger to smaller x.
					if(side == 0 && ball.x >= zone.upperEdge[0] && ball.x <= zone.upperEdge[2] ||
					   side == 1 && ball.x >= zone.upperEdge[2] && ball.x <= zone.upperEdge[0]) {
						if(ball.y <= zone.upperEdge[3] && ball.y >= zone.lowerEdge[3]) {
							int upperY = zone.upperEdge[1] + (((ball.x - zone.upperEdge[0]) * zone.upperEdge[4]) >> 12);
							int lowerY = zone.lowerEdge[1] + (((ball.x - zone.lowerEdge[0]) * zone.lowerEdge[4]) >> 12);

							if(ball.y <= upperY && ball.y >= lowerY) {
								int dist = upperY - ball.y;
								// ratio is the ball's position along the lower edge, from 0 at
								// lowerEdge[0] to 4095 at the far end. It blends the kick between
								// kickParams 0..2 and 3..5.
								int ratio = Math.min(Math.max(0, ((ball.x - zone.lowerEdge[0])<<12) / (zone.lowerEdge[2] - zone.lowerEdge[0])), 4095);

								ball.nextY = ball.y = lowerY - 256;

								int kickX = zone.kickParams[0] + (((zone.kickParams[3] - zone.kickParams[0]) * ratio) >> 12);
								int kickY = zone.kickParams[1] + (((zone.kickParams[4] - zone.kickParams[1]) * ratio) >> 12);
								int power = zone.kickParams[2] + (((zone.kickParams[5] - zone.kickParams[2]) * ratio) >> 12);

								ball.vx = (kickX * power) >> 12;
								ball.vy = (kickY * power) >> 12;

								// dist is how far the ball sat from the upper edge line when
								// caught. Beyond 13000 the kick is boosted and turned.
								if(dist > 13000) {
									int direction = side == 0 ? -1 : 1;
									int boostX = ball.vx * 150/100;
									int boostY = ball.vy * 150/100;

									// 2896/4096 is about cos 45°, so this turns the 1.5x boosted
									// kick by 45 degrees, with the direction set by side. Example:
									// boosted (0,-6000) on side 0 becomes about (-4243,-4243).
									ball.vx = (((boostX * 2896) - ((boostY * 2896) * direction)) >> 12);
									ball.vy = (((boostY * 2896) + ((boostX * 2896) * direction)) >> 12);
								}

								Display.playEffect(1, 1, false);
							}
						}
					}

					// On the first zone of this side that activates in a call, the three lights
					// 43..45 rotate once. Side 0 shifts them toward 43, side 1 toward 45.
					if(!rotated) {
						rotated = true;

						if(side == 0) {
							int saved = switches[43].timer;
							switches[43].timer = switches[44].timer;
							switches[44].timer = switches[45].timer;
							switches[45].timer = saved;
						} else {
							int saved = switches[45].timer;
							switches[45].timer = switches[44].timer;
							switches[44].timer = switches[43].timer;
							switches[43].timer = saved;
						}
					}
				} else if(zone.state == 1 && !on) {
					if(side == 0 && ball.x >= zone.lowerEdge[5] && ball.x <= zone.lowerEdge[7] ||
					   side == 1 && ball.x >= zone.lowerEdge[7] && ball.x <= zone.lowerEdge[5]) {
						if(ball.y >= zone.lowerEdge[8] && ball.y <= zone.upperEdge[8]) {
							int lowerY = zone.lowerEdge[6] + (((ball.x - zone.lowerEdge[5]) * zone.lowerEdge[9]) >> 12);
							int upperY = zone.upperEdge[6] + (((ball.x - zone.upperEdge[5]) * zone.upperEdge[9]) >> 12);

							if(ball.y >= lowerY && ball.y <= upperY) {
								ball.nextY = ball.y = upperY + 256;

								if(ball.vy < 0) {
									ball.vy = -ball.vy;
								}
							}
						}
					}
				}

				// Every enabled zone on this side takes the new state, even when the ball was not
				// on it.
				zone.setState(on ? 1 : 0);
			}
		}
	}

	public final static void tick(int elapsed) {
		// Points gathered in this call are cleared here, so any earned while finished are dropped.
		pendingScore = 0;

		/*
		 * Fase normal de jogo
		 */
		if(phase == 0) {
			/*
			 * Decrementa o tempo até o contador de impulsos ser zerado, a menos que o limite já tenha sido excedido
			 */
			if(!finished && pushResetTimer > 0) {
				// When this runs out the push count returns to zero, so pushLimit only counts
				// pushes made before the countdown ends. Each push restarts it.
				pushResetTimer -= elapsed;

				if(pushResetTimer <= 0) {
					pushCount = pushResetTimer = 0;
				}
			}

			/*
			 * Considera impulsos sempre que aplicados
			 */
			if(pushTimer > 0) {
				pushTimer -= elapsed;

				if(pushTimer <= 0) {
					pushTimer = 0;
				}

				// Push force scales with elapsed ms: pushForce * elapsed / 16 per call.
				int force = (pushForce * elapsed) >> 4;

				if(pushDirection == 0) {
					ball.vx -= force;
				} else if(pushDirection == 1) {
					ball.vx += force;
				} else if(pushDirection == 2) {
					// Direction 2 nudges sideways at random (51 of 101 rolls pick one way) and
					// upward unless finished.
					ball.vx -= force * (randomRange(0, 100) >= 50 ? -1 : 1);

					if(!finished) {
						ball.vy -= force;
					}
				}
			}

			/*
			 * Atualiza timers dos botões e gatilhos
			 */
			for(int j = 0; j < switches.length; j++) {
				// Timers keep decreasing past zero when already off; only the sign is ever
				// checked.
				switches[j].timer -= elapsed;
			}

			for(int j = 0; j<triggers.length; j++) {
				triggers[j].timer -= elapsed;
			}

			for(int j=0; j<pockets.length; j++) {
				pockets[j].timer -= elapsed;
			}

			for(int j=0; j<targets.length; j++) {
				targets[j].timer -= elapsed;
			}

			comboTimer -= elapsed;

			/*
			 * Calcula movimento da bola
			 */
			if(ball.pocket == null) {
				// Velocity is in position units per ms. Gravity is scaled by elapsed/16, like
				// pushes.
				ball.vy += (gravity * elapsed) >> 4;

				ball.nextX = ball.x + (ball.vx * elapsed);
				ball.nextY = ball.y + (ball.vy * elapsed);
			} else {
				updateHoles(elapsed);
			}

			if(ball.pocket == null) {
				/*
				 * Limita a velocidade da bola
				 */
				if(ball.vx < -ball.maxSpeed) {
					ball.vx = -ball.maxSpeed;
				} else if(ball.vx > ball.maxSpeed) {
					ball.vx = ball.maxSpeed;
				}

				if(ball.vy < -ball.maxSpeed) {
					ball.vy = -ball.maxSpeed;
				} else if(ball.vy > ball.maxSpeed) {
					ball.vy = ball.maxSpeed;
				}

				/*
				 * Calcula a caixa envolvente do movimento da bola
				 */
				hitSegment = null;

				// All three are reset together so any real intersection is nearer. hitX and hitY
				// are read only after hitSegment is set.
				bestDistSq = hitX = hitY = Long.MAX_VALUE;

				int minX = ball.x;
				int minY = ball.y;
				int maxX = ball.nextX;
				int maxY = ball.nextY;

				if(ball.vx < 0) {
					minX = ball.nextX;
					maxX = ball.x;
				}

				if(ball.vy < 0) {
					minY = ball.nextY;
					maxY = ball.y;
				}

				/*
				 * Verifica colisões com paredes das zonas
				 */
				checkZones(minX, minY, maxX, maxY);

				/*
				 * Verifica colisões com paredes da grade
				 */
				checkWalls(minX, minY, maxX, maxY);

				/*
				 * Verifica colisões com paredes dos batedores
				 */
				Target target = checkTargets(minX, minY, maxX, maxY);

				/*
				 * Se houver colisão registrada, move a bola
				 */
				if(hitSegment != null) {
					ball.nextX = (int) hitX;
					ball.nextY = (int) hitY;

					/*
					 * Para batedores, efetua a pontuação vinculada à colisão
					 */
					if(target != null && target.timer > 0) {
						onTargetHit(target);
					} else {
						// A sliding ball gets this tick's gravity taken back, so resting on a
						// slope does not pile up downward speed.
						if(moveBall(ball, hitSegment.normalX, hitSegment.normalY, hitSegment.bounce, false)) {
							ball.vy -= (gravity * elapsed) >> 4;
						}
					}
				}

				/*
				 * Verifica se houve interação com algum dos gatilhos
				 */
				checkTriggers();

				/*
				 * Verifica se houve interação com algum dos buracos
				 */
				checkPockets();

				/*
				 * Completa valores atualizados da bola
				 */
				ball.x = ball.nextX;
				ball.y = ball.nextY;
			}
		} else {
			phaseTimer += elapsed;

			// Sway runs during phase 1 until 256 ms before its 99999999 ms length.
			if(phase == 1 && phaseTimer < (phaseDurations[phase] - 256)) {
				computeSway();
			} else if(phase == 12 && phaseTimer > 500) {
				updateParticles(elapsed);
			} else {
				/*
				 * Reproduz um som em momentos fixos de algumas fases
				 */
				if(phase == 5 && phaseTimer-elapsed < 2000 && phaseTimer >= 2000) {
					Display.playSound(4);
				} else if(phase == 6 && phaseTimer-elapsed < 1200 && phaseTimer >= 1200) {
					Display.playSound(5);
				} else if(phase == 8 && phaseTimer-elapsed < 1450 && phaseTimer >= 1450) {
					Display.playSound(5);
				} else if(phase == 9 && phaseTimer-elapsed < 1200 && phaseTimer >= 1200) {
					Display.playSound(4);
				}
			}

			/*
			 * Próximo ao fim da fase, sorteia o resultado das fases de bonus
			 */
			if(phaseTimer >= (phaseDurations[phase] - 256)) {
				if(phase == 4) {
					rollBonus();
				} else if(phase == 7) {
					rollMode();
				} else if(phase == 9) {
					relaunch();
				}

				/*
				 * Ao final do timer de cada fase, executa ações necessárias para retornar ao jogo
				 */
				if(phaseTimer >= phaseDurations[phase]) {
					/*
					 * Reinicia o estado das zonas, exceto na fase 10
					 */
					if(phase != 10) {
						for(int j = 0; j < zones.length; j++) {
							zones[j].setState(0);
						}
					}

					if(phase == 1) {
						startLaunch();
					} else if(phase == 2 || phase == 3 || phase == 10 || phase == 11) {
						resumePlay();
					} else if(phase == 5) {
						handleBonusHit();
					} else if(phase == 6) {
						resetToStart();
					} else if(phase == 8) {
						endRound();
					} else if(phase == 12) {
						advanceLevel();
					}
				}
			}
		}

		if(!finished) {
			updateScore();
		}
	}

	private final static void checkZones(int x1, int y1, int x2, int y2) {

		for(int i=0; i<zones.length; i++) {
			Zone zone = zones[i];

			if(x1 > zone.maxX || x2 < zone.minX || y1 > zone.maxY || y2 < zone.minY) {

			} else {

				/*
				 * Para cada parede da zona, verifica se uma colisão ocorrerá
				 */
				for(int j=0; j<zone.walls.length; j++) {
					collideWithSegment(ball, zone.walls[j]);
				}
			}
		}
	}

	private final static void checkWalls(int x1, int y1, int x2, int y2) {

		/*
		 * Isola apenas as células atravessadas pelo movimento da bola
		 */
		int minCol = Math.max(0, Math.min(cols-1, x1>>cellShiftX));
		int minRow = Math.max(0, Math.min(rows-1, y1>>cellShiftY));
		int maxCol = Math.max(0, Math.min(cols-1, x2>>cellShiftX));
		int maxRow = Math.max(0, Math.min(rows-1, y2>>cellShiftY));

		/*
		 * Para cada parede das células obtidas, verifica se uma colisão ocorrerá
		 */
		for(int row = minRow; row <= maxRow; row++) {
			for(int col=minCol; col<=maxCol; col++) {

				Wall[] wallTab = wallGrid[row][col];

				for(int k=0; k<wallTab.length; k++) {
					collideWithSegment(ball, wallTab[k]);
				}
			}
		}
	}

	private final static Target checkTargets(int x1, int y1, int x2, int y2) {
		/*
		 * Para cada batedor,  verifica se uma colisão ocorrerá
		 */
		Target target = null;

		for(int i=0; i<targets.length; i++) {
			Target t;

			// A target is returned only if one of its walls became the nearest hit. Because this
			// runs after checkZones and checkWalls, the returned target owns the final hitSegment;
			// keep this call last.
			if((t = targets[i]).walls.length == 1 ||
				// Batedores com uma única parede são sempre verificados
				x1 <= t.maxX && x2 >= t.minX &&
				y1 <= t.maxY && y2 >= t.minY) {

				for(int j=0; j<t.walls.length; j++) {
					Wall before = hitSegment;

					collideWithSegment(ball, t.walls[j]);

					// Verifica se a colisão foi atualizada para o batedor
					if(hitSegment != before) {
						target = t;
					}
				}
			}
		}

		return target;
	}

	private final static void onTargetHit(Target target) {
		if(!finished) {
			/*
			 * Verifica se o combo foi interrompido ou não
			 */
			if(comboTimer > 0) {
				// A hit within 2000 ms of the previous one extends the combo. Example: three quick
				// hits give 100, 200 and 500, and further quick hits keep giving 500.
				comboCount = Math.min(comboCount + 1, scoreBonuses.length);
			} else {
				comboCount = 1;
			}

			/*
			 * Reinicializa contador de combo
			 */
			comboTimer = 2000;
			pendingScore += scoreBonuses[comboCount-1];

			/*
			 * Ativa os interruptores correspondentes ao batedor acertado
			 */
			int type = target.type;

			if(type == 0) {
				switches[1].timer = 200;
			} else if(type == 1) {
				switches[2].timer = 200;
			} else if(type == 2) {
				// Types 2 and 3 form a pair. A repeat hit while lit gives 1000 instead of 200, and
				// with both lit every hit opens pockets[3] and adds 7000.
				pendingScore += switches[27].timer > 0 ? 1000 : 200;

				switches[27].timer = Integer.MAX_VALUE;
				switches[29].timer = 200;

				if(switches[28].timer > 0) {
					pockets[3].timer = Integer.MAX_VALUE;
					pendingScore += 7000;
				}
			} else if(type == 3) {
				pendingScore += switches[28].timer > 0 ? 1000 : 200;

				switches[28].timer = Integer.MAX_VALUE;
				switches[30].timer = 200;

				if(switches[27].timer > 0) {
					pockets[3].timer = Integer.MAX_VALUE;
					pendingScore += 7000;
				}
			} else if(type == 4) {
				switches[29].timer = 200;
			} else if(type == 5) {
				switches[30].timer = 200;
			} else if(type == 6) {
				switches[31].timer = 200;
			} else if(type == 7) {
				switches[32].timer = 200;
			} else if(type == 8) {
				switches[37].timer = 200;
			} else if(type == 9) {
				switches[38].timer = 200;
			} else if(type == 10) {
				switches[39].timer = 200;
			} else if(type == 11) {
				switches[40].timer = 200;
			} else if(type == 12) {
				switches[41].timer = 200;
			} else if(type == 13) {
				switches[42].timer = 200;
			}

			/*
			 * Usa a normal própria do batedor, se houver
			 */
			if(target.kickX != 0 && target.kickY != 0) {
				moveBall(ball, target.kickX, target.kickY, hitSegment.bounce, true);
			} else {
				moveBall(ball, hitSegment.normalX, hitSegment.normalY, hitSegment.bounce, true);
			}

			Display.playEffect(1, 1, false);
		} else {
			// While finished, target hits bounce at half speed (2048) and may slide.
			moveBall(ball, hitSegment.normalX, hitSegment.normalY, 2048, false);
		}
	}

	private final static void updateHoles(int elapsed) {
		ball.holdTimer -= elapsed;

		if(ball.holdTimer <= 0) {
			Pocket pkt = ball.pocket;

			// The ball leaves radius+1024 units from the hold point along the exit vector, with
			// exitSpeed scaled by that vector.
			ball.nextX = pkt.holdX + (((ball.radius + 1024) * pkt.exitX) >> 12);
			ball.nextY = pkt.holdY + (((ball.radius + 1024) * pkt.exitY) >> 12);

			ball.vx = (pkt.exitX * pkt.exitSpeed) >> 12;
			ball.vy = (pkt.exitY * pkt.exitSpeed) >> 12;

			/*
			 * Reinicia estado do buraco
			 */
			ball.pocket = null;

			if(pkt.type == 0) {
				pkt.timer = 0;

				switches[26].timer = switches[25].timer = switches[24].timer = 0;
				triggers[9].timer = triggers[8].timer = triggers[7].timer = Integer.MAX_VALUE;

				switches[0].timer = 0;
				triggers[0].timer = Integer.MAX_VALUE;

				Display.playEffect(1, 1, false);
			} else if(pkt.type == 1 || pkt.type == 2) {
				pkt.timer = 0;

				if(pkt.type == 1) {
					switches[20].timer = switches[19].timer = switches[18].timer = 0;
					triggers[3].timer = triggers[2].timer = triggers[1].timer = Integer.MAX_VALUE;
				} else {
					switches[23].timer = switches[22].timer = switches[21].timer = 0;
					triggers[6].timer = triggers[5].timer = triggers[4].timer = Integer.MAX_VALUE;
				}

				switches[26].timer = switches[25].timer = switches[24].timer = 0;
				triggers[9].timer = triggers[8].timer = triggers[7].timer = 0;

				switches[0].timer = 0;
				pockets[0].timer = 0;

				triggers[0].timer = Integer.MAX_VALUE;

				Display.playEffect(1, 1, false);
			} else if(pkt.type == 3) {
				pockets[3].timer = 0;
				switches[28].timer = switches[27].timer = 0;

				if(!(pockets[4].timer > 0 || switches[33].timer > 0)) {
					triggers[10].timer = Integer.MAX_VALUE;
				}

				if(!(pockets[5].timer > 0 || switches[34].timer > 0)) {
					triggers[11].timer = Integer.MAX_VALUE;
				}

				Display.playEffect(1, 1, false);
			} else if(pkt.type == 4 || pkt.type == 5) {
				phase = 4;
				phaseTimer = phaseParam = 0;

				Display.playEffect(1, 1, false);
			}
		}
	}

	private final static void checkTriggers() {
		for(int i=0; i<triggers.length; i++) {
			Trigger trigger;

			if((trigger = triggers[i]).timer > 0 &&
					ball.nextX + ball.radius >= trigger.minX && ball.nextX - ball.radius <= trigger.maxX &&
					ball.nextY + ball.radius >= trigger.minY && ball.nextY - ball.radius <= trigger.maxY) {
				// ball.trigger holds the trigger the ball is inside, so each trigger fires once
				// per entry. It fires again only after the ball leaves.
				if(ball.trigger != trigger) {
					ball.trigger = trigger;

					if(i == 0) {
						phase = 7;
						phaseTimer = phaseParam = 0;
					} else if(i >= 1 && i <= 3) {
						pendingScore += 200;

						trigger.timer = 0;
						switches[18 + (i-1)].timer = Integer.MAX_VALUE;

						// Completing one bank (18..20 or 21..23) opens its pocket. With both banks
						// complete, triggers 7..9 open.
						if(switches[18].timer > 0 && switches[19].timer > 0 && switches[20].timer > 0) {
							pendingScore += 5000;
							pockets[1].timer = Integer.MAX_VALUE;

							if(switches[21].timer > 0 && switches[22].timer > 0 && switches[23].timer > 0) {
								triggers[9].timer = triggers[8].timer = triggers[7].timer = Integer.MAX_VALUE;
							}
						}

						Display.playEffect(1, 1, false);
					} else if(i >= 4 && i <= 6) {
						pendingScore += 200;

						trigger.timer = 0;
						switches[21 + (i-4)].timer = Integer.MAX_VALUE;

						if(switches[21].timer > 0 && switches[22].timer > 0 && switches[23].timer > 0) {
							pendingScore += 5000;
							pockets[2].timer = Integer.MAX_VALUE;

							if(switches[18].timer > 0 && switches[19].timer > 0 && switches[20].timer > 0) {
								triggers[9].timer = triggers[8].timer = triggers[7].timer = Integer.MAX_VALUE;
							}
						}

						Display.playEffect(1, 1, false);
					} else if(i >= 7 && i <= 9) {
						pendingScore += 200;

						trigger.timer = 0;
						switches[24 + (i-7)].timer = Integer.MAX_VALUE;

						if(switches[24].timer > 0 && switches[25].timer > 0 && switches[26].timer > 0) {
							pendingScore += 7000;

							switches[0].timer = Integer.MAX_VALUE;
							pockets[0].timer = Integer.MAX_VALUE;
							triggers[0].timer = 0;
						}

						Display.playEffect(1, 1, false);
					} else if(i == 10) {
						pendingScore += 7000;

						trigger.timer = 0;
						switches[33].timer = Integer.MAX_VALUE;
						switches[35].timer = 200;
						pockets[4].timer = Integer.MAX_VALUE;

						if(switches[34].timer > 0) {
							pendingScore += 7000;
						}

						Display.playEffect(1, 1, false);
					} else if(i == 11) {
						pendingScore += 7000;

						trigger.timer = 0;
						switches[34].timer = Integer.MAX_VALUE;
						switches[36].timer = 200;
						pockets[5].timer = Integer.MAX_VALUE;

						if(switches[33].timer > 0) {
							pendingScore += 7000;
						}

						Display.playEffect(1, 1, false);
					} else if(i == 12) {
						if(!(switches[33].timer > 0)) {
							triggers[10].timer = Integer.MAX_VALUE;
						}

						Display.playEffect(1, 1, false);
					} else if(i == 13) {
						if(!(switches[34].timer > 0)) {
							triggers[11].timer = Integer.MAX_VALUE;
						}

						Display.playEffect(1, 1, false);
					} else if(i == 14) {
						zones[2].timer = zones[3].timer = Integer.MAX_VALUE;

						switches[46].timer = 0;
						triggers[14].timer = 0;
					} else if(i >= 15 && i <= 17) {
						if(!(switches[43 + (i-15)].timer > 0)) {
							pendingScore += 1000;

							switches[43 + (i-15)].timer = Integer.MAX_VALUE;

							// With all of 43..45 lit, they flash, every stage light comes on, and
							// stage jumps to 5.
							if(switches[43].timer > 0 && switches[44].timer > 0 && switches[45].timer > 0) {
								pendingScore += 10000;

								switches[45].timer = switches[44].timer = switches[43].timer = 200;
								switches[17].timer = switches[16].timer = switches[15].timer = switches[14].timer = switches[13].timer = Integer.MAX_VALUE;
								switches[55].timer = switches[53].timer = switches[51].timer = switches[49].timer = switches[47].timer = Integer.MAX_VALUE;
								switches[56].timer = switches[54].timer = switches[52].timer = switches[50].timer = switches[48].timer = Integer.MAX_VALUE;
								switches[57].timer = Integer.MAX_VALUE;

								stage = 5;
								phase = 10;
								phaseTimer = 0;

								Display.playSound(4);
							}
						}
					} else if(i == 18 && pendingFlags == 3 || i == 19 && pendingFlags == 6) {
						pendingScore += 1000;

						// Each stage lights switch 13+stage and the pair 47+2*stage and
						// 48+2*stage. Stage 4 also lights 57, and stage stops at 5.
						if(stage < 5) {
							switches[13 + stage].timer = Integer.MAX_VALUE;

							switches[47 + (stage<<1)].timer = switches[48 + (stage<<1)].timer = Integer.MAX_VALUE;

							if(stage == 4) {
								switches[57].timer = Integer.MAX_VALUE;
							}

							stage++;

							phase = 10;
							phaseTimer = 0;

							Display.playSound(4);
						}

						pendingFlags = 0;
					} else if(i == 18) {
						pendingFlags = 4;
					} else if(i == 19) {
						pendingFlags = 1;
					} else if(i == 20) {
						pendingFlags |= 2;
					}
				}
			} else if(ball.trigger == trigger) {
				ball.trigger = null;
			}
		}
	}

	private final static void checkPockets() {

		for(int i=0; i<pockets.length; i++) {
			Pocket pkt;

			if((pkt = pockets[i]).timer > 0) {
				// Capture parks the ball at the hold point with zero velocity until holdTime runs
				// out in updateHoles.
				if(ball.nextX + ball.radius >= pkt.minX && ball.nextX - ball.radius <= pkt.maxX &&
						ball.nextY + ball.radius >= pkt.minY && ball.nextY - ball.radius <= pkt.maxY) {
					ball.nextX = pkt.holdX;
					ball.nextY = pkt.holdY;

					ball.vy = ball.vx = 0;
					ball.pocket = pkt;
					ball.holdTimer = pkt.holdTime;

					// Pocket 6 also clears the stage lights and the paired lanes, disables zones 2
					// and 3 until trigger 14 is hit, and enters phase 2.
					if(i == 6) {
						switches[46].timer = pkt.holdTime;
						triggers[14].timer = Integer.MAX_VALUE;

						zones[2].timer = zones[3].timer = 0;
						switches[34].timer = switches[33].timer = 0;
						triggers[11].timer = triggers[10].timer = 0;
						pockets[5].timer = pockets[4].timer = 0;

						resetLights();

						phase = 2;
						phaseTimer = 0;

						Display.playSound(2);
					}
				}
			}
		}
	}

	private final static void computeSway() {
		int i;
		// This is a triangle wave with a 1500 ms period: the remainder 0..1500 folds above 750 and
		// is scaled to 0..4096. Example: phaseTimer 2375 gives 375 and phaseParam 2048. Before
		// 2000 ms the remainder is negative, so phaseParam is negative too.
		if((i = (phaseTimer-2000)%1501) > 750) {
			i = 1500-i;
		}

		phaseParam = (i<<12) / 750;
	}

	private final static void updateParticles(int elapsed) {
		// Fresh rows are all zero and so have vy 0, which makes the first call spawn every
		// particle.
		if(particles == null) {
			particles = new int[25][5];
		}

		for(int j=0; j<particles.length; j++) {
			particles[j][0] += (particles[j][2] * elapsed) >> 4;
			particles[j][1] += (particles[j][3] * elapsed) >> 4;

			// A particle passing 4096 on its way down is clamped there and sent up at a speed of
			// 20..30.
			if(particles[j][3] > 0 && particles[j][1] > 4096) {
				particles[j][1] = 4096;
				particles[j][3] = randomRange(-30,-20);
			} else if(particles[j][3] == 0) {
				particles[j][0] = randomRange(0, 4096);
				particles[j][1] = randomRange(-4096, 0);

				particles[j][2] = randomRange(-6, 6);
				particles[j][3] = randomRange(50, 70);

				particles[j][4] = colors[randomRange(0, (colors.length-1))];
			}
		}
	}

	private final static void rollBonus() {
		// Phase 6 follows only when the 0..4 roll equals phaseParam, which is 1 in 5 when
		// phaseParam is in that range.
		if(randomRange(0, 4) != phaseParam) {
			phase = 5;
		} else {
			phase = 6;
		}

		// Starts at 256 ms, the lead at which the roll was made.
		phaseTimer = 256;
	}

	private final static void rollMode() {
		// 40 of the 101 possible values go to phase 8.
		if(randomRange(0, 100) < 40) {
			phase = 8;
		} else {
			phase = 9;
		}

		phaseTimer = 256;
	}

	private final static void relaunch() {
		phase = 1;
		phaseTimer = 2100;

		applyPush(-1);
		resetBall(true);
	}

	private final static void startLaunch() {
		phase = 0;
		phaseTimer = 0;

		// phaseParam interpolates both ranges: the x component between launchMinX and launchMaxX,
		// and the power applied to it and to a fixed -4096 in y between launchMinPower and
		// launchMaxPower. Example: phaseParam 2048 takes the midpoint of each range.
		int power = (launchMinPower + (((launchMaxPower - launchMinPower) * phaseParam)>>12));

		ball.vx = (launchMinX + (((launchMaxX - launchMinX) * phaseParam)>>12));
		ball.vx *= power;
		ball.vx >>= 12;

		ball.vy = -4096;
		ball.vy *= power;
		ball.vy >>= 12;
	}

	private final static void resumePlay() {
		phase = phaseTimer = 0;
	}

	private final static void handleBonusHit() {
		hitCount++;
		pendingScore += 5000;

		// The level completes when hits minus misses reaches levelHits[multiplierIndex].
		// Example: at index 2, three more hits than misses are needed.
		if(hitCount-missCount >= levelHits[multiplierIndex]) {
			startPhase(12, true);

			pendingScore += levelBonuses[multiplierIndex];
			switches[8 + multiplierIndex].timer = Integer.MAX_VALUE;
		} else {
			startPhase(1, false);
		}
	}

	private final static void resetToStart() {
		startPhase(0, true);
	}

	private final static void endRound() {
		missCount++;

		applyPush(-1);
		resetBall(true);

		switches[34].timer = switches[33].timer = 0;
		switches[28].timer = switches[27].timer = 0;
		triggers[11].timer = triggers[10].timer = 0;
		pockets[5].timer = pockets[4].timer = pockets[3].timer = 0;
		switches[45].timer = switches[44].timer = switches[43].timer = 0;

		resetLights();

		// Three more misses than hits ends in phase 13.
		if((missCount-hitCount) < 3) {
			phase = 1;

			Display.playSound(2);
		} else {
			phase = 13;

			Display.playSound(3);
		}

		phaseTimer = 0;
	}

	private final static void advanceLevel() {
		startPhase(1, true);

		missCount = 0;
		hitCount = 0;

		// The next index needs the light of the next score level (switch 4 for index 0, lit at
		// 500000 points). It stops at 4.
		if((multiplierIndex < (levelHits.length-1)) && (switches[3 + (multiplierIndex+1)].timer > 0)) {
			multiplierIndex++;
		}
	}

	private final static void updateScore() {
		int lastScore = score;
		// Points are scaled by stageMultipliers[stage], where 4096 is 1.0 and stage 5 gives 2.0.
		// Example: 7000 points at stage 5 add 14000. stage must stay within 0..5.
		score += (pendingScore * stageMultipliers[stage])>>12;

		if(score > 999999999) {
			score = 999999999;
		}

		for(int i=0; i<scoreLevels.length; i++) {
			// scoreLevels[0] is 0, so switch 3 is lit on every update.
			if(score >= scoreLevels[i]) {
				switches[3 + i].timer = Integer.MAX_VALUE;
			}

			// Phase 11 starts only during play, when a threshold is crossed in this call. If
			// several are crossed at once, phaseParam holds the last one.
			if(phase == 0 && lastScore < scoreLevels[i] && score >= scoreLevels[i]) {
				phase = 11;
				phaseTimer = 0;

				phaseParam = i;
			}
		}
	}

	/*
	 * Métodos auxiliares da mesa
	 */

	/**
	 * Calcula a colisão da bola com os segmentos de linha das paredes
	 */
	private final static void collideWithSegment(Ball ball, Wall wall) {
		if(intersectSegments(ball.x, ball.y, ball.nextX, ball.nextY, wall.x1, wall.y1, wall.x2, wall.y2, intersectPoint)) {
			// Distance is measured from the ball's current position. The shared bestDistSq keeps
			// only the nearest hit across zone, grid and target walls for this tick, and a tie
			// keeps the wall found first.
			long distSq = ((long)(intersectPoint[0]-ball.x) * (intersectPoint[0]-ball.x)) + ((long)(intersectPoint[1]-ball.y) * (intersectPoint[1]-ball.y));

			if(distSq < bestDistSq) {
				hitSegment = wall;

				hitX = intersectPoint[0];

				// The hit point is moved 64 units (1/64 of 4096) toward the side the normal points
				// to, so the next move starts off the wall line rather than on it.
				if(wall.normalX > 0) {
					hitX += 64;
				} else if(wall.normalX < 0) {
					hitX -= 64;
				}

				hitY = intersectPoint[1];

				if(wall.normalY > 0) {
					hitY += 64;
				} else if(wall.normalY < 0) {
					hitY -= 64;
				}

				bestDistSq = distSq;
			}
		}
	}

	/**
	 * Atualiza o movimento da bola em função de uma colisão com uma parede
	 *
	 * @param ball Bola
	 * @param normalX Componente horizontal da normal da parede
	 * @param normalY Componente vertical da normal da parede
	 * @param damp Fator de amortecimento, em fixo 12bit
	 * @param hit Informa se o evento foi disparado por colisão com um batedor
	 *
	 * @return true se a bola deslizou pela parede em vez de ser refletida
	 */
	private static boolean moveBall(Ball ball, int normalX, int normalY, int damp, boolean hit) {
		// Speed is the vector length in the same units as vx and vy, since the root of v²>>12
		// taken with fp 12 returns |v|. Example: vx=4096, vy=0 gives 4096. Zero speed leaves the
		// direction at zero, which counts as sliding.
		int speed = (int) sqrtFixed(((ball.vx * ball.vx) + (ball.vy * ball.vy))>>12, 12);

		// Direção da bola
		int vecx = 0;
		int vecy = 0;

		if(speed > 0) {
			vecx = (ball.vx<<12)/speed;
			vecy = (ball.vy<<12)/speed;
		}

		// d is the cosine between the travel direction and the wall normal, in 12-bit fixed point.
		// Below -2048 (-0.5), the ball meets the wall within 60 degrees of head-on and is
		// reflected; otherwise it slides. Target hits (hit true) always reflect.
		int d = (vecx*normalX + vecy*normalY)>>12;

		/*
		 * Se a bola não bate de frente com a parede, ou a parede não quica,
		 * a bola desliza pela superfície
		 */
		if(!hit && (d >= -2048 || damp <= 0)) {
			int dot = (ball.vx*normalX + ball.vy*normalY)>>12;

			/*
			 * Remove a componente normal da velocidade
			 */
			ball.vx -= (normalX * dot)>>12;
			ball.vy -= (normalY * dot)>>12;

			/*
			 * Em superfícies voltadas para cima e inclinadas, ajusta a velocidade
			 * horizontal conforme o sentido do movimento
			 */
			if(normalY < 0 && normalX != 0) {
				// When the normal's x and vx share a sign (xor non-negative), the ball speeds up
				// by about 1.22 (5000/4096). With opposite signs it slows to about 0.98
				// (4000/4096).
				if((normalX^ball.vx) >= 0) {
					ball.vx = (ball.vx * 5000)>>12;
				} else {
					ball.vx = (ball.vx * 4000)>>12;
				}
			}

			return true;
		}

		/*
		 * Reflete a velocidade da bola em relação à normal
		 */
		int dot = (ball.vx*normalX + ball.vy*normalY)>>11;

		ball.vx -= (normalX * dot)>>12;
		ball.vy -= (normalY * dot)>>12;

		/*
		 * Amortece a velocidade pelo fator da parede
		 */
		ball.vx = (ball.vx * damp)>>12;
		ball.vy = (ball.vy * damp)>>12;

		return false;
	}

	/**
	 * Calcula a intersecção entre dois segmentos
	 *
	 * @param x1 Coordenada horizontal do início do primeiro segmento
	 * @param y1 Coordenada vertical do início do primeiro segmento
	 * @param x2 Coordenada horizontal do fim do primeiro segmento
	 * @param y2 Coordenada vertical do fim do primeiro segmento
	 * @param x3 Coordenada horizontal do início do segundo segmento
	 * @param y3 Coordenada vertical do início do segundo segmento
	 * @param x4 Coordenada horizontal do fim do segundo segmento
	 * @param y4 Coordenada vertical do fim do segundo segmento
	 * @param out Recebe o ponto de intersecção
	 *
	 * @return true caso os segmentos se cruzem
	 */
	public final static boolean intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int[] out) {
		// Differences are kept in long so the cross products of 32-bit coordinates do not
		// overflow. bx and by are start minus end of the second segment.
		long ax = x2-x1;
		long bx = x3-x4;

		int minX = x1;
		int maxX = x2;

		if(ax < 0) {
			minX = x2;
			maxX = x1;
		}

		// Cheap bounding-box rejection before any multiplication.
		if(bx > 0) {
			if(minX > x3 || maxX < x4) return false;
		} else {
			if(minX > x4 || maxX < x3) return false;
		}

		long ay = y2-y1;
		long by = y3-y4;

		int minY = y1;
		int maxY = y2;

		if(ay < 0) {
			minY = y2;
			maxY = y1;
		}

		if(by > 0) {
			if(minY > y3 || maxY < y4) return false;
		} else {
			if(minY > y4 || maxY < y3) return false;
		}

		long den;

		// Parallel or collinear segments give den 0 and count as not crossing.
		if((den = (ay * bx) - (ax * by)) == 0) {
			return false;
		}

		long c = x1-x3;
		long d = y1-y3;

		long t = (by * c) - (bx * d);

		// t and u are checked against the range 0..den without dividing, and the sign of den picks
		// the bound direction. Touching endpoints count as crossing.
		if(den > 0) {
			if(t < 0 || t > den) return false;
		} else {
			if(t > 0 || t < den) return false;
		}

		long u = (ax * d) - (ay * c);

		if(den > 0) {
			if(u < 0 || u > den) return false;
		} else {
			if(u > 0 || u < den) return false;
		}

		// Arredonda o resultado da divisão
		long px = t * ax;
		// Half of den is added with the quotient's sign, so the division rounds half away from
		// zero. Example: den 2 gives 4 for px 7 and -4 for px -7.
		long roundX = (px ^ den) >= 0 ? den : -den;
		out[0] = (int) (x1 + (px + (roundX>>1)) / den);

		long py = t * ay;
		long roundY = (py ^ den) >= 0 ? den : -den;
		out[1] = (int) (y1 + (py + (roundY>>1)) / den);

		return true;
	}

	/**
	 * Calcula a raiz quadrada em ponto fixo pelo método de Newton
	 *
	 * @param a Número para o cálculo
	 * @param fp Fixo utilizado no cálculo
	 *
	 * @return A raiz quadrada de a
	 */
	public final static long sqrtFixed(long a, int fp) {
		// Zero and negative input are returned unchanged.
		if(a <= 0) return a;

		long shifted = a << fp;

		// Runs a fixed ten Newton steps, starting from a itself.
		for(int j = 0; j < 10; j++) {
			a = (a + shifted / a)>>1;
		}

		return a;
	}

	/**
	 * Retorna um número aleatório
	 *
	 * @param min Número mínimo
	 * @param max Número máximo
	 *
	 * @return Um número aleatório dentro do intervalo passado
	 */
	public final static int randomRange(int min, int max){
		// Both bounds are inclusive: randomRange(0, 4) yields 0..4, and randomRange(0, 100) yields
		// 101 values. The remainder's magnitude is below the range size, so negating it cannot
		// overflow.
		int r = random.nextInt()%(max-min+1);

		if(r < 0) {
			r = -r;
		}

		return r + min;
	}

}
