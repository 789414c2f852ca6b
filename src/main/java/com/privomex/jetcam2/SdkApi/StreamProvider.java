package com.privomex.jetcam2.SdkApi;

/**
 * Type of PortraitPreview's spare stream field; the frames themselves come from the SDK's
 * ICatchIStreamProvider through StreamingHandler.
 */
public class StreamProvider {
}
