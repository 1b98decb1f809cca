/*
 * Wraps BitmapFactory decoding and Bitmap.createBitmap so every non-null result passes through the
 * shared createLog hook, and a failed decode comes back as null. Also offers null-tolerant
 * recycling and a stack-trace formatter.
 */
package com.motorola.gallery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtil {
    
    static Object lock = new Object();
    
    static List<BitmapCreationLog> logs = new ArrayList<BitmapCreationLog>();
    
    static String TAG = BitmapUtil.class.getSimpleName();

    /**
     * Record pairing a bitmap with a stack text and a visited flag.
     */
    static class BitmapCreationLog{
        String stackMessage;
        Bitmap bitmap;
        boolean visited;
    }

    public static Bitmap decodeResource(Resources res, int id){
        Bitmap b = BitmapFactory.decodeResource(res, id);
        if(b == null) return null;
        createLog(b);
        return b;
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length){
        Bitmap b = BitmapFactory.decodeByteArray(data, offset, length);
        if(b == null) return null;
        createLog(b);
        return b;
    }

    private static void createLog(Bitmap bitmap){
    }


    public static Bitmap decodeFileDescriptor(FileDescriptor descriptor, Rect rect,
            BitmapFactory.Options options) {
        Bitmap b = BitmapFactory.decodeFileDescriptor(descriptor, rect, options);
        if(b == null) return null;
        createLog(b);
        return b;
    }

    /**
     * Joins stack frames from index 5 up to the second-to-last, one per line, skipping the five
     * innermost entries and the outermost frame; a stack of 6 or fewer entries gives an empty
     * string.
     */
    public static String getStack(){
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        for(int i = 5; i < stacks.length - 1; i++){
            sb.append(stacks[i]);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Accepts null, so callers can pass bitmaps that may never have been created.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
    
    public static void status(){
    }

    public static Bitmap createBitmap(Bitmap b, int x, int y, int width, int height, Matrix m,
            boolean filter) {
        Bitmap result = Bitmap.createBitmap(b, x, y, width, height, m, filter);
        if(result == null) return null;
        createLog(result);
        return result;
    }
}
