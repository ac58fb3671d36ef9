/*
 * Builds an Android Path from an SVG path-data string by scanning it with CMD_PATTERN and handing
 * each command letter and its argument text to an add helper. The helpers parse the arguments into
 * numbers or points, append moveTo, lineTo, cubicTo or quadTo segments, and update the current
 * point, last control point and subpath start that parseSVG creates and shares across commands.
 * Lowercase letters make coordinates relative to the current point and uppercase ones absolute.
 * Smooth curve commands reflect the control point the previous command stored. The path is closed
 * once after the last command.
 */
package com.oblatix.smartdevicemanager.util;

import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVGPath extends Path {
	/**
	 * Group 1 is the command letter and group 2 the argument text after it; parseSVG takes the
	 * letter from the start of the whole match.
	 */
	private static final Pattern CMD_PATTERN = Pattern.compile("([mMlLzZhHvVcCsSqQtTaA])([\\-\\+\\.\\s\\,\\d$]*)");
	private static final Pattern NUM_LIST_PATTERN = Pattern.compile("[\\-\\+]?[\\d*\\.?\\d+]+[a-z]{0,2}");

	public SVGPath() {
		super();
	}

	public SVGPath(String svg) {
		super();
		// Set only here; the no-argument constructor keeps Path's default fill type.
		this.setFillType(FillType.WINDING);
		this.parseSVG(svg);
	}

	/**
	 * Relative commands add the value to the point and absolute ones replace it: target (5,5) with
	 * (2,3) becomes (7,8) relative or (2,3) absolute.
	 */
	private void incrementPoint(PointF target, PointF increment, boolean relative) {
		if (relative) {
			target.offset(increment.x, increment.y);
        } else {
			target.set( increment );
        }

    }

	private void incrementPoint(PointF target, PointF[] increments, int index, boolean relative) {
	    // An index past the end is clamped to the last point, so a curve missing trailing points
	    // reuses the last parsed point.
	    index = Math.max(0, Math.min(increments.length -1, index));
        PointF increment = increments[index];
        this.incrementPoint(target, increment, relative);

    }

	private float getValue(float[] values, int index) {
		index = Math.max(0, Math.min(values.length -1, index));
        return values[index];

	}

	/**
	 * After the first pair, further pairs are drawn as lines; only the first pair records the
	 * subpath start that close-path returns to.
	 */
	private void addMoveTo(PointF p, PointF cp, PointF sp, char command, PointF[] params) {
        for (int i=0; i < params.length; i++) {
            PointF point = params[i];
            incrementPoint( p, point,command == 'm' );

            if ( i > 0) {
                lineTo(p.x, p.y);
                Log.d("SVGPath", String.format("lineTo: %f, %f", p.x, p.y));
            } else {
                moveTo(p.x, p.y);
                Log.d("SVGPath", String.format("moveTo: %f, %f", p.x, p.y));
                sp.set( p );
            }
        }

        // Leaves the stored control point at the current point, so a following smooth curve
        // reflects it onto the current point itself.
        cp.set( p );
    }

	private void addLineTo(PointF p, PointF cp, char command, PointF[] params) {
		for (PointF coords : params) {
			incrementPoint(p, coords, command == 'l');
			lineTo(p.x, p.y);
			Log.d("SVGPath", String.format("lineTo: %f, %f", p.x, p.y));
		}

		cp.set( p );
	}

	/**
	 * Each value changes one coordinate and keeps the other: from (4,6), 'h 3' draws to (7,6) and
	 * 'V 1' to (4,1).
	 */
	private void addLineToHV(PointF p, PointF cp, char command, float[] params) {
		for (float coord : params) {
			switch (command) {
				case 'H':
					p.x = coord;
					break;
				case 'V':
					p.y = coord;
					break;
				case 'h':
					p.x += coord;
					break;
				case 'v':
					p.y += coord;
					break;
			}

			lineTo(p.x, p.y);
			Log.d("SVGPath", String.format("lineTo(%c): %f, %f", command, p.x, p.y));
		}

		cp.set( p );
	}

	private void addCurveTo(PointF p, PointF cp, char command, PointF[] params) {
	    // Both start at the control point the previous command stored, which the first smooth
	    // segment reflects.
	    PointF cpi1 = new PointF(cp.x, cp.y);
        PointF cpi2 = new PointF(cp.x, cp.y);

		for (int i = 0; i<params.length; i++) {
		    switch (command) {
                // Each smooth segment uses two points, control point 2 and end point; with current
                // point (10,10) and previous second control point (8,6), control point 1 is
                // (12,14).
                case 's':
                case 'S':
                    // calculate control point 1
                    // Calculated as the reflection the second control point through the
                    // current point the mirror image.
                    cpi1.set(
                            p.x + ( p.x - cpi2.x ),
                            p.y + ( p.y - cpi2.y )
                            );

                    // control point 2
                    cpi2.set( p );
                    // cpi2 is reset to the current point first, so in relative form its offset is
                    // measured from the segment start.
                    incrementPoint( cpi2, params, i, command == 's' );

                    // end point
                    i++;
                    incrementPoint( p, params, i, command == 's' );


                    break;
                case 'c':
                case 'C':
                    // Each full segment uses three points, and in relative form all three are
                    // offsets from the same start because p moves only after both control points
                    // are set.
                    cpi1.set( p );
                    cpi2.set( p );

                    // control point 1
                    incrementPoint( cpi1, params, i, command == 'c' );

                    // control point 2
                    incrementPoint( cpi2, params, i+1, command == 'c');

                    // end point
                    i += 2;
                    incrementPoint( p, params, i, command == 'c' );

                    break;
            }

            cubicTo(cpi1.x, cpi1.y, cpi2.x, cpi2.y, p.x, p.y);
            Log.d("SVGPath", String.format("cubicTo: %f, %f, %f, %f, %f, %f", cpi1.x, cpi1.y, cpi2.x, cpi2.y, p.x, p.y));
        }

        // Stores the second control point so a following S command can reflect it.
        cp.set(cpi2);
    }

	private void addQuadraticCurveTo(PointF p, PointF cp, char command, PointF[] params) {
        // Starts at the stored control point, which a leading T reflects through the current
        // point.
        PointF cpi1 = new PointF(cp.x, cp.y);

        for (int i = 0; i<params.length; i++) {
            switch (command) {
                case 't':
                case 'T':
                    // calculate control point 1
                    // Calculated as the reflection the second control point through the
                    // current point the mirror image.
                    cpi1.set(
                            p.x + ( p.x - cpi1.x ),
                            p.y + ( p.y - cpi1.y )
                    );

                    // end point
                    incrementPoint( p, params, i, command == 't' );

                    break;
                case 'q':
                case 'Q':
                    cpi1.set( p );

                    // control point 1
                    incrementPoint( cpi1, params, i, command == 'q' );

                    // end point
                    i++;
                    incrementPoint( p, params, i, command == 'q' );

                    break;
            }

            quadTo(cpi1.x, cpi1.y, p.x, p.y);
            Log.d("SVGPath", String.format("quadTo: %f, %f, %f, %f", cpi1.x, cpi1.y, p.x, p.y));
        }

        // Stores the quadratic control point so a following T command can reflect it.
        cp.set(cpi1);

    }

	private void addArcTo(PointF p, char command, float[] params){
	    Log.e("SVGPath", "Elliptical Arc CurveTo Not Implemented");

    }

	/**
	 * Each regex match is parsed as a float in order; argument text with no matches yields an
	 * empty array.
	 */
	private float[] parseNumberList(String list) {
		Matcher matcher = NUM_LIST_PATTERN.matcher(list);
        List<Float> values = new ArrayList<>(10);
        while (matcher.find()) {
            values.add( Float.parseFloat(matcher.group()) );
        }

        float[] flist = new float[values.size()];
        for (int i=0; i<values.size(); i++) {
            flist[i]=values.get(i);
        }

		return flist;
	}

	private PointF[] parsePointList(String list) {
        float[] numbers = parseNumberList(list);
        // An odd count rounds up and the final point repeats its x as y: '10 20 30' gives (10,20)
        // and (30,30).
        int pointCount = (int) Math.ceil( numbers.length / 2.0f );
        PointF[] plist = new PointF[pointCount];

        for (int i=0; i<pointCount; i++ ) {
            int coordinateOffset = i * 2;
            float x = numbers[coordinateOffset];
            int yPosition = coordinateOffset+1;
            float y = yPosition < numbers.length ? numbers[yPosition] : x;
            plist[i] = new PointF(x, y);
        }

        return plist;
    }

	public void parseSVG(String svg) {
		// Clears earlier segments, so calling this again replaces the path instead of appending to
		// it.
		this.reset();

		PointF cp = new PointF(0.0f, 0.0f);	/* current point */
		PointF sp = new PointF(0.0f, 0.0f);	/* subpath Start point */
		// All three start at the origin, so a leading relative move is measured from (0,0).
		PointF pp = new PointF(0.0f, 0.0f);	/* last control point */

		Matcher matcher = CMD_PATTERN.matcher(svg);

		while (matcher.find()) {
		    char command = matcher.group(0).charAt(0);

		    switch (command) {
                case 'm':
                case 'M':
                    // Helpers receive the current point as p and the last control point as cp and
                    // change both in place, which is how state carries from one command to the
                    // next.
                    addMoveTo(cp, pp, sp, command, parsePointList(matcher.group(2)));
                    break;

                case 'l':
                case 'L':
                    addLineTo(cp, pp, command, parsePointList(matcher.group(2)));
                    break;

                case 'H':
                case 'V':
                case 'h':
                case 'v':
                    addLineToHV(cp, pp, command, parseNumberList(matcher.group(2)));
                    break;

                case 's':
                case 'S':
                case 'c':
                case 'C':
                    addCurveTo(cp, pp, command, parsePointList(matcher.group(2)));
                    break;

                case 'q':
                case 'Q':
                case 't':
                case 'T':
                    addQuadraticCurveTo(cp, pp, command, parsePointList(matcher.group(2)));
                    break;

                case 'a':
                case 'A':
                    addArcTo(cp, command, parseNumberList(matcher.group(2)));
                    break;

                case 'z':
                case 'Z':
                    // closepath
                    cp.set(sp);
                    // A smooth curve right after close-path therefore reflects onto the subpath
                    // start.
                    pp.set(sp);

                    // Draws the closing edge explicitly; the path's close() runs only once, after
                    // all commands.
                    lineTo(cp.x, cp.y);

                    break;
            }
        }

        close();
	}
}
