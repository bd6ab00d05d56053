/*
 * Prints through the Printer2 singleton and checks what K21Sim put on its paper. It reads the
 * paper height, the count of inked dots per row (ink), the first and last inked column in a row
 * range (span), the row ranges of inked bands (bandRows) and the decoded barcodes. Each test
 * queues content with append calls, sends it with startPrint or a print call, then checks
 * positions in dots on a 384-dot line, where 383 is the last column. start resets K21Sim and
 * clears the paper-lack buffer before each test because the singleton keeps queued content and
 * settings; tests that change spacing, reverse or inversion set them back in finally blocks.
 */
package com.evretec.smartposapi.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.evretec.exception.SDKException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import k21stub.K21Sim;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Printer2's jobs, each called as an app calls it, printing on the K21 stand-in's paper.
 */
@RunWith(RobolectricTestRunner.class)
public class Printer2Test {

	/**
	 * One shared instance for every test, so whatever a test leaves queued or set carries into the
	 * next unless it is reset.
	 */
	private final Printer2 printer = Printer2.getInstance();

	@Before
	public void start() {
		K21Sim.reset();
		printer.clearPaperLackPrintBuffer();
	}

	@After
	public void stop() {
		K21Sim.reset();
	}

	static Bitmap block(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid bitmap: 0xFF000000 prints every dot, white prints none.
		b.eraseColor(color);
		return b;
	}

	/** @return the paper's height in rows, 0 when none was printed */
	public static int height() throws Exception {
		BufferedImage paper = K21Sim.paper();
		// K21Sim.paper stays null until something is printed, which gives 0 here.
		return paper == null ? 0 : paper.getHeight();
	}

	/** @return the most black dots in one of rows y0 to y1 - 1 */
	private static int longestRow(int[] ink, int y0, int y1) {
		// For ink {3, 10, 7} and rows 0 to 3 this gives 10; an empty range gives 0.
		int longest = 0;
		for (int y = y0; y < y1; y++) {
			longest = Math.max(longest, ink[y]);
		}
		return longest;
	}

	private static TextEntity text(String s, FontLattice size, Align align) {
		return new TextEntity(s, size, false, align);
	}

	@Test
	public void receipt() throws Exception {
		printer.appendTextEntity2(new TextEntity("RECEIPT", FontLattice.THIRTY_TWO, true, Align.CENTER));
		TextEntity u = text("Paid by card", FontLattice.TWENTY_FOUR, Align.LEFT);
		u.isUnderLined = true;
		printer.appendTextEntity2(u);
		assertEquals(0, printer.appendBarCode(300, 60, 40, 0, 2, "20240501"));
		QrCodeEntity qr = new QrCodeEntity();
		qr.width = 150;
		qr.height = 150;
		qr.barcode = "https://example.org/r/1";
		assertEquals(0, printer.appendQrCodeWithText(qr, null, 0, text("Scan me", FontLattice.TWENTY_FOUR, Align.LEFT), 10,
				Align.CENTER));
		assertEquals(0, printer.appendImage(block(100, 40, 0xFF000000), Align.RIGHT));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		assertEquals(PrintRespCode.Print_Success, printer.printBlack());

		List<int[]> b = K21Sim.bandRows();
		// Bands come in print order: the bold title, the underlined line, the barcode's rows and
		// then the QR code.
		int[] title = K21Sim.span(b.get(0)[0], b.get(0)[1]);
		// Centring shows as the first and last inked columns adding up to about 383, e.g. 100 and
		// 283, with up to 4 dots of slack.
		assertTrue(Math.abs(title[0] + title[1] - 383) <= 4);
		int[] ink = K21Sim.ink();
		// Some row in the first 22 of the second band is more than 120 dots long, which the test
		// takes for the underline.
		assertTrue(longestRow(ink, b.get(1)[0], b.get(1)[0] + 22) > 120); // the underline
		// The barcode is decoded from the rows between 28 below the underlined line's start and
		// the end of the third band.
		assertEquals("20240501", K21Sim.decode(b.get(1)[0] + 28, b.get(2)[1]));
		int[] qrRows = b.get(3);
		assertTrue(qrRows[1] - qrRows[0] > 140);
		assertEquals("https://example.org/r/1", K21Sim.decode(qrRows[0], qrRows[1]));
		assertTrue(K21Sim.span(qrRows[0], qrRows[1])[1] > 240); // the text beside it, 24 dots
		// The paper ends with printBlack's 38 full rows; above them lie the image's 40 rows.
		int end = ink.length;
		assertEquals(384, ink[end - 1]);
		assertEquals(384, ink[end - 38]);
		// Right alignment puts the 100-dot image at columns 384 - 100 = 284 to 383, and the row
		// above it holds no ink.
		assertArrayEquals(new int[]{284, 383}, K21Sim.span(end - 78, end - 38)); // the image, right
		assertEquals(100, ink[end - 78]);
		assertEquals(0, ink[end - 79]);
	}

	@Test
	public void textEntities() throws Exception {
		printer.appendTextEntity2(text("small", FontLattice.SIXTEEN, Align.LEFT));
		TextEntity t = text("tall", FontLattice.TWENTY_FOUR, Align.LEFT);
		t.multipleHeight = 2;
		printer.appendTextEntity2(t);
		t = text("struck through", FontLattice.TWENTY_FOUR, Align.LEFT);
		t.lineThrough = 1;
		t.isItalic = true;
		printer.appendTextEntity2(t);
		t = text("offset", FontLattice.TWENTY_FOUR, Align.LEFT);
		t.offset = 100;
		printer.appendTextEntity2(t);
		printer.appendTextEntity2(text("L", FontLattice.TWENTY_FOUR, Align.LEFT));
		t = text("R", FontLattice.TWENTY_FOUR, Align.RIGHT);
		t.isLineBreak = false;
		printer.appendTextEntity2(t);
		printer.appendTextEntity2(text("\u0645\u0631\u062d\u0628\u0627", FontLattice.TWENTY_FOUR, Align.RIGHT));
		// setFontsDefineByApp takes a TrueType file from the host's file system, and the
		// APP_SELF_DEFINE entity below draws with that face.
		printer.setFontsDefineByApp(null, null, "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf");
		t = new TextEntity("llllll", FontType.APP_SELF_DEFINE, FontType.APP_SELF_DEFINE, FontLattice.TWENTY_FOUR, false,
				Align.LEFT, true);
		printer.appendTextEntity2(t);
		printer.appendTextEntity2(text("llllll", FontLattice.TWENTY_FOUR, Align.LEFT));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());

		List<int[]> b = K21Sim.bandRows();
		// Eight bands for nine entities: "R" has isLineBreak false, so it shares the "L" band.
		assertEquals(8, b.size());
		// A 16-lattice line is under 14 rows high, and the double-height line is over 30.
		assertTrue(b.get(0)[1] - b.get(0)[0] < 14);
		assertTrue(b.get(1)[1] - b.get(1)[0] > 30);
		int[] ink = K21Sim.ink();
		int[] struck = K21Sim.span(b.get(2)[0], b.get(2)[1]);
		// The strike-through makes one row cover more than nine tenths of the text's inked width.
		assertTrue(longestRow(ink, b.get(2)[0], b.get(2)[1]) > (struck[1] - struck[0]) * 9 / 10);
		assertTrue(K21Sim.span(b.get(3)[0], b.get(3)[1])[0] >= 100);
		int[] lr = K21Sim.span(b.get(4)[0], b.get(4)[1]);
		// The "L" sits at the left edge and the "R" at the right edge of the same band.
		assertTrue(lr[0] < 5 && lr[1] > 375);
		int[] arabic = K21Sim.span(b.get(5)[0], b.get(5)[1]);
		// The right-aligned Arabic starts past column 250 and reaches the right edge.
		assertTrue(arabic[0] > 250 && arabic[1] > 375);
		int mono = K21Sim.span(b.get(6)[0], b.get(6)[1])[1];
		// In the monospaced face "llllll" reaches more than twice as far right as in the default
		// face.
		assertTrue(mono > 2 * K21Sim.span(b.get(7)[0], b.get(7)[1])[1]);
	}

	@Test
	public void lastCharacterWrapped() throws Exception {
		Paint paint = new Paint(); // the default face, as the text's
		paint.setTextSize(24);
		// Counts how many '0's at text size 24 in the default face fit in 384 dots; one more '0'
		// must then wrap.
		String full = "0".repeat((int) (384 / paint.measureText("0")));
		printer.appendTextEntity2(text(full + "0", FontLattice.TWENTY_FOUR, Align.RIGHT));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		List<int[]> b = K21Sim.bandRows();
		assertEquals(2, b.size());
		int[] wrapped = K21Sim.span(b.get(1)[0], b.get(1)[1]);
		// The wrapped '0' is right-aligned on its own band, so it starts past 360.
		assertTrue(wrapped[0] > 360 && wrapped[1] > 375);
	}

	@Test
	public void arabicLineDrawnOnce() throws Exception {
		String mixed = "Total 12: \u0645\u0631\u062d\u0628\u0627";
		printer.appendTextEntity2(text(mixed, FontLattice.TWENTY_FOUR, Align.LEFT));
		printer.appendTextEntity2(text(mixed, FontLattice.TWENTY_FOUR, Align.RIGHT));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		List<int[]> b = K21Sim.bandRows();
		assertEquals(2, b.size());
		// The two widths are compared; a line drawn twice would make one band wider than the
		// other.
		int[] left = K21Sim.span(b.get(0)[0], b.get(0)[1]);
		int[] right = K21Sim.span(b.get(1)[0], b.get(1)[1]);
		// drawn once, whole, at either side: the Latin text is not also drawn on its own
		assertTrue(right[1] > 375 && Math.abs(right[1] - right[0] - (left[1] - left[0])) <= 2);
	}

	@Test
	public void layoutSettings() throws Exception {
		try {
			printer.appendTextEntity2(text("ab", FontLattice.TWENTY_FOUR, Align.LEFT));
			printer.startPrint();
			// plain is how far the bare "ab" reaches; h is the height before the spaced lines are
			// printed.
			int plain = K21Sim.span(0, height())[1];
			int h = height();
			printer.setLineSpace(20);
			assertTrue(printer.setWordSpacing(12));
			// 12 is accepted; 337 is refused and leaves 12 in force.
			assertFalse(printer.setWordSpacing(337));
			printer.appendTextEntity2(text("ab", FontLattice.TWENTY_FOUR, Align.LEFT));
			printer.appendTextEntity2(text("ab", FontLattice.TWENTY_FOUR, Align.CENTER));
			printer.startPrint();
			List<int[]> b = K21Sim.bandRows();
			assertEquals(3, b.size());
			// With line space 20, the gap between the second and third bands is at least 20 rows.
			assertTrue(b.get(2)[0] - b.get(1)[1] >= 20);
			// Word spacing 12 makes the left-aligned "ab" reach at least 12 dots farther than
			// plain.
			assertTrue(K21Sim.span(h, b.get(1)[1])[1] >= plain + 12);
			int[] centred = K21Sim.span(b.get(2)[0], b.get(2)[1]);
			// The centred "ab" is placed as if 12 dots wider than its ink, so its ends add up to
			// about 371.
			assertTrue(Math.abs(centred[0] + centred[1] + 12 - 383) <= 3);
			printer.setLineSpace(0);
			printer.setWordSpacing(0);
			h = height();
			printer.appendTextEntity2(printer.getSeparatorLinetEntity());
			printer.startPrint();
			int[] dashes = K21Sim.span(h, height());
			// The separator entity is a centred line of more than 200 dots.
			assertTrue(dashes[1] - dashes[0] > 200 && Math.abs(dashes[0] + dashes[1] - 383) <= 3);
			h = height();
			printer.setReverse(true);
			printer.appendImage(block(20, 10, 0xFFFFFFFF));
			printer.startPrint();
			// With reverse on, the white 20-by-10 image prints as ink at columns 0 to 19.
			assertArrayEquals(new int[]{0, 19}, K21Sim.span(h, h + 10));
			printer.setReverse(false);
			h = height();
			printer.setInversion(true);
			printer.appendTextEntity2(text("L", FontLattice.TWENTY_FOUR, Align.LEFT));
			printer.startPrint();
			// With inversion on, the left-aligned "L" prints at the right edge.
			assertTrue(K21Sim.span(h, height())[0] > 360); // turned half round
		} finally {
			printer.setLineSpace(0);
			printer.setWordSpacing(0);
			printer.setReverse(false);
			printer.setInversion(false);
		}
		byte[] png = Printer2.Bitmap2Bytes(block(10, 20, 0xFF000000));
		// Bitmap2Bytes gives PNG bytes that decode to the same 20-row height.
		assertEquals(20, android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
		// saveBitmap writes the named file in the external storage directory; the test checks it
		// is not empty and then deletes it.
		Printer2.saveBitmap(block(10, 20, 0xFF000000), "printer2test.jpg");
		File saved = new File(android.os.Environment.getExternalStorageDirectory(), "printer2test.jpg");
		assertTrue(saved.length() > 0);
		saved.delete();
	}

	@Test
	public void freeTypeText() throws Exception {
		TextEntity t = text("centre", FontLattice.TWENTY_FOUR, Align.CENTER);
		t.isUnderLined = true;
		assertEquals(0, printer.appendTextEntity(t));
		assertEquals(0, printer.appendPrnStr("bold 48", FontLattice.FORTY_EIGHT, true));
		// A null entity returns -9999 and queues nothing.
		assertEquals(-9999, printer.appendTextEntity(null));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		int[] ink = K21Sim.ink();
		// 24 rows of text, one underline row, then 48 rows of the bold line.
		assertEquals(24 + 1 + 48, ink.length);
		assertEquals(72, ink[24]); // 6 cells of 12 dots
		// "centre" is 6 cells of 12, 72 dots, centred at (384 - 72) / 2 = 156, so it ends at 156 +
		// 71 = 227.
		assertArrayEquals(new int[]{156, 227}, K21Sim.span(24, 25));
		// The seven characters of "bold 48" reach past 7 * 24 - 12 = 156.
		assertTrue(K21Sim.span(25, 73)[1] > 7 * 24 - 12);
	}

	@Test
	public void freeTypeLastCharacterWrapped() throws Exception {
		TextEntity t = text("0".repeat(32) + "1", FontLattice.TWENTY_FOUR, Align.RIGHT); // 32 cells of 12 fit
		assertEquals(0, printer.appendTextEntity(t));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		assertEquals(48, height());
		int[] wrapped = K21Sim.span(24, 48);
		// 32 cells of 12 fill all 384 dots, so the "1" goes to rows 24 to 48, right-aligned at
		// columns 372 to 383.
		assertTrue(wrapped != null && wrapped[0] >= 372 && wrapped[1] <= 383); // at the right edge
	}

	@Test
	public void images() throws Exception {
		// A 500-dot-wide image is scaled to the 384-dot line: 50 * 384 / 500 = 38.4 gives 38 rows.
		assertEquals(0, printer.appendImage(block(500, 50, 0xFF000000)));
		assertEquals(0, printer.appendImage(50, 100, 10, block(100, 10, 0xFF000000)));
		// The gray 0x96 image is not printed at threshold 100 but is printed at threshold 200.
		assertEquals(0, printer.appendImage(0, 100, 10, block(100, 10, 0xFF969696), 100));
		assertEquals(0, printer.appendImage(0, 100, 10, block(100, 10, 0xFF969696), 200));
		// Centring 100 dots gives (384 - 100) / 2 = 142, so columns 142 to 241.
		assertEquals(0, printer.appendImage(block(100, 10, 0xFF000000), Align.CENTER));
		// Offset 300 plus width 100 passes 384, so the image is refused and not queued.
		assertEquals(Printer2.APPEND_RESULT_WIDTH_OVERFLOW, printer.appendImage(300, 100, 10, block(100, 10, 0xFF000000)));
		assertEquals(Printer2.APPEND_RESULT_IMAGE_DATA_NULL, printer.appendImage(null));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		int[] ink = K21Sim.ink();
		// 38 scaled rows plus four 10-row images; the two refused images add nothing.
		assertEquals(38 + 40, ink.length); // 500x50 scaled to 384x38
		assertEquals(384, ink[37]);
		assertArrayEquals(new int[]{50, 149}, K21Sim.span(38, 48));
		assertNull(K21Sim.span(48, 58)); // gray 150 is lighter than threshold 100
		assertArrayEquals(new int[]{0, 99}, K21Sim.span(58, 68));
		assertArrayEquals(new int[]{142, 241}, K21Sim.span(68, 78));
	}

	/** Prints what is queued; checks that the paper from row from on holds code in so many bands. */
	private static int printed(int from, String code, int bands) throws Exception {
		// Prints whatever is queued and returns the new height, so each call checks only what it
		// just added.
		Printer2.getInstance().startPrint();
		int to = height();
		assertEquals(code, K21Sim.decode(from, to));
		int n = 0;
		for (int[] band : K21Sim.bandRows()) {
			// A band counts if it ends after row from.
			n += band[1] > from ? 1 : 0; // a band from row from on, or one that runs over it
		}
		assertEquals(bands, n);
		return to;
	}

	@Test
	public void barcodes() throws Exception {
		String code = "12345678";
		assertEquals(0, printer.appendBarCode(200, 40, 10, 0, code));
		int h = printed(0, code, 1);
		// A left offset of 10 puts the first bar at column 10.
		assertEquals(10, K21Sim.span(0, h)[0]);
		assertEquals(0, printer.appendBarCodeByPixel(3, 40, 10, 0, code));
		h = printed(h, code, 1);
		assertEquals(0, printer.appendBarCode(200, 40, 10, 0, 3, code)); // text above and below
		// Mode 3 prints the text above and below the bars, three bands in all.
		h = printed(h, code, 3);
		assertEquals(0, printer.appendBarCode(200, 40, 10, 0, 1, code, 128));
		h = printed(h, code, 2);
		assertEquals(0, printer.appendBarCode(200, 40, Align.RIGHT, 0, code));
		int from = h;
		h = printed(h, code, 1);
		// Right alignment of a 200-dot code puts it past 384 - 200 = 184.
		assertTrue(K21Sim.span(from, h)[0] > 184);
		assertEquals(0, printer.appendBarCodeByPixel(2, 40, Align.CENTER, 0, code));
		h = printed(h, code, 1);
		assertEquals(PrintRespCode.Print_Success, printer.printBarCode(200, 40, 10, 0, code));
		h = printed(h, code, 1);
		assertEquals(PrintRespCode.Print_Success, printer.printBarCodeWithContent(200, 40, Align.CENTER, 0, 2, code));
		h = printed(h, code, 2);
		assertEquals(PrintRespCode.Print_Success, printer.printBarCodeWithContentByPixel(2, 40, Align.LEFT, 0, 2, code));
		printed(h, code, 2);
		// too wide
		assertEquals(-2, printer.appendBarCode(30, 40, 0, 0, code));
		assertEquals(-2, printer.appendBarCodeByPixel(9, 40, 0, 0, code));
		assertEquals(PrintRespCode.Printer_Bitmap_TooWide, printer.printBarCode(30, 40, 0, 0, code));
		assertEquals(-2, printer.appendBarCode(30, 40, 0, 0, 3, code));
		assertEquals(-2, printer.appendBarCode(30, 40, 0, 0, 3, code, 128));
		// Offset 300 plus width 200 passes 384 and is refused as overflow.
		assertEquals(Printer2.APPEND_RESULT_WIDTH_OVERFLOW, printer.appendBarCode(200, 40, 300, 0, 0, code));
	}

	@Test
	public void qrCodes() throws Exception {
		assertEquals(0, printer.appendQrCode(100, 100, 0, "one"));
		assertEquals(0, printer.appendQrCode(100, 100, 284, "two", 3));
		QrCodeEntity qr = new QrCodeEntity();
		qr.leftOffset = 142;
		qr.width = 100;
		qr.height = 100;
		qr.barcode = "three";
		assertEquals(0, printer.appendQrCodeWithText(qr, text("top", FontLattice.TWENTY_FOUR, Align.LEFT), 0,
				text("bottom", FontLattice.TWENTY_FOUR, Align.LEFT), 0, Align.TOP));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		assertEquals(PrintRespCode.Print_Success, printer.printQrCode(100, 100, 142, "four"));
		// Each 100-row code takes its own 100 rows, and the four are decoded in order.
		int[][] rows = {{0, 100}, {100, 200}, {200, 300}, {300, 400}};
		String[] texts = {"one", "two", "three", "four"};
		for (int i = 0; i < 4; i++) {
			assertEquals(texts[i], K21Sim.decode(rows[i][0], rows[i][1]));
		}
		assertTrue(K21Sim.span(0, 100)[1] < 100);
		assertTrue(K21Sim.span(100, 200)[0] >= 284);
		// The texts beside code three start near the left edge and run past column 300 in its top
		// 30 rows.
		assertTrue(K21Sim.span(200, 230)[0] < 10); // the texts beside the code, at its top
		assertTrue(K21Sim.span(200, 230)[1] > 300);
		// Below the texts, code three lies between its offset 142 and 242.
		assertTrue(K21Sim.span(240, 300)[0] >= 142);
		assertTrue(K21Sim.span(240, 300)[1] < 242);
		qr.leftOffset = 300;
		// Offset 300 plus width 100 passes 384.
		assertEquals(Printer2.APPEND_RESULT_WIDTH_OVERFLOW, printer.appendQrCodeWithText(qr, null, 0, null, 0, Align.TOP));
		assertEquals(Printer2.APPEND_RESULT_IMAGE_DATA_NULL, printer.appendQrCodeWithText(null, null, 0, null, 0, Align.TOP));
		// An empty content is refused by appendQrCode, and printQrCode reports no content.
		assertEquals(Printer2.APPEND_RESULT_IMAGE_DATA_NULL, printer.appendQrCode(100, 100, 0, ""));
		assertEquals(PrintRespCode.Print_NO_CONTENT, printer.printQrCode(100, 100, 0, ""));
	}

	@Test
	public void feeds() throws Exception {
		printer.appendTextEntity2(text("A", FontLattice.TWENTY_FOUR, Align.LEFT));
		assertEquals(PrintRespCode.Print_Success, printer.appendTakePaper(0, 2));
		assertEquals(PrintRespCode.Print_Success, printer.appendTakePaper(1, 10));
		printer.appendTextEntity2(text("B", FontLattice.TWENTY_FOUR, Align.LEFT));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		List<int[]> b = K21Sim.bandRows();
		// The two queued feeds leave at least 58 blank rows between "A" and "B".
		assertTrue(b.get(1)[0] - b.get(0)[1] >= 58);
		int h = height();
		assertEquals(PrintRespCode.Print_Success, printer.takePaper(0, 1));
		assertEquals(PrintRespCode.Print_Success, printer.takePaper(1, 10));
		assertTrue(printer.takePaperLine(30));
		// The two takePaper calls and takePaperLine(30) add 64 rows in all.
		assertEquals(h + 64, height());
		assertTrue(printer.takeBackPaperLine(60));
		assertEquals(PrintRespCode.Print_Success, printer.printBlack());
		// After 60 rows back, printBlack's 38 rows start at h + 64 - 60 = h + 4 and end inside the
		// fed paper, so the height stays the same.
		assertEquals(h + 64, height()); // printed over the fed paper, 60 rows back
		assertEquals(384, K21Sim.ink()[h + 4]);
		assertEquals(0, K21Sim.ink()[h + 3]);
		// 51 is refused by both the direct and the queued feed.
		assertEquals(PrintRespCode.Printer_Fail, printer.takePaper(0, 51));
		assertEquals(PrintRespCode.Printer_Fail, printer.appendTakePaper(0, 51));
	}

	@Test
	public void statusInitFontAndBlackMark() throws Exception {
		assertEquals(PrintRespCode.Print_Success, printer.initPrinter());
		assertTrue(printer.setFont(3));
		String[] states = {"ok", "paperout", "papertype", "hot", "busy", "lowvolt"};
		PrintRespCode[] codes = {PrintRespCode.Print_Success, PrintRespCode.Printer_PaperLack,
				PrintRespCode.Printer_PaperTypeError, PrintRespCode.Printre_TooHot, PrintRespCode.Printer_Busy,
				PrintRespCode.Printer_Vol_TooLow};
		// Each "printer.status" value maps to one response code, and getPrinterStatus and
		// checkBlackmark return the same one.
		for (int i = 0; i < states.length; i++) {
			K21Sim.set("printer.status", states[i]);
			assertEquals(codes[i], printer.getPrinterStatus());
			assertEquals(codes[i], printer.checkBlackmark());
		}
		// With the last status "lowvolt" still set, printBlack fails and leaves no paper.
		assertEquals(PrintRespCode.Printer_Vol_TooLow, printer.printBlack());
		assertNull(K21Sim.paper());
		K21Sim.set("printer.status", "ok");
		assertEquals(PrintRespCode.Print_Success, printer.printBlack());
		int[] ink = K21Sim.ink();
		// printBlack alone prints 38 rows, each 384 dots of ink.
		assertEquals(38, ink.length);
		assertEquals(384, ink[0]);
		assertEquals(384, ink[37]);
	}

	@Test
	public void grayLevels() throws Exception {
		printer.setPrintGrayLevel(5);
		assertEquals(5, printer.getPrintGrayLevel());
		assertTrue(printer.setPrintConcentration(12));
		// setPrintConcentration(12) reads back as gray level 7, and 16 throws SDK_CMD_ERROR_PARAM.
		assertEquals(7, printer.getPrintGrayLevel());
		try {
			printer.setPrintConcentration(16);
			fail();
		} catch (SDKException e) {
			assertEquals(SDKException.SDK_CMD_ERROR_PARAM[0], e.getErrCode());
		}
		File dir = new File("data/Socsiconfig");
		// made is the outermost directory this test creates, so finally removes only what the test
		// added: the config directory, or "data" too if it was absent.
		File made = new File("data").exists() ? dir : new File("data");
		File cfg = new File(dir, "print_greyscale.cfg");
		assertFalse(cfg.exists());
		try {
			// Without the config file the level is -1 and setting it fails; with unreadable
			// content it is -2, and after setting 3 it reads back 3.
			assertEquals(-1, printer.getSystemPrintGrayLevel());
			assertFalse(printer.setSystemPrintGrayLevel(3));
			dir.mkdirs();
			Files.write(cfg.toPath(), "x".getBytes());
			assertEquals(-2, printer.getSystemPrintGrayLevel());
			assertTrue(printer.setSystemPrintGrayLevel(3));
			assertEquals(3, printer.getSystemPrintGrayLevel());
		} finally {
			cfg.delete();
			dir.delete();
			made.delete();
		}
	}

	@Test
	public void savedBufferPrintedTwice() throws Exception {
		printer.appendTextEntity2(text("COPY", FontLattice.TWENTY_FOUR, Align.LEFT));
		printer.appendImage(block(50, 20, 0xFF000000));
		// Taking the buffer leaves nothing queued, so startPrint finds no content and prints no
		// paper.
		List<Printer2.PrintBuff> saved = printer.getPrintBuffer();
		assertEquals(PrintRespCode.Print_NO_CONTENT, printer.startPrint());
		assertNull(K21Sim.paper());
		assertEquals(PrintRespCode.Print_Success, printer.startPrintBuffer(saved));
		int once = height();
		assertEquals(PrintRespCode.Print_Success, printer.startPrintBuffer(saved));
		assertEquals(2 * once, height());
		// Two bands per print of the saved buffer, four after two prints.
		assertEquals(4, K21Sim.bands());
		assertEquals(PrintRespCode.Print_Success, printer.limitTimePrint(0, saved));
		// limitTimePrint(0, ...) adds three bands.
		assertEquals(7, K21Sim.bands()); // the round's number, then the buffer
		K21Sim.set("printer.status", "hot");
		// With the status "hot", a timed print with 60000 returns Printre_TooHot.
		assertEquals(PrintRespCode.Printre_TooHot, printer.limitTimePrint(60000, saved));
	}

	@Test
	public void paperOutResumes() throws Exception {
		// five 32-row strips, strip k marked by a block at columns 50k..50k+39
		Bitmap img = block(384, 160, 0xFFFFFFFF);
		for (int k = 0; k < 5; k++) {
			for (int y = 32 * k; y < 32 * k + 32; y++) {
				for (int x = 50 * k; x < 50 * k + 40; x++) {
					img.setPixel(x, y, 0xFF000000);
				}
			}
		}
		// The roll holds 100 rows, so the 160-row image tears inside strip 3, which covers rows 96
		// to 127.
		K21Sim.set("printer.roll", "100");
		printer.appendImage(img);
		assertEquals(PrintRespCode.Printer_PaperLack, printer.startPrint());
		assertEquals(100, height());
		assertEquals(PrintRespCode.Printer_PaperLack, printer.getPrinterStatus());
		// Printing again with no new roll still reports paper lack.
		assertEquals(PrintRespCode.Printer_PaperLack, printer.startPrint());
		K21Sim.set("printer.roll", "1000"); // a new roll
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		// The resume starts at strip 1, two before the torn strip, and prints strips 1 to 4, 128
		// rows: strip 1 lands at rows 100 to 131 and strip 4 at rows 196 to 227.
		assertEquals(100 + 4 * 32, height()); // strips 1 to 4 again: from two before the torn one
		assertArrayEquals(new int[]{50, 89}, K21Sim.span(100, 132));
		assertArrayEquals(new int[]{200, 239}, K21Sim.span(196, 228));
		// A completed resume leaves nothing to print.
		assertEquals(PrintRespCode.Print_NO_CONTENT, printer.startPrint());
		// new content drops what paper out left
		K21Sim.set("printer.roll", "50");
		printer.appendImage(img);
		assertEquals(PrintRespCode.Printer_PaperLack, printer.startPrint());
		K21Sim.set("printer.roll", "1000");
		// Appending new content drops the unfinished image, so only the 50 torn rows and this
		// 10-row block add to 228.
		printer.appendImage(block(10, 10, 0xFF000000));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		assertEquals(228 + 50 + 10, height());
		assertEquals(PrintRespCode.Print_NO_CONTENT, printer.startPrint());
	}

	@Test
	public void deviceBarcodes() throws Exception {
		assertEquals(PrintRespCode.Print_Success, printer.printDimensionalBarCode(1, 2, 60, 20, "Ab-12"));
		assertEquals(PrintRespCode.Print_Success, printer.printDimensionalBarCode(2, 3, 60, 0, "123456"));
		assertEquals(PrintRespCode.Print_Success, printer.printDimensionalBarCode(0xFF, 2, 120, 3, "QR by device"));
		assertEquals("Ab-12", K21Sim.decode(0, 60));
		// The last argument 20 moves the first code to column 20.
		assertEquals(20, K21Sim.span(0, 60)[0]);
		assertEquals("123456", K21Sim.decode(60, 120));
		assertEquals("QR by device", K21Sim.decode(120, height()));
		int[] qr = K21Sim.span(120, height());
		// The code given 0xFF as its first argument is centred: its ends add up to about 383.
		assertTrue(Math.abs(qr[0] + qr[1] - 383) <= 2);
		try {
			// Letters where type 2 took digits make the device call throw
			// TERMINAL_CMD_RSP_CODE_ERR_PARAM.
			printer.printDimensionalBarCode(2, 2, 60, 0, "ABC");
			fail();
		} catch (SDKException e) {
			assertEquals(SDKException.TERMINAL_CMD_RSP_CODE_ERR_PARAM[0], e.getErrCode());
		}
	}
}
