/*
 * Draws placeholder media in memory: frame fills the image with one colour and adds a brighter
 * square, a third of the shorter side, whose left edge steps from 0 on the first frame to width -
 * side on the last (240 wide, 6 frames: 0, 32, 64, 96, 128, 160). jpeg writes frame 0 alone; gif
 * writes six looping frames; mp4 encodes thirty through a temporary file deleted afterwards.
 */
package stubserver;

import org.jcodec.api.awt.AWTSequenceEncoder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Media files of the replacement server (part of the stand-in for the app's servers): made in code
 * when first asked for, a solid background in the item's colour with a lighter square that moves
 * across the frames. JPEG and GIF through ImageIO, MP4 (H.264) through jcodec.
 */
final class StubMedia {

    static final int GIF_FRAMES = 6;
    static final int VIDEO_FPS = 10;
    static final int VIDEO_SECONDS = 3;

    private StubMedia() {
    }

    static BufferedImage frame(Color color, int width, int height, int index, int count) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        int side = Math.min(width, height) / 3;
        g.setColor(color.brighter().brighter());
        g.fillRect((width - side) * index / Math.max(1, count - 1), (height - side) / 2, side, side);
        g.dispose();
        return image;
    }

    static byte[] jpeg(Color color, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(frame(color, width, height, 0, 1), "jpg", out);
        return out.toByteArray();
    }

    /** An endlessly looping GIF of GIF_FRAMES frames, 1/10 s each. */
    static byte[] gif(Color color, int width, int height) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < GIF_FRAMES; i++) {
                BufferedImage image = frame(color, width, height, i, GIF_FRAMES);
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", "10");
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                if (i == 0) {
                    IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[]{1, 0, 0});
                    apps.appendChild(loop);
                    root.appendChild(apps);
                }
                meta.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** An H.264 MP4 of VIDEO_SECONDS seconds at VIDEO_FPS frames a second. */
    static byte[] mp4(Color color, int width, int height) throws IOException {
        File file = File.createTempFile("stub", ".mp4");
        try {
            AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, VIDEO_FPS);
            int count = VIDEO_FPS * VIDEO_SECONDS;
            for (int i = 0; i < count; i++) {
                encoder.encodeImage(frame(color, width, height, i, count));
            }
            encoder.finish();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }
}
