/*
 * Static helpers over Android's Bitmap and BitmapFactory that compress, transform and decode
 * images. The copy and decode helpers log an OutOfMemoryError and return null instead of throwing.
 * The getBitmapOption pair reads only size and type into an Options object without allocating
 * pixels.
 */
package com.talrifen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapUtils {

  private static final String LOGTAG = "talrifenBitmapUtils";

  /**
   * Type 0 gives JPEG, 1 PNG and 2 WEBP. Type 2 falls back to JPEG below API 14, and any other
   * value also gives JPEG. Quality is the 0-100 hint, which PNG ignores. Returns null for a null
   * bitmap.
   */
  public static byte[] compressBitmap ( Bitmap bitmap, int type, int quality ) {
      if (bitmap == null) return null;
      Bitmap.CompressFormat compressType = Bitmap.CompressFormat.JPEG;
      switch (type) {
          case 0:
              compressType = Bitmap.CompressFormat.JPEG;
              break;
          case 1:
              compressType = Bitmap.CompressFormat.PNG;
              break;
          case 2:
              if (Build.VERSION.SDK_INT >= 14) { // If the OS version has a webp constant,
                  // use it.
                  compressType = Bitmap.CompressFormat.WEBP;
              } else {
                  compressType = Bitmap.CompressFormat.JPEG;
              }
              break;
      }
      
	  ByteArrayOutputStream bos = new ByteArrayOutputStream();
	  bitmap.compress( compressType, quality, bos );
      return bos.toByteArray();
  }
  
  public static Bitmap createBitmap( Bitmap src, Matrix m ) {
      try {
          // Copies the whole source through the matrix with filtering on, so a rotating or scaling
          // matrix changes the output size.
          return Bitmap.createBitmap( src, 0, 0, src.getWidth(),
              src.getHeight(), m, true );
      } catch( OutOfMemoryError e ) {
          Log.e( LOGTAG, "createBitmap() OOM!" );
          return null;
      }
  }
  
  public static BitmapFactory.Options getBitmapOption ( String path ) {
      try {
          BitmapFactory.Options o = new BitmapFactory.Options();
          // Decoding then returns no bitmap but fills outWidth, outHeight and outMimeType, and the
          // Options object comes back even when the file could not be read.
          o.inJustDecodeBounds = true;
          BitmapFactory.decodeFile( path, o );
          return o;
      } catch ( Exception e ) {
          Log.e( LOGTAG, "getBitmapOption(String) error!", e );
      }
      return null;
  }
  
  public static BitmapFactory.Options getBitmapOption ( InputStream is ) {
      try {
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inJustDecodeBounds = true;
          // This consumes bytes from the stream, so a later full decode needs a reset or a new
          // stream.
          BitmapFactory.decodeStream( is, null, o );
          return o;
      } catch ( Exception e ) {
          Log.e( LOGTAG, "getBitmapOption(String) error!", e );
      }
      return null;
  }
  
  public static Bitmap decodeFile ( String path ) {
      try {
          return BitmapFactory.decodeFile( path );
      } catch ( OutOfMemoryError e ) {
          Log.e( LOGTAG, "decodeFile() OOM!" );
      }
      return null;
  }
  
  public static Bitmap decodeStream ( InputStream is ) {
      try {
          return BitmapFactory.decodeStream( is );
      } catch ( OutOfMemoryError e ) {
          Log.e( LOGTAG, "decodeStream() OOM!" );
      }
      return null;
  }

  public static Bitmap decodeStream ( InputStream is, BitmapFactory.Options o ) {
      try {
          // Options from getBitmapOption still have inJustDecodeBounds set, which makes this
          // return null unless the caller clears it.
          return BitmapFactory.decodeStream( is, null, o );
      } catch ( OutOfMemoryError e ) {
          Log.e( LOGTAG, "decodeStream() OOM!" );
      }
      return null;
  }
  
}
