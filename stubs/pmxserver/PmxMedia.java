/*
 * Replacement for the PMX delivery server (part of pmxserver, see PmxServer): the media work of the
 * delivery server and its image CDN. It zips widget folders (the app unzips them, DownloadHelper /
 * ZipHelper), cuts covers out of the uncut cover images (CoverLinks "cover" / "cover_uncut") and
 * scales images the way the app asks the CDN to (ImageUtils.getSizedImageUrl: aspect, width,
 * height, quality, gravity).
 */
package pmxserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Zips, cut covers and scaled images of the PMX server replacement. */
final class PmxMedia {

    private static final long ZIP_ENTRY_TIME = 1767225600000L;
    private static final double COVER_CUT_MARGIN = 0.04;
    private static final int SCALED_CACHE_SIZE = 64;

    private final PmxData mData;
    private final Map<String, byte[]> mZips = new HashMap<>();
    private final Map<String, byte[]> mCutCovers = new HashMap<>();
    private final Map<String, byte[]> mScaled = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > SCALED_CACHE_SIZE;
        }
    };

    PmxMedia(PmxData data) {
        mData = data;
    }

    /** The bytes a file name of an edition stands for (a data file or a zipped folder). */
    byte[] editionFile(PmxData.Edition edition, String name) throws IOException {
        String path = edition.mFiles.get(name);
        if (path == null) {
            return null;
        }
        return path.startsWith("zip:") ? zip(path.substring(4)) : mData.read(path);
    }

    long editionFileSize(PmxData.Edition edition, String name) throws IOException {
        byte[] bytes = editionFile(edition, name);
        return bytes == null ? 0 : bytes.length;
    }

    /** A zip of the folder's files, the same bytes each time. */
    synchronized byte[] zip(String folder) throws IOException {
        byte[] cached = mZips.get(folder);
        if (cached != null) {
            return cached;
        }
        File dir = mData.file(folder);
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        collect(dir, "", names);
        Collections.sort(names);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : names) {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(ZIP_ENTRY_TIME);
            zip.putNextEntry(entry);
            zip.write(Files.readAllBytes(new File(dir, name).toPath()));
            zip.closeEntry();
        }
        zip.close();
        byte[] result = bytes.toByteArray();
        mZips.put(folder, result);
        return result;
    }

    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + "/", names);
            } else {
                names.add(prefix + file.getName());
            }
        }
    }

    /** The cover: the uncut cover image with its margins cut off. */
    synchronized byte[] cutCover(String uncutPath) throws IOException {
        byte[] cached = mCutCovers.get(uncutPath);
        if (cached != null) {
            return cached;
        }
        byte[] uncut = mData.read(uncutPath);
        if (uncut == null) {
            return null;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(uncut));
        if (image == null) {
            return uncut;
        }
        int dx = (int) Math.round(image.getWidth() * COVER_CUT_MARGIN);
        int dy = (int) Math.round(image.getHeight() * COVER_CUT_MARGIN);
        BufferedImage cut = draw(image, dx, dy, image.getWidth() - 2 * dx, image.getHeight() - 2 * dy,
                image.getWidth() - 2 * dx, image.getHeight() - 2 * dy);
        byte[] result = jpeg(cut, 60);
        mCutCovers.put(uncutPath, result);
        return result;
    }

    /**
     * The image scaled as the CDN does it. aspect "limit": shrink to fit width/height, never enlarge;
     * "fit": fit into width x height; "fill" and "topic": fill width x height and crop at the gravity.
     */
    synchronized byte[] scale(String key, byte[] source, int width, int height, String aspect, int quality, String gravity)
            throws IOException {
        String cacheKey = key + "|" + width + "|" + height + "|" + aspect + "|" + quality + "|" + gravity;
        byte[] cached = mScaled.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(source));
        if (image == null) {
            return null;
        }
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        String mode = aspect == null ? "limit" : aspect.toLowerCase(Locale.ROOT);
        BufferedImage result;
        if ((mode.equals("fill") || mode.equals("topic")) && width > 0 && height > 0) {
            double factor = Math.max(width / (double) sourceWidth, height / (double) sourceHeight);
            int cropWidth = (int) Math.min(sourceWidth, Math.round(width / factor));
            int cropHeight = (int) Math.min(sourceHeight, Math.round(height / factor));
            int[] origin = cropOrigin(gravity, sourceWidth - cropWidth, sourceHeight - cropHeight);
            result = draw(image, origin[0], origin[1], cropWidth, cropHeight, width, height);
        } else {
            double factor = 1;
            if (width > 0) {
                factor = width / (double) sourceWidth;
            }
            if (height > 0) {
                factor = width > 0 ? Math.min(factor, height / (double) sourceHeight) : height / (double) sourceHeight;
            }
            if (mode.equals("limit")) {
                factor = Math.min(factor, 1);
            }
            int targetWidth = Math.max(1, (int) Math.round(sourceWidth * factor));
            int targetHeight = Math.max(1, (int) Math.round(sourceHeight * factor));
            result = draw(image, 0, 0, sourceWidth, sourceHeight, targetWidth, targetHeight);
        }
        byte[] bytes = jpeg(result, quality <= 0 || quality > 100 ? 90 : quality);
        mScaled.put(cacheKey, bytes);
        return bytes;
    }

    private static int[] cropOrigin(String gravity, int spareX, int spareY) {
        String g = gravity == null ? "center" : gravity.toLowerCase(Locale.ROOT);
        int x = spareX / 2;
        int y = spareY / 2;
        if (g.contains("north") || g.contains("top")) {
            y = 0;
        } else if (g.contains("south") || g.contains("bottom")) {
            y = spareY;
        }
        if (g.contains("west") || g.contains("left")) {
            x = 0;
        } else if (g.contains("east") || g.contains("right")) {
            x = spareX;
        }
        return new int[]{x, y};
    }

    private static BufferedImage draw(BufferedImage source, int x, int y, int width, int height,
                                      int targetWidth, int targetHeight) {
        BufferedImage target = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.drawImage(source, 0, 0, targetWidth, targetHeight, x, y, x + width, y + height, null);
        graphics.dispose();
        return target;
    }

    private static byte[] jpeg(BufferedImage image, int quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream output = ImageIO.createImageOutputStream(bytes);
        try {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            output.close();
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    static String sha1Hex(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return hex(digest.digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
