/*
 * Checks CpclCompact.command, which turns a 1-bit page stored row by row into a CPCL job whose CG
 * bitmap regions cover only the inked areas. Simple pages are checked against the expected header
 * and region headers as text. Corner and scattered pages are parsed back into a page with render
 * and compared byte for byte.
 */
package com.valmetec.sets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Test;

public class CpclCompactTest {
    /**
     * The page is 10 bytes (80 dots) wide, matching the width passed to command, and 100 rows
     * tall.
     */
    private static final int BYTES_PER_ROW = 10, HEIGHT = 100;

    @Test
    public void twoInkedBlocksApartBecomeTwoRegionsAtTheirPlaces() {
        byte[] page = new byte[BYTES_PER_ROW * HEIGHT];
        // Byte columns 1–2 over rows 5–9 make a region 2 bytes wide and 5 rows high, at dot x 8
        // and row 5: hence CG 2 5 8 5.
        fill(page, 1, 5, 2, 9);
        // Columns 6–8 over rows 60–69 make a region 3 bytes by 10 rows, at dot x 6·8 = 48 and row
        // 60.
        fill(page, 6, 60, 8, 69);
        String command = new String(CpclCompact.command(80, HEIGHT, BYTES_PER_ROW, page), StandardCharsets.ISO_8859_1);
        // Splitting with limit -1 keeps trailing pieces, so the number of pieces minus one counts
        // every CG occurrence.
        assertEquals(2, command.split("CG ", -1).length - 1);
        assertEquals(0, command.indexOf("! 0 200 200 100 1\r\nPAGE-WIDTH 80\r\nCG 2 5 8 5 "));
        assertTrue(command.contains("\r\nCG 3 10 48 60 "));
        assertTrue(command.endsWith("\r\nFORM\r\nPRINT\r\n"));
    }

    @Test
    public void blankPageSendsNoRegion() {
        byte[] command = CpclCompact.command(80, HEIGHT, BYTES_PER_ROW, new byte[BYTES_PER_ROW * HEIGHT]);
        assertEquals("! 0 200 200 100 1\r\nPAGE-WIDTH 80\r\nFORM\r\nPRINT\r\n", new String(command, StandardCharsets.US_ASCII));
    }

    @Test
    public void pagesAreReproducedExactly() {
        byte[] corners = new byte[BYTES_PER_ROW * HEIGHT];
        corners[0] = (byte) 0x80;
        corners[BYTES_PER_ROW - 1] = 1;
        corners[(HEIGHT - 1) * BYTES_PER_ROW] = (byte) 0x80;
        corners[HEIGHT * BYTES_PER_ROW - 1] = 1;
        // Ink in all four corners puts regions on the first and last byte columns and rows, where
        // a wrong width or row count would show.
        assertArrayEquals(corners, render(CpclCompact.command(80, HEIGHT, BYTES_PER_ROW, corners)));
        // Scattered ink needs more cuts than the 32-region cap allows.
        byte[] scattered = new byte[BYTES_PER_ROW * HEIGHT];
        // Seed 7 makes the scattered pattern identical on every run. Each value is 1–255, so every
        // chosen byte carries ink.
        Random random = new Random(7);
        for (int dot = 0; dot < 60; dot++) scattered[random.nextInt(scattered.length)] = (byte) (1 + random.nextInt(255));
        assertArrayEquals(scattered, render(CpclCompact.command(80, HEIGHT, BYTES_PER_ROW, scattered)));
    }

    private static void fill(byte[] page, int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) page[y * BYTES_PER_ROW + x] = (byte) 0xff;
    }

    /** Paints each CG region of a command onto a blank page, as the printer would. */
    private static byte[] render(byte[] command) {
        byte[] page = new byte[BYTES_PER_ROW * HEIGHT];
        String text = new String(command, StandardCharsets.ISO_8859_1);
        // Searching for the line break before CG skips the job header and finds each region in
        // order.
        for (int at = text.indexOf("\r\nCG "); at >= 0; at = text.indexOf("\r\nCG ", at)) {
            // The header fields are width in bytes, height in rows, x in dots and y in rows. Limit
            // 5 leaves the binary data untouched in the fifth piece.
            String[] header = text.substring(at + 5).split(" ", 5);
            int w = Integer.parseInt(header[0]), h = Integer.parseInt(header[1]);
            // x is divided by 8 to turn the dot offset back into a byte column.
            int x = Integer.parseInt(header[2]) / 8, y = Integer.parseInt(header[3]);
            // at + 5 skips the line break and "CG ", then the four numbers and their four trailing
            // spaces are skipped, which lands on the first data byte.
            int data = at + 5 + header[0].length() + header[1].length() + header[2].length() + header[3].length() + 4;
            for (int row = 0; row < h; row++) System.arraycopy(command, data + row * w, page, (y + row) * BYTES_PER_ROW + x, w);
            // Searching resumes after the data, so bitmap bytes that happen to spell a CG header
            // are never read as one.
            at = data + w * h;
        }
        return page;
    }
}
