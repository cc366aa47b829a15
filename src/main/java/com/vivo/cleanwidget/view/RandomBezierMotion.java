/*
 * Produces a smoothly wandering 2-D offset by chaining random cubic Bézier segments, each lasting
 * 1/speed seconds. The caller sets the time with setCurrentTime and then reads getPosition. A read
 * starts a new segment once the segment parameter reaches 1, so times should be fed in increasing
 * order. Segment end points lie within ±amplitude/2 on each axis.
 */
package com.vivo.cleanwidget.view;

import java.util.Random;

public class RandomBezierMotion {
    /**
     * The four control points of the current segment, each an [x, y] pair; index 0 is the start
     * and index 3 is the end.
     */
    private float[][] controlPoints = new float[4][];
    private int dimensions = 2;
    private long currentTime;
    private long segmentStart;
    private Random random;
    private float amplitude;
    private float speed;
    private float scale = 1.0f;

    /**
     * The first segment starts at the origin with both early control points there, so motion
     * begins at rest at startTime.
     */
    public RandomBezierMotion(long startTime, float amplitude) {
        random = new Random();
        segmentStart = startTime;
        this.amplitude = amplitude;
        speed = 0.6f;
        for (int i = 0; i < controlPoints.length; i++) {
            controlPoints[i] = new float[2];
        }
        for (int i = 0; i < dimensions; i++) {
            controlPoints[0][i] = 0;
            controlPoints[1][i] = 0;
            controlPoints[2][i] = (random.nextFloat() - .5f) * amplitude;
            controlPoints[3][i] = (random.nextFloat() - .5f) * amplitude;
        }
    }
    private float distance(float[] p1, float[] p2) {
        float sum = 0;
        for (int i = 0; i < dimensions; i++) {
            sum += (p1[i] - p2[i]) * (p1[i] - p2[i]);
        }

        return (float) Math.sqrt(sum);
    }
    /**
     * t is elapsed seconds times speed. With speed 0.6, 1000 ms gives t=0.6; at about 1667 ms t
     * reaches 1, a new segment begins at now, and t=0 returns the old end point, so the path stays
     * continuous. A speed or amplitude of zero returns the origin.
     */
    private float[] computePoint(long now) {
        if (speed == 0 || amplitude == 0) {
            return new float[2];
        }
        float amount = (now - segmentStart) / 1000f * speed;
        if (amount >= 1) {
            nextSegment(now);
            amount = 0;
        }
        float amountP2 = amount * amount;
        float amountP3 = amountP2 * amount;
        float oneMinusT = 1 - amount;
        float oneMinusTP2 = oneMinusT * oneMinusT;
        float oneMinusTP3 = oneMinusTP2 * oneMinusT;

        float[] ret = new float[2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] =
                    controlPoints[0][i] * oneMinusTP3
                            + controlPoints[1][i] * 3 * oneMinusTP2 * amount
                            + controlPoints[2][i] * 3 * amountP2 * oneMinusT
                            + controlPoints[3][i] * amountP3;
        }
        return ret;
    }

    /**
     * The new start is the old end and the new end is random. Control point 1 is set to mirror the
     * old control point 2 about the new start, so the direction carries across the join.
     */
    private void nextSegment(long now) {
        for (int i = 0; i < dimensions; i++) {
            controlPoints[0][i] = controlPoints[3][i];
            controlPoints[3][i] = (random.nextFloat() - .5f) * amplitude;
        }
        float endSeg = distance(controlPoints[0], controlPoints[3]);

        float dist1 = distance(controlPoints[0], controlPoints[2]);
        for (int i = 0; i < dimensions; i++) {
            controlPoints[1][i] =
                    controlPoints[0][i]
                            + dist1 / dist1 * (controlPoints[0][i] - controlPoints[2][i]);
        }

        // The second control point lies within endSeg of the new end, in a random direction.
        float maxR = endSeg * random.nextFloat();
        float angle = (float) (random.nextFloat() * Math.PI * 2);
        for (int i = 0; i < dimensions; i++) {
            controlPoints[2][i] = (float) (controlPoints[3][i]
                    + (i == 0 ? Math.cos(angle) : Math.sin(angle)) * maxR);
        }
        segmentStart = now;
    }
    /**
     * Takes effect on the time already elapsed in the current segment, so a change in mid-segment
     * makes t jump.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setCurrentTime(long now) {
        currentTime = now;
    }

    /**
     * Returns a new array on each call, with both axes multiplied by scale.
     */
    public float[] getPosition() {
        float[] position = computePoint(currentTime);
        position[0] = position[0]*scale;
        position[1] = position[1]*scale;
        return position;
    }
}
