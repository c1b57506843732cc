/*
 * Builds a start screen from a full-screen background, a title label made from text 21 and two
 * softkey sprites, adds them to GameView.stage and routes keys to the sprites. The left sprite
 * carries command 19, which wraps commands 36 and 38, and the right sprite carries command 22.
 * Their press commands are 7 for the left sprite and 8 for the right.
 */
package de.dordalix.en.mylittlefarm;

public final class HomeScreen extends Widget 
{
	private ImageSprite background;
	private TextLabel header;
	private MovingSprite leftSprite, rightSprite;
	
	public HomeScreen()
	{
		this.background = new ImageSprite(
			GameView.loadSprite(GameView.bgTileId),
			0,
			0,
			GameView.screenWidth,
			GameView.screenHeight
		);
		
		this.header = new TextLabel(
			SpriteHolder.getText(
				21
			)
		);
		
		this.header.createIcon();
		
		this.leftSprite = new MovingSprite(
			GameView.loadSprite(GameView.softkeysId), 0
		);
		
		this.rightSprite = new MovingSprite(
			GameView.loadSprite(GameView.softkeysId), 2
		);
		
        this.leftSprite.setCommand(		
			new Command(
				(short)19, 
				new Command[]
				{
					new Command(
						(short)36
					),

					new Command(
						(short)38
					)
				}
			)
		);
        
        this.rightSprite.setCommand(
        	new Command(
        		(short)22
        	)
		);
        
        this.leftSprite.setPressCommand(
			new Command(
				(short)7
			)
		);        
        
        this.rightSprite.setPressCommand(
			new Command(
				(short)8
			)
		);
	}
		
	@Override
	final void attach() 
	{
		GameView.stage.addWidget(this.background);
		GameView.stage.addWidget(this.header);
		GameView.stage.addWidget(this.leftSprite);
		GameView.stage.addWidget(this.rightSprite);
		
		// Select and the left softkey both go to leftSprite; only the right softkey goes to
		// rightSprite.
		GameView.stage.selectTarget = this.leftSprite;
		GameView.stage.leftSoftkeyTarget = this.leftSprite;
		GameView.stage.rightSoftkeyTarget = this.rightSprite;
	}
	
	@Override
	final void layout() 
	{
		this.background.setWidth(GameView.screenWidth);
		this.background.setHeight(GameView.screenHeight);
		
		this.leftSprite.setPosition(
			0, 
			GameView.screenHeight - this.leftSprite.getHeight()
		);
		
		this.rightSprite.setPosition(
			GameView.screenWidth - this.rightSprite.getWidth(), 
			GameView.screenHeight - this.rightSprite.getHeight()
		);
		
		// The label is half a softkey narrower than the screen before it is centred: on a 240-wide
		// screen with a 40-wide softkey, it is 220 wide.
		this.header.setWidth(
			GameView.screenWidth - leftSprite.getWidth() / 2
		);
		
		this.header.centerOnScreen();
	}

	@Override
	final void release() 
	{
		this.background = null;
		this.header = null;
		this.leftSprite = null;
		this.rightSprite = null;
	}
}
