/*
 * Wraps a screen-sized ARGB_8888 bitmap and a Canvas that draws into it with one shared Paint.
 * Colour setters force full opacity, and each draw call first sets the paint style it needs. Both
 * clip calls copy the resulting clip into clipBounds, and getWidth and getHeight report that clip
 * rather than the bitmap size.
 */
package de.dordalix.en.mylittlefarm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class CanvasRenderer
{
	RectF tempRectF;
	Bitmap buffer;
	Canvas canvas;
	Matrix tempMatrix;
	Matrix identityMatrix;
	Matrix scaleMatrix;		
	Paint paint;
	Rect boundsRect, tempRect;
	/**
	 * Stays an empty Rect until setClipRect or intersectClip runs, so getWidth and getHeight
	 * return 0 before then.
	 */
	Rect clipBounds;
	
	public CanvasRenderer()
	{
		paint = new Paint();
		this.paint.setColor(0xFF000000);
		this.paint.setStyle(Paint.Style.FILL);	
		
		this.clipBounds = new Rect();
		this.boundsRect = new Rect();
		this.tempRect = new Rect();
		this.tempRectF = new RectF();
		
        this.buffer = Bitmap.createBitmap(
    		GameView.screenWidth,
    		GameView.screenHeight, 
    		Bitmap.Config.ARGB_8888		
        );
        
        this.canvas = new Canvas(this.buffer);
		identityMatrix = new Matrix();
		tempMatrix = new Matrix();
		scaleMatrix = new Matrix();
		
		this.canvas.setMatrix(identityMatrix);
	}	
		
	final int getRed()
	{
		// Takes bits 16 to 23 of the packed colour: 0xFF336699 gives 0x33, which is 51.
		return ((this.paint.getColor() & 0xFF0000) >> 16);
	}	
	
	final void setColor(int argbColor)
	{
		this.paint.setColor(argbColor);
		// The alpha from argbColor is overwritten, so 0x80FF0000 draws as opaque red.
		this.paint.setAlpha(255);
	}	
	
	final void setRgb(int r, int g, int b)
	{
		this.paint.setARGB(255, r, g, b);
	}
	
	final void setClipRect(int x, int y, int width, int height)
	{
		this.canvas.clipRect(
			x, 
			y, 
			x + width, 
			y + height,
			Region.Op.REPLACE
		);
		
		this.canvas.getClipBounds(this.clipBounds);
	}
	
	final int getGreen()
	{
		return ((this.paint.getColor() & 0xFF00) >> 8);
	}
	
	final int getHeight()
	{
		return this.clipBounds.bottom - this.clipBounds.top;
	}
	
	final void intersectClip(int x, int y, int width, int height)
	{
		this.canvas.clipRect(
			x, 
			y, 
			x + width, 
			y + height,
			Region.Op.INTERSECT
		);
		
		this.canvas.getClipBounds(this.clipBounds);
	}
	
	final int getBlue()
	{
		return (this.paint.getColor() & 0xFF);
	}

	final void fillRect(int x, int y, int width, int height)
	{
		// The style is set on every call because drawLine leaves the shared paint in STROKE style.
		this.paint.setStyle(Paint.Style.FILL);
		
		canvas.drawRect(
			x,
			y,
			x + width, 
			y + height, 
			paint
		);
	}

	final int getWidth()
	{
		return this.clipBounds.right - clipBounds.left;
	}

	final void drawLine(int x1, int y1, int x2, int y2)
	{
		this.paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}		
}
