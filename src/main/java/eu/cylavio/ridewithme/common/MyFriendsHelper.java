package eu.cylavio.ridewithme.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Picture and step helpers for MyFriend.
 */
public class MyFriendsHelper {
    /** Length of one step, in metres, used to turn step counts into distance. */
    public static final float STEP_LENGTH_METERS = 0.75f;

    /**
     * The bitmap cut to the largest circle centred in it, transparent outside; the result is
     * square, as wide as the smaller side. Null stays null.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff000000);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Rect src = new Rect(left, top, left + size, top + size);
        Rect dst = new Rect(0, 0, size, size);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    /** PNG of the bitmap as Base64 text (what decodeBase64 reads); null stays null. */
    public static String encodeTobase64(Bitmap image) {
        if (image == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /** The bitmap from Base64 text of an image file; null for null, empty or undecodable input. */
    public static Bitmap decodeBase64(String input) {
        if (input == null || input.isEmpty())
            return null;
        try {
            byte[] bytes = Base64.decode(input, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Steps as metres, rounded, e.g. 1000 steps → 750 m. */
    public static int getStepsAsMeters(int steps) {
        return Math.round(steps * STEP_LENGTH_METERS);
    }
}
