/*
 * Shows a title picture made of gradients and image sprites, then moves on by itself. The
 * constructor loads every piece, and attach adds them all to GameView.stage and sends select and
 * both softkeys to this scene. layout places each piece relative to the screen centre, the banner
 * and the row of fence pieces. okButton serves as both the command and the press command. Once
 * more than 4500 ms have passed since attach, update posts command 2 on every call.
 */
package de.dordalix.en.mylittlefarm;

public final class SplashScene extends Widget 
{
	private ImageSprite ground;
	private ImageSprite house;
	private ImageSprite cow;
	private ImageSprite chicken;
	private ImageSprite silo;
	private ImageSprite barn;
	private ImageSprite signpost;
	private ImageSprite fence;
	private ImageSprite bushRight;
	private ImageSprite treeRight;
	private ImageSprite hedgeRight;
	private ImageSprite tree;
	private ImageSprite bush;
	private ImageSprite hedge;
	private ImageSprite wheatTop;
	private ImageSprite wheat;
	private ColoredPanel groundGradient;
	private GradientBar skyGradient;
	private ImageSprite pond;
	private ImageSprite banner;
	private ImageSprite cloudLeft;
	
	private long startTime;

	public SplashScene(Command okButton) 
	{
		// The scene widget itself spans the screen; layout sets the same size again.
		this.width = GameView.screenWidth;
		this.height = GameView.screenHeight;
		
		// Here the sky covers the top half and the ground panel the bottom half. layout later
		// splits them at GameView.centerY instead.
		this.skyGradient = new GradientBar(
			0, 
			0,
			GameView.screenWidth,
			GameView.screenHeight / 2,
			0x2699C4,
			0xE3F5F7, 
			(byte)0
		);
		
		this.groundGradient = new ColoredPanel(
			0,
			GameView.screenHeight/2,
			GameView.screenWidth,
			GameView.screenHeight/2,
			0x1C9E04
		);
		
		this.banner = new ImageSprite(
			GameView.loadSprite(GameView.splashCowHeadId)
		);
		
		this.cloudLeft = new ImageSprite(
			GameView.loadSprite(GameView.splashCowBodyId)
		);
		
		this.wheat = new ImageSprite(
			GameView.loadSprite(GameView.splashFenceBoardId)
		);
		
		this.wheatTop = new ImageSprite(
			GameView.loadSprite(GameView.splashFenceBoardId)
		);
		
		this.bush = new ImageSprite(
			GameView.loadSprite(GameView.splashFencePillarId)
		);
		
		this.bushRight = new ImageSprite(
			GameView.loadSprite(GameView.splashFencePillarId)
		);
		
		this.tree = new ImageSprite(
			GameView.loadSprite(GameView.splashFencePillar2Id)
		);
		
		this.treeRight = new ImageSprite(
			GameView.loadSprite(GameView.splashFencePillar2Id)
		);
		
		this.hedge = new ImageSprite(
			GameView.loadSprite(GameView.splashFencePillar2Id)
		);
		
		this.hedgeRight = new ImageSprite(
			GameView.loadSprite(GameView.splashFencePillar2Id)
		);
		
		this.barn = new ImageSprite(
			GameView.loadSprite(GameView.splashGirlId)
		);
		
		this.silo = new ImageSprite(
			GameView.loadSprite(GameView.splashBoyId)
		);
		
		this.fence = new ImageSprite(
			GameView.loadSprite(GameView.splashOstrichId)
		);
		
		this.chicken = new ImageSprite(
			GameView.loadSprite(GameView.splashPigId)
		);
		
		this.cow = new ImageSprite(
			GameView.loadSprite(GameView.splashTitleId)
		);
		
		this.house = new ImageSprite(
			GameView.loadSprite(GameView.splashHillId)
		);
		
		this.ground = new ImageSprite(
			GameView.loadSprite(GameView.splashGrassId)
		);
		
		this.pond = new ImageSprite(
			GameView.loadSprite(GameView.splashHouseId)
		);
		
		this.signpost = new ImageSprite(
			GameView.loadSprite(GameView.splashWindmillId)
		);
				
		this.setCommand(okButton);		
		this.setPressCommand(okButton);
	}
	
	@Override
	final void attach() 
	{
		GameView.stage.addWidget(this.skyGradient);
		GameView.stage.addWidget(this.groundGradient);
		
		GameView.stage.addWidget(this.signpost);
		GameView.stage.addWidget(this.house);
		GameView.stage.addWidget(this.pond);
		GameView.stage.addWidget(this.ground);
		GameView.stage.addWidget(this.cloudLeft);
		GameView.stage.addWidget(this.fence);
		GameView.stage.addWidget(this.wheat);
		GameView.stage.addWidget(this.wheatTop);
		GameView.stage.addWidget(this.bush);
		GameView.stage.addWidget(this.bushRight);
		GameView.stage.addWidget(this.tree);
		GameView.stage.addWidget(this.treeRight);
		GameView.stage.addWidget(this.hedge);
		GameView.stage.addWidget(this.hedgeRight);
		GameView.stage.addWidget(this.cow);
		GameView.stage.addWidget(this.banner);
		GameView.stage.addWidget(this.barn);
		GameView.stage.addWidget(this.silo);
		GameView.stage.addWidget(this.chicken);
		
		GameView.stage.selectTarget = this;
		GameView.stage.leftSoftkeyTarget = this;
		GameView.stage.rightSoftkeyTarget = this;
		
		// Timing starts at attach, not at construction, so loading time does not shorten the 4.5
		// seconds.
		this.startTime = System.currentTimeMillis();
	}
	
	@Override
	final void layout() 
	{
		this.width = GameView.screenWidth;
		this.height = GameView.screenHeight;
		// The two bands split at centerY: with a screen height of 320 and centerY at 160, each
		// band is 160 high.
		this.skyGradient.setPosition(0, 0);
		this.skyGradient.setWidth(GameView.screenWidth);
		this.skyGradient.setHeight(GameView.centerY);
		this.groundGradient.setPosition(0, GameView.centerY);
		this.groundGradient.setWidth(GameView.screenWidth);
		this.groundGradient.setHeight(GameView.screenHeight - GameView.centerY);
		
		this.house.setWidth(GameView.screenWidth);
		// house spans the screen, with its bottom edge on the horizon at centerY.
		this.house.setPosition(0, GameView.centerY - this.house.getHeight());
		// The signpost is centred on house.sheet's width, and its lower quarter overlaps the
		// top of the house.
		this.signpost.setPosition(
			this.house.sheet.getWidth() / 2 - this.signpost.getWidth()/2,
			this.house.getPosY() - this.signpost.getHeight() + this.signpost.getHeight() / 4
		);
		
		this.ground.setWidth(GameView.screenWidth);
		this.ground.setPosition(
			0,
			GameView.screenHeight - this.ground.getHeight()
		);
		
		this.banner.centerOnScreen();
		
		// cloudLeft's right edge is at banner's centre x, and its top is a fifth of banner's
		// height above banner's top.
		this.cloudLeft.setPosition(
			this.banner.getCenterX() - this.cloudLeft.getWidth(), 
			this.banner.getPosY() - this.banner.getHeight() / 5
		);
		
		int fencePieceWidth = this.wheat.sheet.getWidth();
		// Integer division counts the whole pieces across the screen, plus one. For a 240-wide
		// screen and 32-wide pieces that gives 7 + 1 = 8, raised to 9. wheat is then 288 wide,
		// starts at centerX - 144 and overhangs each edge by 24.
		int offset = GameView.screenWidth / fencePieceWidth + 1;
				
		// an odd number of fence pieces keeps the fence centred
		offset = offset % 2 == 0 ? offset+1 : offset; 

		this.wheat.setWidth(
			offset * fencePieceWidth
		);
		
		// wheat's top sits a fifth of banner's height above banner's bottom edge.
		this.wheat.setPosition(
			GameView.centerX - this.wheat.getWidth()/2, 
			this.banner.getPosY() + this.banner.getHeight() - this.banner.getHeight()/5
		);
		
		this.wheatTop.setWidth(this.wheat.getWidth());
		
		this.wheatTop.setPosition(
			this.wheat.getPosX(),
			this.wheat.getPosY() + this.wheat.getHeight() * 2
		);		
		
		// With an odd, centred piece count, the middle piece spans centerX ± fencePieceWidth/2.
		// bush is centred on its left edge and bushRight, one piece over, on its right edge. tree,
		// treeRight, hedge and hedgeRight each sit one more piece further out.
		this.bush.setPosition(
			GameView.centerX - fencePieceWidth / 2 - this.bush.getWidth() / 2,
			this.wheatTop.getPosY() + this.wheatTop.getHeight() * 2 - this.bush.getHeight()
		);
		
		this.bushRight.setPosition(
			this.bush.getPosX() + fencePieceWidth,
			this.bush.getPosY()
		);
		
		// tree is bottom-aligned with bush, and the four outer pillars all share that bottom edge.
		this.tree.setPosition(
			this.bush.getPosX() - fencePieceWidth,
			this.bush.getPosY() + this.bush.getHeight() - this.tree.getHeight()
		);
		
		this.treeRight.setPosition(
			this.bushRight.getPosX() + fencePieceWidth,
			this.tree.getPosY()
		);
		
		this.hedge.setPosition(
			this.tree.getPosX() - fencePieceWidth,
			this.tree.getPosY()
		);
		
		this.hedgeRight.setPosition(
			this.treeRight.getPosX() + fencePieceWidth,
			this.treeRight.getPosY()
		);
	
		// barn's right edge matches bush's, and silo's left edge matches bushRight's. Both have
		// their bottoms three wheatTop heights below wheatTop's top, one height lower than bush.
		this.barn.setPosition(
			this.bush.getPosX() + this.bush.getWidth() - this.barn.getWidth(),
			this.wheatTop.getPosY() + this.wheatTop.getHeight() * 3 - this.barn.getHeight()
		);
		
		this.silo.setPosition(
			this.bushRight.getPosX(),
			wheatTop.getPosY() + this.wheatTop.getHeight() * 3 - this.silo.getHeight()
		);
		
		// fence ends where barn begins, and its bottom is level with bush's.
		this.fence.setPosition(
			this.barn.getPosX() - this.fence.getWidth(),
			this.wheatTop.getPosY() + this.wheatTop.getHeight() * 2 - this.fence.getHeight()			
		);
		
		// chicken shares silo's x and sits half a wheatTop height lower.
		this.chicken.setPosition(
			this.silo.getPosX(),
			this.wheatTop.getPosY() + this.wheatTop.getHeight() * 3 - this.chicken.getHeight() + this.wheatTop.getHeight() / 2
		);
		
		// cow is centred on banner, and its bottom edge lies half a wheat height below banner's
		// top, so the two overlap.
		this.cow.setPosition(
			this.banner.getCenterX() - this.cow.getWidth()/2,
			this.banner.getPosY() - this.cow.getHeight() + this.wheat.getHeight() / 2
		);
		
		// The division happens first: a 50-wide silo gives 50 / 3 * 2 = 32. pond therefore starts
		// 32 pixels into silo, at house's top.
		this.pond.setPosition(
			silo.getPosX() + (this.silo.getWidth() / 3) * 2, 
			this.house.getPosY()
		);
	}
	
	@Override
	final void update() 
	{
		if((System.currentTimeMillis() - this.startTime) > 4500)
		{
			GameView.postMessage(
				new Command((short)2)
			);
		}
	}
	
	@Override
	final void release() 
	{
		this.banner = null;
		this.cloudLeft = null;
		this.wheat = null;
		this.wheatTop = null;
		this.bush = null;
		this.bushRight = null;
		this.tree = null;
		this.treeRight = null;
		this.hedge = null;
		this.hedgeRight = null;
		this.barn = null;
		this.silo = null;
		this.fence = null;
		this.chicken = null;
		this.cow = null;
		this.house = null;
		this.ground = null;
		
		this.skyGradient = null;
		this.groundGradient = null;
	}
}
