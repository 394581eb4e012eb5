package com.lorbetix.conferencia.tools.AvatarGroup;

/**
 * Holds layout tables for one to five avatars and computes the top-left corner of each avatar
 * within a square of a given side. Row count-1 of SCALES gives an avatar size factor and a spacing
 * factor. Row count-1 of ANGLES gives each avatar's cut direction in degrees. getPositions turns
 * the side and both scales into an offset. Both tables have five rows, so every count from 1 to
 * getMaxCount() has an entry in each.
 */
public class JoinLayout {
    public static final String TAG = "JoinLayout";

    /**
     * One angle per avatar for each count; JoinBitmaps skips the cut where the value is 360.
     */
    private static final float[][] ANGLES = {
            {360f},
            {360f, -45f},
            {120f, 0f, -120f},
            {0f, 0f, 0f, 0f},
            {0f, 360f, 360f, 360f, 360f},
    };

    // The array for avatar scale; For example, SCALES[2] means, the scale when there are three avatars
    private static final float[][] SCALES = {
            {0.9f, 0.9f},
            {0.5f, 0.65f},
            {0.45f, 0.8f},
            {0.45f, 0.91f},
            {0.38f, 0.80f},
    };

    /**
     * Returns the shared row itself, not a copy, and returns null for a count outside 1 to 5.
     */
    public static float[] getAngles(int count){
        if (count <= 0 || count > ANGLES.length) {
            return null;
        } else {
            return ANGLES[count - 1];
        }
    }

    /**
     * return the scales of the avatars. Null if the provided count is neither at least one nor not greater than the max count.
     */
    public static float[] getScales(int count) {
        // For count 3 the row is {0.45, 0.8}: each avatar is 0.45 of the view, and neighbours are
        // spaced 0.8 of an avatar side apart.
        if (count <= 0 || count > SCALES.length) {
            return null;
        } else {
            return SCALES[count - 1];
        }
    }


    /**
     * Gives the translate for one avatar. A size outside 1 to 5, or an index with no case, leaves
     * (0, 0). For sizes of 2 and above, scales needs two entries.
     */
    public static float[] getPositions(int size, int index, float width,  float[] scales) {
        // translate的坐标
        float[] xy = {0f, 0f};
        switch (size) {
            case 1:
            {
                // Centres the single avatar: width 100 with scale 0.9 gives a 90-pixel avatar at
                // offset 5 on both axes.
                xy[0] = (width - width * scales[0]) / 2;
                xy[1] = xy[0];
                break;

            }
            case 2:
            {
                float dis2 = scales[0] * width;
                float diff2 = scales[1] * dis2;
                // Centres the diagonal span dis+diff. For width 100, dis is 50, diff is 32.5 and
                // top is 8.75, so index 0 lands at (41.25, 8.75) at the top right and index 1 at
                // (8.75, 41.25) at the bottom left.
                float top2 = (width - dis2 - diff2) / 2;
                switch (index) {
                    case 0: {
                        xy[0] = top2 + diff2;
                        xy[1] = top2 + 0;
                        break;
                    }
                    case 1: {
                        xy[0] = top2 + 0;
                        xy[1] = top2 + diff2;
                        break;
                    }
                }
                break;

            }
            case 3:
            {
                float dis3 = scales[0] * width;
                float diff3 = scales[1] * dis3;
                float rowOffset3 = 1 * diff3;
                float top3 = (width - dis3 - rowOffset3) / 2;
                // For width 100, dis is 45, diff is 36, top is 9.5 and left is -8.5, so index 0 is
                // centred at (27.5, 9.5). Indices 1 and 2 sit at (6.7, 45.5) and (48.3, 45.5),
                // each 20.8 either side of it.
                float left3 = ((width - dis3) / 2) - diff3;
                float sideTop3 = diff3 - (rowOffset3 / 1.73205f);
                float sideTop3a = 2*diff3 - sideTop3;

                switch (index) {
                    case 0: {
                        xy[0] = left3 + diff3;
                        xy[1] = top3;
                        break;
                    }
                    case 1: {
                        xy[0] = left3 + sideTop3;
                        xy[1] = top3 + rowOffset3;
                        break;
                    }
                    case 2: {
                        xy[0] = left3 + sideTop3a;
                        xy[1] = top3 + rowOffset3;
                        break;
                    }
                }
                break;

            }
            case 4:
            {
                float dis4 = scales[0] * width;
                float diff4 = scales[1] * dis4;
                // A 2x2 grid: for width 100, dis is 45, diff is 40.95 and top is 7.025. The case
                // order makes index 0 bottom-right, 1 top-right, 2 top-left and 3 bottom-left.
                float top4 = (width - dis4 - diff4) / 2;
                switch (index) {
                    case 1: {
                        xy[0] = top4 + diff4;
                        xy[1] = top4 + 0;
                        break;
                    }
                    case 0: {
                        xy[0] = top4 + diff4;
                        xy[1] = top4 + diff4;
                        break;
                    }
                    case 3: {
                        xy[0] = top4 + 0;
                        xy[1] = top4 + diff4;
                        break;
                    }
                    case 2: {
                        xy[0] = top4 + 0;
                        xy[1] = top4 + 0;
                        break;
                    }
                }
                break;

            }
            case 5: {
                float dis5 = scales[0] * width;
                // diff5 is negative, so index 0 sits above the ring's centre point and the others
                // go round it in order: upper left, lower left, lower right, upper right.
                float diff5 = -scales[1] * dis5;

                // angles in radians: 19, 18 and 54 degrees
                float d5a = (float) (Math.cos(0.3316125578789226) * diff5);
                float d5b = (float) (Math.sin(0.3141592653589793) * diff5);

                float d5c = (float) (diff5 * Math.cos(0.9424777960769379));
                float d5d = (float) (-diff5 * Math.sin(0.9424777960769379));

                float d5e = (float) (-diff5 * Math.cos(0.9424777960769379));
                float d5f = (float) (-diff5 * Math.sin(0.9424777960769379));

                float d5g = (float) (-diff5 * Math.cos(0.3316125578789226));
                float d5h = (float) (diff5 * Math.sin(0.3141592653589793));

                // Centres the vertical span from the top avatar, diff5 above the centre, to the
                // lower pair, d5d below it. For width 100, dis is 38, diff5 is -30.4, d5d is about
                // 24.6 and top5 is about 33.9, so index 0 lands at (31, 3.5).
                float top5 = (width - dis5 - d5d - diff5) / 2;
                float left5 = ( width - dis5)/2;

                switch (index) {
                    case 0: {
                        xy[0] = left5 + 0;
                        xy[1] = top5 + diff5;
                        break;
                    }
                    case 1: {
                        xy[0] = left5 + d5a;
                        xy[1] = top5 + d5b;
                        break;
                    }
                    case 2: {
                        xy[0] = left5 + d5c;
                        xy[1] = top5 + d5d;
                        break;
                    }
                    case 3: {
                        xy[0] = left5 + d5e;
                        xy[1] = top5 + d5f;
                        break;
                    }
                    case 4: {
                        xy[0] = left5 + d5g;
                        xy[1] = top5 + d5h;
                        break;
                    }


                }
                break;


            }
        }
        return xy;
    }


    /**
     * Both SCALES and ANGLES have five rows, so the limit holds for both lookups.
     */
    public static int getMaxCount(){
        return SCALES.length;
    }
}
