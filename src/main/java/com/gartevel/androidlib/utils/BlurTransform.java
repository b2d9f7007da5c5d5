package com.gartevel.androidlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Blurs a bitmap.
 */
public class BlurTransform implements Transformation {
  private final int DEFAULT_RADIUS = 25;
  private final float DEFAULT_MAX_IMAGE_SIZE = 400;
  private Context context;
  private RenderScript rs;

  public BlurTransform(Context context) {
    rs = RenderScript.create(context);
  }

  @Override
  public Bitmap transform(Bitmap source) {
    // The blur reads from and writes into this mutable ARGB_8888 copy, whose four-byte pixels
    // match the U8_4 element the script uses, whatever the source's config.
    final Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);

    // A bitmap with no known config is returned as is, without blurring.
    if (source.getConfig() != null) {
      final Allocation input =
          Allocation.createFromBitmap(rs, result, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
      final Allocation output = Allocation.createTyped(rs, input.getType());

      ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
      script.setInput(input);
      // 25 is the largest radius ScriptIntrinsicBlur accepts.
      script.setRadius(DEFAULT_RADIUS);
      script.forEach(output);

      output.copyTo(result);
      input.destroy();
      output.destroy();
      script.destroy();
      // Picasso requires the source to be recycled when a different bitmap is returned.
      source.recycle();
      source = result;
    }

    return source;
  }

  @Override
  public String key() {
    return "blur";
  }

  /**
   * Scales down the bitmap to at most DEFAULT_MAX_IMAGE_SIZE while keeping the aspect ratio
   */
  public Bitmap scaleDown(Bitmap realImage) {
    // For an 800x600 image, ratio = min(0.5, 0.667) = 0.5, giving 400x300.
    float ratio =
        Math.min(DEFAULT_MAX_IMAGE_SIZE / realImage.getWidth(), DEFAULT_MAX_IMAGE_SIZE / realImage.getHeight());

    int width = Math.round(ratio * realImage.getWidth());
    int height = Math.round(ratio * realImage.getHeight());

    return Bitmap.createScaledBitmap(realImage, width, height, true);
  }
}
