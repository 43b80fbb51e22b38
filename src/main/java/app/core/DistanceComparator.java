/*
 * Orders time zone entries by how near a fixed point lies to the centre of each entry's bounds
 * rectangle, nearest first. Each score is the point's distance from the centre on each axis,
 * measured in fractions of the rectangle's width and height, and the two distances are summed.
 */
package app.core;

import java.util.Comparator;

final class DistanceComparator implements Comparator
{
	private TimeZoneAdapter2 adapter;
	private float pointX, pointY;
	
	DistanceComparator(TimeZoneAdapter2 adapter, float x, float y)
	{
		super();
		this.adapter = adapter;
		this.pointX = x;
		this.pointY = y;
	}
	
	@Override
	public final int compare(Object left, Object right)
	{
		float relX, relY;
		float scoreLeft, scoreRight;
		
		TimeZoneAdapter2.TimeZoneEntry a = (TimeZoneAdapter2.TimeZoneEntry)left; 
		TimeZoneAdapter2.TimeZoneEntry b = (TimeZoneAdapter2.TimeZoneEntry)right;
		
		// Example: left 0, width 10, point x 8 gives 0.8, folded to 0.3; x 2 gives 0.2, folded to
		// 0.3 as well. Both entries' bounds are dereferenced.
		relX = (this.pointX - a.bounds.left) / a.bounds.width();
		if (relX > 0.5f)
			relX -= 0.5f;
		else
			relX = 0.5f - relX;
		
		relY = (this.pointY - a.bounds.top) / a.bounds.height();
		if (relY > 0.5f)
			relY -= 0.5f;
		else
			relY = 0.5f - relY;
		
		scoreLeft = relX + relY;
		
		relX = (this.pointX - b.bounds.left) / b.bounds.width();
		if (relX > 0.5f)
			relX -= 0.5f;
		else
			relX = 0.5f - relX;
		
		relY = (this.pointY - b.bounds.top) / b.bounds.height();
		if (relY > 0.5f)
			relY -= 0.5f;
		else
			relY = 0.5f - relY;
		
		scoreRight = relX + relY;
		
		// Scaling by 100 before truncating to int makes score differences under 0.01 compare as
		// equal.
		return (int)((scoreLeft - scoreRight) * 100);
	}
}
