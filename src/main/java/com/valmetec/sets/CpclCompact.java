package com.valmetec.sets;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a 1-bpp raster into a compact CPCL command by extracting the rectangular sub-regions
 * that actually contain ink, then drawing each one at its original position with CG graphics.
 * White space outside the regions is not sent at all.
 *
 * <p>Regions are only split along runs of blank rows or blank columns that span the whole region,
 * so no dark dot lies on such a cut line and separate regions never overlap. The decomposition
 * therefore reproduces the page exactly.
 */
final class CpclCompact {
    // Each extra region costs roughly a CG header (about 24 bytes) and only pays off when it skips
    // more than this many blank bytes.
    private static final int REGION_COMMAND_COST = 24;
    private static final int MAX_REGIONS = 32;

    private final byte[] data;
    private final int bytesPerRow;
    private final int height;
    private int parts;

    private CpclCompact(int bytesPerRow, int height, byte[] data) {
        this.bytesPerRow = bytesPerRow;
        this.height = height;
        this.data = data;
    }

    /** Complete CPCL program for a page already rendered as a 1-bpp raster (set bits are ink). */
    static byte[] command(int pageWidth, int height, int bytesPerRow, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ascii(out, "! 0 200 200 " + height + " 1\r\nPAGE-WIDTH " + pageWidth + "\r\n");
        for (int[] region : inkRegions(bytesPerRow, height, data)) {
            int w = region[2] - region[0] + 1;
            int h = region[3] - region[1] + 1;
            ascii(out, "CG " + w + " " + h + " " + region[0] * 8 + " " + region[1] + " ");
            for (int y = region[1]; y <= region[3]; y++) {
                out.write(data, y * bytesPerRow + region[0], w);
            }
            ascii(out, "\r\n");
        }
        ascii(out, "FORM\r\nPRINT\r\n");
        return out.toByteArray();
    }

    /** The ink bounding boxes, each as {x0, y0, x1, y1} in absolute page coordinates (x in bytes). */
    static List<int[]> inkRegions(int bytesPerRow, int height, byte[] data) {
        List<int[]> regions = new ArrayList<>();
        if (bytesPerRow <= 0 || height <= 0) return regions;
        CpclCompact compact = new CpclCompact(bytesPerRow, height, data);
        compact.parts = 1;
        compact.split(new int[] { 0, 0, bytesPerRow - 1, height - 1 }, regions);
        return regions;
    }

    private void split(int[] region, List<int[]> out) {
        int[] tight = trimmed(region);
        if (tight == null) return; // Nothing in this region is ink.
        // Each accepted cut turns one region into two, so parts counts regions and the output
        // never exceeds MAX_REGIONS; once that is reached, the remaining regions are emitted as
        // tight boxes.
        int[][] halves = parts < MAX_REGIONS ? bestCut(tight) : null;
        if (halves != null) {
            parts++;
            split(halves[0], out);
            split(halves[1], out);
        } else {
            out.add(tight);
        }
    }

    /** The tight rectangle around all ink in a region, or null when it is entirely white. */
    private int[] trimmed(int[] region) {
        // Starts from an empty range so a region without ink yields null; maxY can be assigned
        // directly because y only grows.
        int minX = region[2] + 1, maxX = region[0] - 1, minY = region[3] + 1, maxY = region[1] - 1;
        for (int y = region[1]; y <= region[3]; y++) {
            int row = y * bytesPerRow;
            for (int x = region[0]; x <= region[2]; x++) {
                if (data[row + x] != 0) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    maxY = y;
                }
            }
        }
        return maxX < minX ? null : new int[] { minX, minY, maxX, maxY };
    }

    /**
     * The most valuable full-width (horizontal) or full-height (vertical) blank separator, expressed
     * as the two bands it leaves behind, or null when no cut pays for itself. Only separators
     * spanning the whole region are considered, so the two halves do not overlap; a cut replaces
     * the best so far only when it skips strictly more blank bytes.
     */
    private int[][] bestCut(int[] region) {
        int width = region[2] - region[0] + 1;
        int areaHeight = region[3] - region[1] + 1;
        int[][] best = null;
        // A first cut must skip more than REGION_COMMAND_COST blank bytes, and later ones must
        // beat the best so far. Example: 3 blank rows in a 10-byte-wide region skip 30 bytes,
        // above 24, so they qualify.
        int bestValue = REGION_COMMAND_COST;

        int blankRows = 0;
        // The region is trimmed, so its first and last rows hold ink; only interior gaps end at a
        // non-blank row and get scored. The upper band ends at the last inked row before the gap.
        for (int y = region[1]; y <= region[3]; y++) {
            if (rowBlank(y, region[0], region[2])) {
                blankRows++;
                continue;
            }
            if (blankRows * width > bestValue) {
                bestValue = blankRows * width;
                best = new int[][] {
                    { region[0], region[1], region[2], y - blankRows - 1 },
                    { region[0], y, region[2], region[3] },
                };
            }
            blankRows = 0;
        }

        int blankCols = 0;
        // Columns are scored after rows with a strict comparison, so a horizontal cut wins a tie.
        for (int x = region[0]; x <= region[2]; x++) {
            if (columnBlank(x, region[1], region[3])) {
                blankCols++;
                continue;
            }
            if (blankCols * areaHeight > bestValue) {
                bestValue = blankCols * areaHeight;
                best = new int[][] {
                    { region[0], region[1], x - blankCols - 1, region[3] },
                    { x, region[1], region[2], region[3] },
                };
            }
            blankCols = 0;
        }

        return best;
    }

    private boolean rowBlank(int y, int x0, int x1) {
        int row = y * bytesPerRow;
        for (int x = x0; x <= x1; x++) if (data[row + x] != 0) return false;
        return true;
    }

    private boolean columnBlank(int x, int y0, int y1) {
        for (int y = y0; y <= y1; y++) if (data[y * bytesPerRow + x] != 0) return false;
        return true;
    }

    private static void ascii(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
