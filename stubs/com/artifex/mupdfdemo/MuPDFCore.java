/*
 * Stand-in for MuPDF's MuPDFCore (com.artifex.mupdfdemo, a native renderer that no registry serves),
 * written from this app's calls. It opens the PDF it is given (the bytes, or else the file), finds the
 * pages and their sizes by scanning the PDF's objects (/Type /Page with /MediaBox and /Rotate, inherited
 * from the page tree where a page has none; compressed object streams are inflated first), and draws
 * each page as a blank white sheet of that size. It renders no content.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MuPDFCore {

    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern TYPE_CATALOG = Pattern.compile("/Type\\s*/Catalog(?![A-Za-z])");
    private static final Pattern TYPE_OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm(?![A-Za-z])");
    private static final Pattern ROOT_PAGES = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*(?:\\[\\s*([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s*\\]|(\\d+)\\s+\\d+\\s+R)");
    private static final Pattern ARRAY_OF_FOUR = Pattern.compile(
            "\\[\\s*([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s*\\]");
    private static final Pattern ROTATE = Pattern.compile("/Rotate\\s+(-?\\d+)");
    private static final Pattern STREAM = Pattern.compile("stream\\r?\\n");
    private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");
    private static final Pattern FLATE = Pattern.compile("/FlateDecode");

    private static final PointF DEFAULT_PAGE_SIZE = new PointF(612f, 792f);

    private final String mFileName;
    private final List<PointF> mPageSizes;

    /** Lets a drawing in progress be stopped. */
    public class Cookie {

        private volatile boolean mIsAborted;

        public void abort() {
            mIsAborted = true;
        }

        boolean isAborted() {
            return mIsAborted;
        }

        /**
         * In this stub this only marks the cookie aborted, whereas the real Cookie frees its
         * native cookie here.
         */
        void destroy() {
            mIsAborted = true;
        }
    }

    /**
     * Only a document that starts with %PDF- gets any pages in this stub, and any other input
     * makes the constructor throw; the real MuPDFCore opens documents through its native library,
     * which also reads formats such as XPS and CBZ.
     */
    public MuPDFCore(Context context, String fileName, byte[] buffer) throws Exception {
        mFileName = fileName;
        byte[] pdf = buffer != null ? buffer : readFile(fileName);
        mPageSizes = readPageSizes(pdf);
        if (mPageSizes.isEmpty()) {
            throw new Exception("Cannot open document: " + fileName);
        }
    }

    private static byte[] readFile(String fileName) throws IOException {
        InputStream input = new FileInputStream(new File(fileName));
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    public String getFileName() {
        return mFileName;
    }

    public synchronized int countPages() {
        return mPageSizes.size();
    }

    /** The page's size in PDF points, as the page is shown (rotation applied). */
    public synchronized PointF getPageSize(int page) {
        PointF size = mPageSizes.get(page);
        return new PointF(size.x, size.y);
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
     * bitmap: white where the page is.
     */
    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
                         int patchW, int patchH, Cookie cookie) {
        paintPage(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, cookie);
    }

    /** Redraws the patch of the page into the bitmap it was drawn into before. */
    public void updatePage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
                           int patchW, int patchH, Cookie cookie) {
        paintPage(bm, page, pageW, pageH, patchX, patchY, patchW, patchH, cookie);
    }

    private void paintPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
                           int patchW, int patchH, Cookie cookie) {
        if (page < 0 || page >= countPages() || (cookie != null && cookie.isAborted())) {
            return;
        }
        Rect pageInPatch = new Rect(-patchX, -patchY, pageW - patchX, pageH - patchY);
        Rect drawn = new Rect(0, 0, Math.min(patchW, bm.getWidth()), Math.min(patchH, bm.getHeight()));
        if (!drawn.intersect(pageInPatch)) {
            return;
        }
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // This stub paints the page's part of the patch plain white and checks the cookie only
        // once, before drawing; the real MuPDFCore renders the page's text, images and annotations
        // into the bitmap and can be aborted through the cookie while it draws.
        new Canvas(bm).drawRect(drawn, white);
    }

    /**
     * Empty in this stub, so the core stays usable afterwards; the real onDestroy frees the native
     * document.
     */
    public synchronized void onDestroy() {
    }

    private static List<PointF> readPageSizes(byte[] pdf) {
        List<PointF> sizes = new ArrayList<PointF>();
        String text = new String(pdf, LATIN_1);
        if (!text.startsWith("%PDF-")) {
            return sizes;
        }

        Map<Integer, String> objects = readObjects(text);
        for (Integer number : getPageObjectNumbers(objects)) {
            sizes.add(readPageSize(objects, objects.get(number)));
        }
        return sizes;
    }

    private static Map<Integer, String> readObjects(String text) {
        Map<Integer, String> objects = new TreeMap<Integer, String>();
        Matcher matcher = OBJECT.matcher(text);
        while (matcher.find()) {
            objects.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
        }

        List<String> objectStreams = new ArrayList<String>();
        for (String body : objects.values()) {
            if (TYPE_OBJECT_STREAM.matcher(body).find()) {
                objectStreams.add(body);
            }
        }
        for (String body : objectStreams) {
            readObjectStream(body, objects);
        }
        return objects;
    }

    /** Adds the objects that a compressed object stream (/Type /ObjStm, /FlateDecode) holds. */
    private static void readObjectStream(String body, Map<Integer, String> objects) {
        Matcher streamStart = STREAM.matcher(body);
        Matcher first = FIRST.matcher(body);
        int end = body.lastIndexOf("endstream");
        if (!FLATE.matcher(body).find() || !streamStart.find() || !first.find() || end < streamStart.end()) {
            return;
        }
        // Stream bytes are inflated as stored, with no decryption, so in an encrypted PDF an
        // object stream may fail to inflate and the pages it holds are not found; MuPDF decrypts
        // such streams before decoding them.
        String content = inflate(body.substring(streamStart.end(), end).getBytes(LATIN_1));
        int firstOffset = Integer.parseInt(first.group(1));
        if (content == null || firstOffset > content.length()) {
            return;
        }

        String[] header = content.substring(0, firstOffset).trim().split("\\s+");
        for (int i = 0; i + 1 < header.length; i += 2) {
            int start = firstOffset + Integer.parseInt(header[i + 1]);
            int stop = i + 3 < header.length ? firstOffset + Integer.parseInt(header[i + 3]) : content.length();
            if (start <= stop && stop <= content.length()) {
                objects.put(Integer.parseInt(header[i]), content.substring(start, stop));
            }
        }
    }

    private static String inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(chunk);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                output.write(chunk, 0, count);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        return new String(output.toByteArray(), LATIN_1);
    }

    /** The page objects in the order of the page tree, or in object order where the tree can't be read. */
    private static List<Integer> getPageObjectNumbers(Map<Integer, String> objects) {
        Set<Integer> pages = new HashSet<Integer>();
        List<Integer> pagesInObjectOrder = new ArrayList<Integer>();
        for (Map.Entry<Integer, String> entry : objects.entrySet()) {
            if (TYPE_PAGE.matcher(entry.getValue()).find()) {
                pages.add(entry.getKey());
                pagesInObjectOrder.add(entry.getKey());
            }
        }

        List<Integer> pagesInTreeOrder = new ArrayList<Integer>();
        for (String body : objects.values()) {
            Matcher rootPages = ROOT_PAGES.matcher(body);
            if (TYPE_CATALOG.matcher(body).find() && rootPages.find()) {
                collectPages(objects, Integer.parseInt(rootPages.group(1)), pages, pagesInTreeOrder, new HashSet<Integer>());
                break;
            }
        }
        return pagesInTreeOrder.size() == pages.size() ? pagesInTreeOrder : pagesInObjectOrder;
    }

    private static void collectPages(Map<Integer, String> objects, int number, Set<Integer> pages,
                                     List<Integer> result, Set<Integer> visited) {
        String body = objects.get(number);
        if (body == null || !visited.add(number)) {
            return;
        }
        if (pages.contains(number)) {
            result.add(number);
            return;
        }
        Matcher kids = KIDS.matcher(body);
        if (kids.find()) {
            Matcher reference = REFERENCE.matcher(kids.group(1));
            while (reference.find()) {
                collectPages(objects, Integer.parseInt(reference.group(1)), pages, result, visited);
            }
        }
    }

    private static PointF readPageSize(Map<Integer, String> objects, String page) {
        PointF size = null;
        int rotation = 0;
        boolean isRotationFound = false;
        Set<String> visited = new HashSet<String>();

        for (String node = page; node != null && visited.add(node); node = getParent(objects, node)) {
            if (size == null) {
                size = readMediaBox(objects, node);
            }
            Matcher rotate = ROTATE.matcher(node);
            if (!isRotationFound && rotate.find()) {
                rotation = Integer.parseInt(rotate.group(1));
                isRotationFound = true;
            }
        }

        if (size == null) {
            size = new PointF(DEFAULT_PAGE_SIZE.x, DEFAULT_PAGE_SIZE.y);
        }
        if (Math.abs(rotation) % 180 == 90) {
            size = new PointF(size.y, size.x);
        }
        return size;
    }

    private static String getParent(Map<Integer, String> objects, String node) {
        Matcher parent = PARENT.matcher(node);
        return parent.find() ? objects.get(Integer.parseInt(parent.group(1))) : null;
    }

    private static PointF readMediaBox(Map<Integer, String> objects, String node) {
        Matcher mediaBox = MEDIA_BOX.matcher(node);
        if (!mediaBox.find()) {
            return null;
        }
        Matcher box = mediaBox;
        if (mediaBox.group(5) != null) {
            String array = objects.get(Integer.parseInt(mediaBox.group(5)));
            box = array == null ? null : ARRAY_OF_FOUR.matcher(array);
            if (box == null || !box.find()) {
                return null;
            }
        }
        float x0 = Float.parseFloat(box.group(1));
        float y0 = Float.parseFloat(box.group(2));
        float x1 = Float.parseFloat(box.group(3));
        float y1 = Float.parseFloat(box.group(4));
        return new PointF(Math.abs(x1 - x0), Math.abs(y1 - y0));
    }
}
