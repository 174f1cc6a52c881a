/*
 * Holds one image's raw bytes with its width, height and delay as public fields.
 */
package com.talrifen.util;

public class ImageDescription
{
    public int delay;
    public int width;
    public int height;
    public byte[] image_data;
}
