/*
 * Plain mutable holder for one video stream's dimensions, bitrate, frame rate and codec type.
 */
package com.privomex.jetcam2.Beans;

public class StreamInfo {
    public int height;
    public int width;
    public int bitrate;
    public int fps;
    public String mediaCodecType;
}
