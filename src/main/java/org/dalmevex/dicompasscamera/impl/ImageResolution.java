/*
 * maximum edge lengths for images, looked up by a stored index and used to scale a width/height
 * pair down.
 */
package org.dalmevex.dicompasscamera.impl;

public enum ImageResolution
{
  ORIGINAL(0, 0xffff),
  RES_4K(1, 4096),
  RES_FULL_HD(2, 1920),
  RES_HD_READY(3, 1280);
  
  private int idx;
  private int maxSize;
  
  private ImageResolution(int idx, int maxSize)
  {
    this.idx = idx;
    this.maxSize = maxSize;
  }

  /**
   * get resolution defined by index
   */
  public static ImageResolution valueForIndex(int idx)
  {
    // an index that matches no constant returns null.
    for (ImageResolution res : values())
    {
      if (res.idx == idx)
      {
        return res;
      }
    }
    return null;
  }
  
  public int getIndex()
  {
    return idx;
  }
  
  /**
   * resize to image resolution
   */
  public int[] resize(int[] orig)
  {
    // orig is {width, height}; the longer side is cut to maxSize and the other side is scaled by
    // the same ratio with integer truncation, e.g. 6000x4000 at RES_FULL_HD gives 1920x1280; sizes
    // within the limit come back unchanged.
    int[] res = { orig[0], orig[1] };
    if (orig[0] > maxSize || orig[1] > maxSize)
    {
      if (orig[0] > orig[1] )
      {
        res[0] = maxSize;
        res[1] = orig[1] * maxSize / orig[0];
      }
      else
      {
        res[0] = orig[0] * maxSize / orig[1];
        res[1] = maxSize;
      }
    }
    return res;
  }

  public int getMaxSize()
  {
    return maxSize;
  }
}
