/*
 * Runs one farm scene whose steps depend on GameView flags: a welcome dialog, a hint dialog, a
 * level-complete celebration, or a plain view of the farm. stage holds the current step, and
 * attach adds the widgets for it. onSelect moves stage 1 to 2 and 2 to 0, or closes the stage 3
 * dialog. update drives fades, sparks, flying sprites and a timer on each call. Completed tiles
 * from rows 0 to 3 are drawn over headerFrame at their own offsets, and the selected tile fades in
 * while the tile before it fades out.
 */
package de.dordalix.en.mylittlefarm;

public final class GameplayScene extends Widget 
{
	/**
	 * 1 is welcome, 2 is hint, 3 is level complete and 0 is the plain view. The constructor sets
	 * it, and after that only onSelect changes it, going from 1 to 2 and from 2 to 0.
	 */
	private byte stage;
	private PagedTextList dialog;
	private MovingSprite panel;
	private ColoredPanel backdrop;
	private ImageSprite headerFrame;
	private ImageSprite footerBar;
	private ImageSprite footer;
	private MovingSprite closeButton;	
	private ImageSprite[] sparks;
	private ImageSprite[] chickens, sparkles;
	private byte slotCount;
	/**
	 * Each row pairs a SpriteDef with the ImageSprite shown for it, so layout can re-place the
	 * image from the tile's offsets; slotCount is the number of rows filled.
	 */
	private Object[][] slots;
	/**
	 * Per flying sprite: delays counts the updates it has left on frame 0, positions hold pixel
	 * coordinates shifted left by 16, and velocities hold the per-update step at the same scale.
	 */
	private int[] delays;
	private int[][] velocities, positions;
	/**
	 * growingBar fades from tint 0 up to 100. shrinkingBar fades from 100 down to 0 and is then
	 * removed, released and set to null.
	 */
	private ImageSprite growingBar, shrinkingBar;
	/**
	 * Index of the next sparkles entry to reuse. It wraps to 0 at the array length, so with 15
	 * sparkles and three per burst, the sixth burst overwrites the first.
	 */
	private int nextSparkle;
	/**
	 * Wall-clock deadline in milliseconds at which update calls onSelect; 0 means no timer is set.
	 */
	private long timeoutAt;
	
	public GameplayScene()
	{
		this.stage = 0;
		
		// Flags are checked in order, so showFarmWelcome wins over showFarmHint and levelComplete;
		// with none set, stage stays 0 and dialog stays null.
		if(GameView.showFarmWelcome)
		{
			this.dialog = new PagedTextList(
				SpriteHolder.getText(
					37
				)
				.concat(
					"\n\n"
				)
				.concat(
					SpriteHolder.getText(
						60
					)
				),
				1, 
				22
			);
			
			this.panel = new MovingSprite(
				GameView.loadSprite(GameView.softkeysId), 0
			);
			
			this.stage = 1;
		}
		else if (GameView.showFarmHint)
		{
			this.dialog = new PagedTextList(
				SpriteHolder.getText(
					39
				), 
				1, 
				22
			);			
			
			this.panel = new MovingSprite(
				GameView.loadSprite(GameView.softkeysId), 0
			);
			
			this.stage = 2;
		}
		else if(GameView.levelComplete)
		{
			this.dialog = new PagedTextList(
				SpriteHolder.getText(
					61
				), 
				1, 
				-1
			);			

			this.panel = new MovingSprite(
				GameView.loadSprite(GameView.softkeysId), 0
			);
			
			this.stage = 3;
		}
		else 
		{
			// panel is created on every branch because the press command below and layout use it
			// unconditionally.
			this.panel = new MovingSprite(
				GameView.loadSprite(GameView.softkeysId), 0
			);
		}
		
		this.backdrop = new ColoredPanel(
			0,
			0,
			GameView.screenWidth,
			GameView.screenHeight,
			0x82DEF4
		);
		
		this.headerFrame = new ImageSprite(
			GameView.loadSprite(GameView.farmId)
		);
		
		this.footerBar = new ImageSprite(
			GameView.loadSprite(GameView.farmGrassId)
		);
		
		this.footer = new ImageSprite(
			GameView.loadSprite(GameView.farmHillsId)
		);
		
		this.closeButton = new MovingSprite(
			GameView.loadSprite(GameView.softkeysId), 2
		);

        this.panel.setPressCommand(
			new Command(
				(short)7
			)
		);
        
        this.closeButton.setPressCommand(
			new Command(
				(short)8
			)
		);
	}
	
	/**
	 * Shows one completed tile at headerFrame's position plus the tile's farmX and farmY, and
	 * records it in slots. A null tile adds nothing. initSlots must have allocated slots first.
	 */
	private void addSlot(SpriteDef tile)
	{
		if(tile != null)
		{
			ImageSprite spark;
			
			// Reference comparison: only the very object held in GameView.selectedTile gets the
			// cross-fade and the sparks. If it has a previous tile, that tile's entry is filled
			// first.
			if(tile == GameView.selectedTile)
			{
				SpriteDef previous = GameView.getPreviousTile(tile);
				
				if(previous != null)
				{
					this.shrinkingBar = new ImageSprite(
						GameView.loadBitmap(previous.farmBitmapId)
					);
									
					// tile.farmX and tile.farmY are offsets inside headerFrame;
					// layout repeats the same sum.
					this.shrinkingBar.setPosition(
						headerFrame.getPosX() + previous.farmX, 
						headerFrame.getPosY() + previous.farmY
					);
	
					this.shrinkingBar.setTint(100);	
					
					GameView.stage.addWidget(this.shrinkingBar);
					
					this.slots[this.slotCount][0] = previous;
					this.slots[this.slotCount][1] = this.shrinkingBar;
					
					this.slotCount++;
				}
				
				this.growingBar = new ImageSprite(
					GameView.loadBitmap(tile.farmBitmapId)
				);
				
				this.growingBar.setPosition(
					headerFrame.getPosX() + tile.farmX,
					headerFrame.getPosY() + tile.farmY
				);
					
				this.growingBar.setTint(0);	
				
				GameView.stage.addWidget(this.growingBar);
				
				this.slots[this.slotCount][0] = tile;
				this.slots[this.slotCount][1] = this.growingBar;
				
				this.slotCount++;
				
				sparks = new ImageSprite[5];
				
				for(int i = 0; i < this.sparks.length; i++)
				{
					this.sparks[i] = new ImageSprite(
						GameView.loadSprite(GameView.explosionId)
					);
		
					// Each spark is centred on a random point inside growingBar. With growingBar
					// at x 40 and width 20, a random 7 and a 10-wide spark, x is 40 + 7 - 5 = 42.
					// A random start frame keeps the five sparks out of step.
					this.sparks[i].setPosition(
						(this.growingBar.getPosX() + GameView.randomInt(this.growingBar.getWidth())) 
						- this.sparks[i].getWidth()/2,
						(this.growingBar.getPosY() + GameView.randomInt(this.growingBar.getHeight())) 
						- this.sparks[i].getHeight()/2
					);
					
					this.sparks[i].setFrameAndOffset(
						GameView.randomInt(this.sparks[i].getFrameCount()),
						GameView.randomInt(8)
					);
					
					GameView.stage.addWidget(this.sparks[i]);
				}				
			}
			else
			{
				spark = new ImageSprite(
					GameView.loadBitmap(tile.farmBitmapId)
				);
				
				spark.setPosition(
					headerFrame.getPosX() + tile.farmX,
					headerFrame.getPosY() + tile.farmY
				);
				
				GameView.stage.addWidget(spark);
				
				this.slots[this.slotCount][0] = tile;
				this.slots[this.slotCount][1] = spark;
				
				this.slotCount++;				
			}
		}
	}
	
	// positions and velocities are kept in 16.16 fixed point
	private void resetChicken(int index)
	{
		// Relaunches one flying sprite from a screen edge. attach calls it for every sprite, and
		// update calls it again each time a sprite has played past frame 7.
		int xVel = GameView.pickByte(GameView.launchSpeedXTable);
		int yVel = GameView.pickByte(GameView.launchSpeedYTable);
		
		// A coin flip picks the left or right edge. The sprite is centred on that edge a third of
		// the way down the screen, and for the right edge the horizontal speed is negated.
		if(GameView.randomInt(2) == 0)
		{
			this.chickens[index].setPosition(
				0 - this.chickens[index].getWidth()/2, 
				GameView.screenHeight/3
			);
			
			this.velocities[index][0] = xVel << 16;			
		}
		else
		{
			this.chickens[index].setPosition(
				GameView.screenWidth - this.chickens[index].getWidth()/2, 
				GameView.screenHeight/3
			);
			
			// Unary minus binds before the shift: xVel 3 gives -3 << 16 = -196608, a step of 3
			// pixels to the left per update.
			this.velocities[index][0] = -xVel << 16;
		}
					
		this.positions[index][0] = this.chickens[index].getPosX() << 16;
		this.positions[index][1] = this.chickens[index].getPosY() << 16;
					
		// A negative vertical speed sends the sprite upward, and randomInt(yVel) adds a random
		// extra to the launch speed. Gravity in update then slows it and turns it back down.
		this.velocities[index][1] = (-yVel - GameView.randomInt(yVel)) << 16;
		
		this.delays[index] = 5 + GameView.randomInt(10);
		this.chickens[index].setFrameAndOffset(
			0, 
			GameView.randomInt(8)
		);		
	}
	
	/**
	 * Allocates a new six-row table and fills it from rows 0 to 3 in that order, so slot indices
	 * follow row order.
	 */
	private void initSlots()
	{
		this.slots = new Object[6][2];
		this.slotCount = 0;
		
		this.addSlot(GameView.findDoneTileInRow(0));
		this.addSlot(GameView.findDoneTileInRow(1));
		this.addSlot(GameView.findDoneTileInRow(2));
		this.addSlot(GameView.findDoneTileInRow(3));
	}
	
	@Override
	final void attach() 
	{
		GameView.stage.addWidget(this.backdrop);
		GameView.stage.addWidget(this.footerBar);
		GameView.stage.addWidget(this.footer);
		GameView.stage.addWidget(this.headerFrame);
		
		// Stages 1 and 2 route left and right to the dialog for paging, while select and the left
		// softkey come here to onSelect.
		if(this.stage == 1)
		{
			GameView.stage.addWidget(this.dialog);
			GameView.stage.addWidget(this.panel);
			GameView.stage.leftTarget = this.dialog;
			GameView.stage.rightTarget = this.dialog;			
			GameView.stage.selectTarget = this;
			GameView.stage.leftSoftkeyTarget = this;			
		}
		else if(this.stage == 2)
		{
			GameView.stage.addWidget(this.dialog);
			GameView.stage.addWidget(this.panel);
			GameView.stage.leftTarget = this.dialog;
			GameView.stage.rightTarget = this.dialog;			
			GameView.stage.selectTarget = this;
			GameView.stage.leftSoftkeyTarget = this;			
		}
		else if(this.stage == 3)
		{
			// Stage 3 builds the tile table, five flying sprites and fifteen sparkles, all hidden.
			// The dialog and panel are added only when update sees growingBar reach full tint.
			this.initSlots();
			
			this.positions = new int[5][2];
			this.velocities = new int[5][2];
			this.delays = new int[5];
			
			this.sparkles = new ImageSprite[15];
			this.chickens = new ImageSprite[5];
			
			for(int i = 0; i != this.chickens.length; i++)
			{
				this.chickens[i] = new ImageSprite(
					GameView.loadSprite(GameView.explosionId)
				);

				this.chickens[i].setVisible(false);				
				this.resetChicken(i);
				
				GameView.stage.addWidget(this.chickens[i]);
			}
			
			for(int i = 0; i < this.sparkles.length; i++)
			{
				this.sparkles[i] = new ImageSprite(
					GameView.loadSprite(GameView.explosionId)
				);
	
				this.sparkles[i].setVisible(false);
				GameView.stage.addWidget(this.sparkles[i]);
				
			}			
		}
		else
		{
			this.initSlots();
			
			GameView.stage.addWidget(this.panel);
			GameView.stage.addWidget(this.closeButton);
			
			GameView.stage.leftTarget = this;
			GameView.stage.rightTarget = this;			
			GameView.stage.selectTarget = this;
			GameView.stage.leftSoftkeyTarget = this;			
			GameView.stage.rightSoftkeyTarget = this;			
		}
	}
	
	@Override
	final void layout() 
	{
		// headerFrame is centred first because every other band derives from its top edge. With a
		// screen height of 320 and headerFrame at y 100, footerBar spans y 100 to 320, footer ends
		// at y 100, and backdrop covers y 0 to 100.
		this.headerFrame.centerOnScreen();
		
		this.footerBar.setWidth(GameView.screenWidth);
		this.footerBar.setHeight(
			GameView.screenHeight - this.headerFrame.getPosY()
		);
		
		this.footerBar.setPosition(
			0,
			this.headerFrame.getPosY()
		);
		
		this.footer.setWidth(
			GameView.screenWidth
		);
		
		this.footer.setPosition(
			0,
			this.headerFrame.getPosY() - this.footer.getHeight()
		);
		
		this.backdrop.setWidth(GameView.screenWidth);
		this.backdrop.setHeight(this.headerFrame.getPosY());		
	
		this.panel.setPosition(
			0, 
			GameView.screenHeight - this.panel.getHeight()
		);
		
		this.closeButton.setPosition(
			GameView.screenWidth - this.closeButton.getWidth(), 
			GameView.screenHeight - this.closeButton.getHeight()
		);
		
		if(this.slots != null)
		{
			// Slot images are re-placed from headerFrame's current position, and sparks get fresh
			// random spots over growingBar, so they follow headerFrame each time layout runs.
			for(int i = 0; i < this.slotCount; i++)
			{
				SpriteDef tile = (SpriteDef)this.slots[i][0];
				ImageSprite icon = (ImageSprite)this.slots[i][1];
				
				if(tile != null && icon != null)
				{
					int x = this.headerFrame.getPosX() + tile.farmX;
					int y = this.headerFrame.getPosY();
					
					icon.setPosition(x, y + tile.farmY);
				}
			}
			
			if(this.sparks != null && this.growingBar != null)
			{
				for(int i = 0; i < this.sparks.length; i++)
				{
					if(this.sparks[i] != null)
					{
						this.sparks[i].setPosition(
							(this.growingBar.getPosX() + GameView.randomInt(this.growingBar.getWidth())) 
							- this.sparks[i].getWidth()/2,
							(this.growingBar.getPosY() + GameView.randomInt(this.growingBar.getHeight())) 
							- this.sparks[i].getHeight()/2
						);
					}
				}
			}
		}
	}
	
	@Override
	final void update() 
	{
		// Fires only once, because the deadline is cleared before onSelect runs; by then the hint
		// step has set stage to 0.
		if(this.timeoutAt != 0 && System.currentTimeMillis() >= this.timeoutAt)
		{
			this.timeoutAt = 0;
			this.onSelect();
		}
		
		if(this.shrinkingBar != null)
		{
			int alpha = this.shrinkingBar.alpha;
			
			// Each update fades by a step taken from fadeStepTable and clamps at 0. With a step of
			// 30, alpha goes 100, 70, 40, 10, 0, and the image is then dropped.
			if(alpha > 0)
			{
				alpha -= GameView.pickByte(GameView.fadeStepTable);
				
				if(alpha < 0)
				{
					alpha = 0;
				}
				
				this.shrinkingBar.setTint(alpha);
				
				if(alpha == 0)
				{
					GameView.stage.removeWidget(this.shrinkingBar);
					
					this.shrinkingBar.release();
					this.shrinkingBar = null;
				}
			}
		}
		
		if(this.growingBar != null)
		{
			int alpha = this.growingBar.alpha;
			
			if(alpha < 100)
			{
				alpha += GameView.pickByte(GameView.fadeStepTable);
				
				if(alpha > 100)
				{
					alpha = 100;
				}
				
				this.growingBar.setTint(alpha);
				
				// This branch is skipped once alpha reaches 100, so in stage 3 the dialog, the
				// panel and the visible flying sprites are set up a single time.
				if(this.stage == 3 && alpha == 100)
				{
					for(int i = 0; i < this.chickens.length; i++)
					{
						this.chickens[i].setVisible(true);
					}
					
					GameView.stage.addWidget(this.dialog);
					GameView.stage.addWidget(this.panel);
					
					GameView.stage.leftTarget = this.dialog;
					GameView.stage.rightTarget = this.dialog;	
					GameView.stage.selectTarget = this;
					GameView.stage.leftSoftkeyTarget = this;					
				}
			}
		}
		
		if(this.sparks != null)
		{
			// Counts the entries that were non-null at the start of this pass, so sparks becomes
			// null on the pass after the last spark is released.
			int activeSparkles = 0;
			
			for(int i = 0; i < this.sparks.length; i++)
			{
				if(this.sparks[i] != null)
				{
					activeSparkles++;
					
					if(this.sparks[i].hasNextFrame())
					{
						this.sparks[i].setFrameAndOffset(
							this.sparks[i].frameIndex + 1, 
							GameView.randomInt(8)
						);
					}
					else
					{
						// While growingBar is still fading in, a finished spark restarts at a new
						// random spot and frame. Once growingBar is at full tint, each finished
						// spark is removed instead.
						if(this.growingBar.alpha < 100)
						{
							this.sparks[i].setPosition(
								(this.growingBar.getPosX() + GameView.randomInt(this.growingBar.getWidth())) 
								- this.sparks[i].getWidth()/2,
								(this.growingBar.getPosY() + GameView.randomInt(this.growingBar.getHeight())) 
								- this.sparks[i].getHeight()/2
							);
							
							this.sparks[i].setFrameAndOffset(
								GameView.randomInt(this.sparks[i].getFrameCount()),
								GameView.randomInt(8)
							);
						}						
						else
						{
							GameView.stage.removeWidget(this.sparks[i]);
							
							this.sparks[i].release();
							this.sparks[i] = null;
						}
					}
				}				
			}
			
			if(activeSparkles == 0)
			{
				this.sparks = null;
			}
		}		
		
		if(this.chickens != null)
		{
			// chickens[0] stands for the whole group, because update makes all of them visible
			// together.
			if(this.chickens[0].isVisible())
			{
				for(int i = 0; i < this.sparkles.length; i++)
				{
					if(this.sparkles[i].isVisible())
					{
						// A sparkle steps one frame per update and hides after frame 7 until
						// nextSparkle reuses it.
						if(this.sparkles[i].frameIndex < 7)
						{
							this.sparkles[i].setFrameAndOffset(
								this.sparkles[i].frameIndex + 1, 
								GameView.randomInt(8)
							);							
						}
						else
						{
							this.sparkles[i].setVisible(false);
						}
					}
				}
				
				// accel is added unshifted, so gravityTable values are already in 16.16: 32768 adds
				// half a pixel per update to the downward speed.
				int accel = GameView.pickInt(GameView.gravityTable);
				
				for(int i = 0; i < this.chickens.length; i++)
				{
					if(this.chickens[i] != null)
					{
						// Gravity is added before the move, and the 16.16 value is then shifted
						// back to whole pixels: 5 << 16 plus 32768 lands at pixel 5.
						this.velocities[i][1] += accel;
	
						this.positions[i][0] += this.velocities[i][0];
						this.positions[i][1] += this.velocities[i][1];
							
						this.chickens[i].setPosition(
							this.positions[i][0] >> 16,
							this.positions[i][1] >> 16
						);						
						
						// A sprite waits delays[i] updates on frame 0, then steps through frames
						// up to 7. It throws three sparkles at frame 5 and is relaunched after
						// frame 7.
						if(this.delays[i] > 0)
						{
							this.delays[i]--;							
							this.chickens[i].setFrameAndOffset(
								0, 
								GameView.randomInt(8)
							);
						}
						else 
						{
							if(this.chickens[i].frameIndex < 7)
							{
								this.chickens[i].setFrameAndOffset(
									this.chickens[i].frameIndex + 1, 
									GameView.randomInt(8)
								);
								
								if(this.chickens[i].frameIndex == 5)
								{
									for(int j = 0; j < 3; j++)
									{
										// Java's remainder keeps the sign of randomAny(), so a
										// negative value puts the sparkle left of or above the
										// sprite. The offset is at most 29 pixels either way.
										this.sparkles[nextSparkle].setPosition(
											this.chickens[i].getPosX() + GameView.randomAny() % 30, 
											this.chickens[i].getPosY() + GameView.randomAny() % 30
										);
										
										this.sparkles[nextSparkle].setFrameAndOffset(
											GameView.randomInt(3), 
											GameView.randomInt(8)
										);
										
										this.sparkles[nextSparkle].setVisible(true);
										
										nextSparkle++;
										
										if(nextSparkle == this.sparkles.length)
										{
											nextSparkle = 0;
										}
									}
								}
							}							
							else
							{
								this.resetChicken(i);
							}
						}		
					}
				}
			}
		}
	}		
	
	@Override
	final void release() 
	{		
		super.release();
	}

	@Override
	final void onSelect() 
	{
		// Stage 1 swaps the welcome text for text 39, the same text the constructor gives stage 2,
		// and becomes stage 2 without leaving the scene.
		if(this.stage == 1)
		{
			GameView.stage.removeWidget(this.dialog);
			this.dialog.release();
			
			this.dialog = new PagedTextList(
				SpriteHolder.getText(
					39
				), 
				1, 
				22
			);

			GameView.stage.addWidget(this.dialog);
			GameView.stage.leftTarget = this.dialog;
			GameView.stage.rightTarget = this.dialog;
			
			this.stage = 2;
			GameView.showFarmWelcome = false;
			
			this.layout();
		}
		else if (this.stage == 2)
		{
			// Stage 2 closes the dialog, resets panel to frame 0 and variant 0, shows the tile
			// table and starts a two-second timer. Since stage is now 0, the timer's onSelect
			// posts command 39.
			GameView.stage.removeWidget(this.dialog);
			this.dialog.release();
			this.dialog = null;
			
			this.panel.restart(0, 0);
			
			GameView.stage.addWidget(this.closeButton);
			
			GameView.stage.leftTarget = null;
			GameView.stage.rightTarget = null;
			GameView.stage.rightSoftkeyTarget = this;
			
			// As with showFarmWelcome, clearing showFarmHint skips this dialog in later scenes.
			GameView.showFarmHint = false;
			
			this.initSlots();
			
			this.stage = 0;
			this.timeoutAt = System.currentTimeMillis() + 2000;
		}
		else if(this.stage == 3)
		{
			// stage stays 3, so update keeps animating the flying sprites after the dialog is
			// closed.
			GameView.stage.removeWidget(this.dialog);
			this.dialog.release();
			this.dialog = null;			

			GameView.stage.removeWidget(this.panel);
			GameView.stage.addWidget(this.closeButton);

			GameView.stage.leftTarget = null;
			GameView.stage.rightTarget = null;
			// Select and the left softkey are cleared; this scene keeps only the right softkey.
			GameView.stage.selectTarget = null;
			GameView.stage.leftSoftkeyTarget = null;
			GameView.stage.rightSoftkeyTarget = this;				
		}
		else if(this.stage == 0)
		{
			GameView.postMessage(
				new Command((short)39)
			);			
		}
	}
	
	@Override
	final void onLeftSoftkey() 
	{
		this.onSelect();
	}

	@Override
	final void onRightSoftkey() 
	{
		GameView.postMessage(
			new Command((short)22)
		);
	}
}
