package com.privomex.jetcam2.Tools;

import android.graphics.Rect;
import android.graphics.RectF;

public class ScaleTool {
    // 输入被放大的图片规格，屏幕规格，返回真实填充矩形
    public static Rect getScaledPosition(int width, int height, int screenWidth, int screenHeight) {
        Rect scaledPosition = new Rect();
        
        // Input image dimensions and screen dimensions
        int imageWidth = width;
        int imageHeight = height;

        // Size of the image once fitted to the screen
        int scaledWidth;
        int scaledHeight;

        // Determine scaling based on screen aspect ratio
        if (screenWidth * imageHeight < screenHeight * imageWidth) {
            // Screen is narrower than the image, fit by width
            scaledWidth = screenWidth;
            // Example: image 1920x1080 on screen 1080x2340 gives 1080*1080/1920 = 607 after
            // truncation.
            scaledHeight = (scaledWidth * imageHeight) / imageWidth;
            scaledPosition.left = 0;
            scaledPosition.top = (screenHeight - scaledHeight) / 2;
            scaledPosition.right = scaledWidth;
            // Bottom is mirrored from top so the margins stay equal: top 866, bottom 1474, which
            // may be one row taller than scaledHeight.
            scaledPosition.bottom = screenHeight - scaledPosition.top;
        } else if (screenWidth * imageHeight > screenHeight * imageWidth) {
            // Screen is wider than the image, fit by height
            scaledHeight = screenHeight;
            // Example: image 1080x1920 on screen 2340x1080 gives width 607, left 866, right 1474.
            scaledWidth = (scaledHeight * imageWidth) / imageHeight;
            scaledPosition.left = (screenWidth - scaledWidth) / 2;
            scaledPosition.top = 0;
            scaledPosition.right = screenWidth - scaledPosition.left;
            scaledPosition.bottom = scaledHeight;
        } else {
            // Screen fits image aspect ratio
            scaledPosition.left = 0;
            scaledPosition.top = 0;
            scaledPosition.right = screenWidth;
            scaledPosition.bottom = screenHeight;
        }
        return scaledPosition;
    }

     // 输入被放大的图片规格，屏幕规格，返回真实填充矩形
     public static RectF getScaledPosition02(int width, int height, int screenWidth, int screenHeight) {
        
        int left;
        int right;
        int top;
        int bottom;

        // Input image dimensions and screen dimensions
        int imageWidth = width;
        int imageHeight = height;

        // Size of the image once fitted to the screen
        int scaledWidth;
        int scaledHeight;

        // Determine scaling based on screen aspect ratio
        if (screenWidth * imageHeight < screenHeight * imageWidth) {
            // Screen is narrower than the image, fit by width
            scaledWidth = screenWidth;
            scaledHeight = (scaledWidth * imageHeight) / imageWidth;

            left = 0;
            top = (screenHeight - scaledHeight) / 2;
            right = scaledWidth;
            bottom = screenHeight - top;

        } else if (screenWidth * imageHeight > screenHeight * imageWidth) {
            // Screen is wider than the image, fit by height
            scaledHeight = screenHeight;
            scaledWidth = (scaledHeight * imageWidth) / imageHeight;
            
            left = (screenWidth - scaledWidth) / 2;
            top = 0;
            right = screenWidth - left;
            bottom = scaledHeight;
        } else {
            // Screen fits image aspect ratio
            left = 0;
            top = 0;
            right = screenWidth;
            bottom = screenHeight;
            
        }
        return new RectF(left, top, right , bottom );
    }
    
}
