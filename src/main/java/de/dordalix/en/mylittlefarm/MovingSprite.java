/*
 * Draws one frame of an ImageSheet at the widget's own position and can wobble by one pixel per
 * update. draw copies frameIndex, variant and position into the sheet right before drawing it, so
 * whatever state the sheet held before is overwritten on each draw. Width and height are taken
 * from the sheet once, at construction.
 */
package de.dordalix.en.mylittlefarm;

public class MovingSprite extends Widget
{
	private int mode;
	private int tick;
	private int direction;
	int frameIndex;
	ImageSheet sheet;
	int variant;

	public MovingSprite(ImageSheet image, int frameIndex)
	{
		this.mode = 0;
		this.tick = 0;
		this.direction = 0;
		this.sheet = image;
		this.frameIndex = frameIndex;
		this.width = this.sheet.getWidth();
		this.height = this.sheet.getHeight();
	}
	
	public MovingSprite(ImageSheet image, int frameIndex, int variant)
	{
		this(image, frameIndex);
		this.variant = variant;
	}
	
	final void setMode(byte mode)
	{
		this.mode = mode;
		
		// Modes 1 and 3 start moving left or up, and modes 2 and 4 start moving right or down. Any
		// other mode leaves direction as it was, and update then moves nothing.
		switch(this.mode)
		{		
			case 1:
				this.direction = -1;
			break;
			
			case 2:
				this.direction = 1;
			break;
			
			case 3:
				this.direction = -1;
			break;
			
			case 4:
				this.direction = 1;
			break;
		}
	}
	
	@Override
	public void draw(CanvasRenderer renderer)
	{
		this.sheet.setFrame(this.frameIndex);
		this.sheet.frameOffset = this.variant;
		this.sheet.setPosition(this.posX, this.posY);
		this.sheet.draw(renderer);
	}
	
	@Override
	final void layout()
	{
		this.tick = 0;
	}	
	
	// modes 1 and 2 wobble horizontally, 3 and 4 vertically, turning every 3 ticks
	@Override
	final void update()
	{
		switch(this.mode)
		{
			case 1:
			case 2:
				// In mode 1, starting from posX 10, the sprite goes to 9, 8, 7, then 8, 9, 10, and
				// repeats.
				if(this.direction < 0)
				{
					this.setPosition(posX-1, posY);
					this.tick++;
					
					if(this.tick == 3)
					{
						this.direction = 1;
						this.tick = 0;
					}
				}
				else
				{
					this.setPosition(posX+1, posY);
					this.tick++;
					
					if(this.tick == 3)
					{
						this.direction = -1;
						this.tick = 0;
					}
				}				
			break;
			
			case 3:
			case 4:
				if(this.direction < 0)
				{
					this.setPosition(posX, posY-1);
					this.tick++;
					
					if(this.tick == 3)
					{
						this.direction = 1;
						this.tick = 0;
					}
				}
				else
				{
					this.setPosition(posX, posY+1);
					this.tick++;
					
					if(this.tick == 3)
					{
						this.direction = -1;
						this.tick = 0;
					}
				}								
			break;
		}
	}

	@Override
	void release()
	{
		// draw must not run after release, because it dereferences sheet.
		this.sheet = null;
	}

	final void restart(int x, int y)
	{
		this.frameIndex = 0;
		this.variant = 0;
		
		this.invalidate();
	}
}
