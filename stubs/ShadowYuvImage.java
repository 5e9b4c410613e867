/*
 * Stands in for the device's JPEG encoder behind YuvImage.compressToJpeg, which Robolectric 4.18.1
 * lacks (its call returns false and writes nothing). MainActivity.onPreview needs it to turn a
 * camera frame into a Bitmap. Registered for all tests by shadows= in robolectric.properties.
 * It converts the NV21 picture to RGB and writes the JPEG with javax.imageio.
 */
package stubs;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realObject;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Only NV21 is encoded here, so a YUY2 image gives false in this stub, unlike Android's
        // YuvImage, which also compresses YUY2.
        if (realObject.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = realObject.getYuvData();
        int[] strides = realObject.getStrides();
        int chroma = strides[0] * realObject.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * strides[0] + x] & 0xff;
                int at = chroma + (y / 2) * strides[1] + (x / 2) * 2;
                int v = (data[at] & 0xff) - 128;
                int u = (data[at + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
