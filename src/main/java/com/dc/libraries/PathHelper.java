/*
 * Builds a smooth open cubic Bézier path through a list of points. For each point, splineCurve
 * derives an incoming and an outgoing control point from its neighbours, scaled by a tension
 * factor and optionally clamped into a rectangle. The path then moves to the first point and joins
 * each consecutive pair with a cubic segment. Each segment uses the previous point's outgoing
 * control and the current point's incoming control. Neighbour lookups clamp at the ends rather
 * than wrap, so the curve is not closed.
 */
package com.dc.libraries;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PathHelper {
    /**
     * c0 is the control point on the side of the previous point and c1 on the side of the next
     * one.
     */
    private static class CurvePoint {
        public CurvePoint(PointF anchor) {
            this.anchor = anchor;
        }

        PointF c0 = new PointF();
        PointF c1 = new PointF();
        PointF anchor;
    }

    public static float distance(PointF p1, PointF p2) {
		return (float) Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
	}
	
	public static PointF normalize(PointF vector) {
		// A zero-length vector divides by zero, so both components come out NaN.
		return new PointF(vector.x / vector.length(), vector.y / vector.length());
	}

    public static PointF normalize(PointF vector, float magnitude) {
        return new PointF(vector.x * magnitude / vector.length(), magnitude * vector.y / vector.length());
    }

    public static void clampControlPoint(PointF c, RectF bounds) {
        c.x = Math.max(Math.min(c.x, bounds.right), bounds.left);
        c.y = Math.max(Math.min(c.y, bounds.bottom), bounds.top);
    }
 
    /**
     * Both control points lie on a line through p2 parallel to p1-p3, each offset in proportion to
     * its adjacent segment length; for p1 (0,0), p2 (3,0), p3 (3,4) and t 0.5, the weights are
     * 3/7*0.5 and 4/7*0.5, giving outCp1 about (2.36,-0.86) and outCp2 about (3.86,1.14).
     */
    public static void splineCurve(PointF p1, PointF p2, PointF p3, float t, PointF outCp1, PointF outCp2) {
        float d01 = distance(p1, p2);
        float d12 = distance(p2, p3);
        float sum = d01 + d12;
        float sP1P2 = 0;
        if(sum != 0) { // Should only really happen if the points are equal
            sP1P2 = d01 / sum;
        }
        float sP2P3 = 0;
        if(sum != 0) {
            sP2P3 = d12 / sum;
        }

        sP1P2 *= t;
        sP2P3 *= t;
        outCp1.set(p2.x + sP1P2 * (p1.x - p3.x), p2.y + sP1P2 * (p1.y - p3.y));
        outCp2.set(p2.x - sP2P3 * (p1.x - p3.x), p2.y - sP2P3 * (p1.y - p3.y));
    }

    static public <T> T nextItem(List<T> items, int index, boolean loop) {
        if (loop) {
            // With loop set the last index wraps to 0; without it the last index is returned
            // again, for example index 3 of 4 items gives item 3.
            return items.get(index >= items.size() - 1 ? 0 : index + 1);
        }
        return items.get(index >= items.size() - 1 ? items.size() - 1 : index + 1);
    }

    static public <T> T previousItem(List<T> items, int index, boolean loop) {
        if (loop) {
            // With loop set index 0 wraps to the last item; without it index 0 returns item 0
            // itself.
            return items.get((index <= 0 ? items.size() : index) - 1);
        }

        return items.get(index <= 0 ? 0 : index - 1);
    }


    public static void addCubicBezierToPathThroughPoints(Path path, List<PointF> points, float tension, RectF bounds) {
        List<CurvePoint> curvePoints = new ArrayList<>(points.size());
        for(int i = 0; i < points.size(); i++) {
            CurvePoint curvePoint = new CurvePoint(points.get(i));
            // Without looping, an end point is its own missing neighbour, so its outer control
            // point collapses onto the anchor and the curve starts and ends without an outward
            // bulge.
            splineCurve(previousItem(points, i, false), curvePoint.anchor, nextItem(points, i, false), tension, curvePoint.c0, curvePoint.c1);
            if(bounds != null) {
                // Only control points are clamped; the anchors themselves are never moved into the
                // bounds.
                clampControlPoint(curvePoint.c0, bounds);
                clampControlPoint(curvePoint.c1, bounds);
            }
            curvePoints.add(curvePoint);
        }
        for(int i = 0; i < curvePoints.size(); i++) {
            CurvePoint cp = curvePoints.get(i);
            if(i == 0) {
                // An empty list adds nothing to the path, and a single point adds only this
                // moveTo.
                path.moveTo(cp.anchor.x, cp.anchor.y);
            }else {
                CurvePoint prevCp = previousItem(curvePoints, i, false);
                path.cubicTo(prevCp.c1.x, prevCp.c1.y, cp.c0.x, cp.c0.y, cp.anchor.x, cp.anchor.y);
            }
        }
    }

}
