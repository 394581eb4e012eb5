/*
 * Composes up to JoinLayout.getMaxCount() bitmaps on one canvas as overlapping circles. Each
 * bitmap is scaled to a width-by-width square and then by the first layout scale. The canvas is
 * then translated to the corner from JoinLayout.getPositions, and the bitmap is masked to a
 * circle. Unless that slot's angle is 360, a second circle is erased to one side, in the direction
 * set by the angle. Scales, angles and positions all come from the JoinLayout rows for the same
 * count, so those tables must agree in length.
 */
package com.lorbetix.conferencia.tools.AvatarGroup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.List;

public class JoinBitmaps {

    /**
     * Origin is the view's top-left corner and width is the side of the square; later avatars are
     * painted over earlier ones.
     */
    public static final void drawAvatars(Canvas canvas, int width, List<Bitmap> bitmaps, float gap) {
        if(bitmaps == null){
            return;
        }

        // not greater than the max count
        int count = Math.min(bitmaps.size(), JoinLayout.getMaxCount());
        // count is clamped to the table size, so seven bitmaps draw only the first five; scales
        // and angles are the rows for that count.
        float[] scales = JoinLayout.getScales(count);
        if (bitmaps != null) {


            float[] angles = JoinLayout.getAngles(count);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // 设置scale矩阵
            Matrix scaleMatrx = new Matrix();
            // Every avatar gets scales[0], the size factor for this count, while scales[1] only
            // feeds the positions; for three avatars in a 200-pixel view each avatar is 90 pixels.
            scaleMatrx.postScale(scales[0], scales[0]);

            //canvas save
            canvas.save();
            for (int index = 0; index < count; index++) {
                Bitmap srcBitmap = bitmaps.get(index);
                // 重置bitmap matrx,设置X轴和Y轴的缩放
                Matrix bitmapMatrx = new Matrix();
                if (srcBitmap != null) {
                    // Separate X and Y factors stretch a non-square bitmap to a width-by-width
                    // square before the shared scale is applied.
                    bitmapMatrx.postScale((float) width / srcBitmap.getWidth(),
                            (float) width / srcBitmap.getHeight());
                } else {
                    // no bitmap: an empty 60x60 one, scaled by width / 60
                    srcBitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
                    // Gives the empty bitmap the same final size as a real one, so its slot still
                    // takes part in the layout.
                    bitmapMatrx.postScale((float) width / 60, (float) width / 60);
                }
                // save scale
                canvas.save();
                // 拼接scale矩阵
                bitmapMatrx.postConcat(scaleMatrx);
                // translated
                float[] xy = JoinLayout.getPositions(count, index, width, scales);
                // 更新canvas translate
                canvas.translate(xy[0], xy[1]);
                // 根据新的maxtix 更新bitmap
                Bitmap newBitmp = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                        srcBitmap.getHeight(), bitmapMatrx, true);

                // Both factors are equal, so the scaled bitmap is square up to rounding, and
                // bwidth serves as the diameter for both circles.
                int bwidth = newBitmp.getWidth();
                int bheight = newBitmp.getHeight();

                int angle = (int) angles[index];

                // Each pass allocates at least two new bitmaps (the scaled copy and the circle
                // target), and a third for a null entry.
                System.gc();
                Bitmap roundedBitmap = Bitmap.createBitmap(newBitmp.getWidth(), newBitmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas roundedCanvas = new Canvas(roundedBitmap);

                // clip the bitmap to a circle
                final Paint clipPaint = new Paint();
                clipPaint.setAntiAlias(true);

                clipPaint.setFilterBitmap(true);
                // The opaque circle is drawn first as the destination, so the SRC_IN paint below
                // keeps avatar pixels only inside it.
                roundedCanvas.drawCircle(Math.round((float) bwidth / 2), Math.round((float) bwidth / 2),
                        Math.round((float) bwidth / 2), clipPaint);


                clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                roundedCanvas.drawBitmap(newBitmp, 0, 0, clipPaint);

                // cut a neighbouring circle out of the avatar, rotated by the angle
                if(angle != 360) {
                    Matrix matrix = new Matrix();
                    // Rotating about the bitmap centre keeps the erased circle at the same
                    // distance, 1.15 times bwidth from the centre, and only changes its direction.
                    matrix.setRotate(angle, bwidth / 2, bheight / 2);
                    roundedCanvas.setMatrix(matrix);
                    // CLEAR makes every pixel under the circle transparent.
                    clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    roundedCanvas.drawCircle(bwidth * 1.65f, Math.round((float) bwidth / 2),
                            Math.round((float) bwidth / 2), clipPaint);
                }

                canvas.drawBitmap(roundedBitmap, 0, 0, paint);
                // Undoes this avatar's translate, so the next position is measured from the view's
                // origin again.
                canvas.restore();
            }
            // restore the canvas
            canvas.restore();
        }
    }
}
