package com.peltalor.planting;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads a gold number of up to three digits from shape alone. It decides only 6 versus 9, by the
 * position of the single enclosed hole; other digits become '?'.
 */
final class CoinSixNineShape {
    static final class Part {
        final Rect box; final int id, count;
        Part(Rect box, int id, int count) { this.box = box; this.id = id; this.count = count; }
    }

    final String pattern;
    private CoinSixNineShape(String pattern) { this.pattern = pattern; }

    static CoinSixNineShape read(Bitmap src, Rect area) {
        // The long product avoids int overflow, and the 300,000-pixel cap bounds the four
        // per-pixel arrays.
        if (area == null || !new Rect(0, 0, src.getWidth(), src.getHeight()).contains(area)
                || area.width() < 3 || area.height() < 12 || (long) area.width() * area.height() > 300_000)
            return null;
        int width = area.width(), height = area.height(), length = width * height;
        int[] pixels = new int[length], labels = new int[length], stack = new int[length];
        boolean[] gold = new boolean[length]; src.getPixels(pixels, 0, width, area.left, area.top, width, height);
        int goldPixels = 0; for (int i = 0; i < length; i++) if (CoinHudReader.gold(pixels[i])) { gold[i] = true; goldPixels++; }
        List<Part> parts = new ArrayList<>(); int id = 0, maxPart = 0, maxHeight = 0;
        for (int start = 0; start < length; start++) {
            // Labels start at 1, so 0 means unvisited. Pixels are labelled when pushed, so each
            // enters the stack once and length entries suffice; reading the stack front to back
            // gives an 8-connected breadth-first fill.
            if (!gold[start] || labels[start] != 0) continue; int top = 0; stack[top] = start; id++; labels[start] = id;
            Rect box = new Rect(start % width, start / width, start % width + 1, start / width + 1); int count = 0;
            for (int v = 0; v < top + 1; v++) { int p = stack[v], x = p % width, y = p / width; count++;
                box.union(x, y, x + 1, y + 1);
                for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) { int xx = x + dx, yy = y + dy;
                    if (xx>=0&&yy>=0&&xx<width&&yy<height){int q=yy*width+xx; if(gold[q]&&labels[q]==0){labels[q]=id; stack[++top]=q;}} } }
            parts.add(new Part(box, id, count)); maxHeight = Math.max(maxHeight, box.height()); maxPart = Math.max(maxPart, count);
        }
        if (maxHeight < 12) return null; List<Part> tall = new ArrayList<>(); int kept = 0;
        // A digit is a part at least 80% as tall as the tallest part and holding at least 8% of
        // the largest part's pixels.
        for (Part part : parts) if (part.box.height() >= maxHeight * .80f && part.count >= maxPart * .08f) { tall.add(part); kept += part.count; }
        // Gold pixels outside the kept parts may number at most max(2, 2.5% of all gold pixels).
        // More than that rejects the area.
        if (tall.isEmpty() || tall.size() > 3 || goldPixels - kept > Math.max(2f, goldPixels * .025f)) return null;
        tall.sort(Comparator.comparingInt(p -> p.box.left)); StringBuilder digits = new StringBuilder(); Rect last = null;
        // A part touching the area border is rejected. Digits must not overlap, and gaps must stay
        // within 60% of the tallest height.
        for (Part part : tall) { Rect b = part.box; if (b.left < 1 || b.top < 1 || b.right >= width || b.bottom >= height
                || b.width() > b.height() * 1.10f || (last != null && (b.left < last.right || b.left - last.right > maxHeight * .60f))) return null;
            digits.append(classify(part, labels, pixels, width)); last = b; }
        // Without a 6 or 9 the result is null.
        String result = digits.toString(); return result.indexOf('6') < 0 && result.indexOf('9') < 0 ? null : new CoinSixNineShape(result);
    }
    private static char classify(Part part, int[] labels, int[] pixels, int imageWidth) {
        Rect r = part.box; int width = r.width(), height = r.height(), area = width * height;
        if (width < .45f * height || width > .95f * height
                || part.count < .25f * area || part.count > .70f * area) return '?';
        boolean[] body = new boolean[area]; int stack[] = new int[area], top = -1, upper = 0, lower = 0;
        for (int y=0; y<height; y++) for (int x=0; x<width; x++) if (labels[(r.top+y)*imageWidth+r.left+x] == part.id) {
            // upper and lower count ink in the top and bottom 23% of rows. A 6 is heavier below, a
            // 9 above.
            body[y*width+x] = true; if (y < height*.23f) upper++; if (y >= height - height*.23f) lower++;
        }
        int holes = 0, holePixels = 0, holeX0=width, holeY0=height, holeX1=-1, holeY1=-1, holeBright=0; long centerSum=0;
        // Flood the background regions; visited pixels are marked in body so each region is walked once.
        for (int s = 0; s < area; s++) if (!body[s]) {
            top = -1; stack[++top] = s; body[s] = true; int count=0,x0=width,y0=height,x1=-1,y1=-1,bright=0; long sum=0; boolean edge=false;
            while (top >= 0) { int point=stack[top--], x=point%width, y=point/width; count++; sum+=y; x0=Math.min(x0,x); y0=Math.min(y0,y); x1=Math.max(x1,x); y1=Math.max(y1,y);
                int p=pixels[(r.top+y)*imageWidth+r.left+x]; if(Color.red(p)>205&&Color.green(p)>205&&Color.blue(p)>205) bright++;
                if(x==0||y==0||x==width-1||y==height-1) edge=true;
                for (int dy=-1; dy<=1; dy++) for (int dx=-1; dx<=1; dx++) {
                    int xx=x+dx,yy=y+dy; if(xx>=0&&yy>=0&&xx<width&&yy<height&&!body[yy*width+xx]){body[yy*width+xx]=true;stack[++top]=yy*width+xx;}}}
            // Regions touching the box edge are not holes, and enclosed specks under max(3, 1.5%
            // of the box) are ignored.
            if(!edge&&count>=Math.max(3f,area*.015f)){holes++; holePixels=count; holeX0=x0; holeY0=y0; holeX1=x1; holeY1=y1; holeBright=bright; centerSum=sum;}
        }
        // Requires exactly one hole that is bright inside, roughly square and filling its own box.
        if(holes!=1||holePixels<area*.065f||holePixels>area*.24f||holeBright<holePixels*.80f
                || holeX1-holeX0+1<(holeY1-holeY0+1)*.70f || holeX1-holeX0+1>(holeY1-holeY0+1)*1.40f
                || holePixels<(holeX1-holeX0+1)*(holeY1-holeY0+1)*.68f) return '?';
        // This is the hole's mean row as a fraction of height. A hole centred on row 13 of 20
        // gives 0.65, inside the 6 range.
        float position = (centerSum / (float) holePixels) / height;
        if (position >= .60f && position <= .77f && upper < lower * .65f) return '6';
        if (position >= .23f && position <= .40f && lower < upper * .65f) return '9';
        return '?';
    }
    /**
     * Keeps OCR digits where the shape gave '?', and replaces only positions where OCR read 6 or
     * 9: pattern "?6" with OCR 19 gives 16. Returns -1 on a length mismatch, a conflicting digit
     * or a value above 300.
     */
    int correct(int ocrValue) {
        String ocr = String.valueOf(ocrValue);
        if (ocrValue < 0 || ocr.length() != pattern.length()) return -1;
        StringBuilder result = new StringBuilder(ocr);
        for (int i=0; i<ocr.length(); i++) {
            if (pattern.charAt(i) == '?') continue;
            if (ocr.charAt(i) != '6' && ocr.charAt(i) != '9') return -1;
            result.setCharAt(i, pattern.charAt(i));
        }
        int value = Integer.parseInt(result.toString());
        return value <= 300 ? value : -1;
    }
    /**
     * Needs every digit decided. "696" exceeds 300 and gives -1.
     */
    int completeValue() {
        if (pattern.indexOf('?') >= 0) return -1;
        int value = Integer.parseInt(pattern);
        return value <= 300 ? value : -1;
    }
}
