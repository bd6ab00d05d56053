/*
 * Runs Printer2Controller under Robolectric against K21Sim, then reads back the dots per paper row
 * from K21Sim.ink() and the row count from height(). With the default font, each text line takes
 * 24 dot rows plus 3 rows of spacing, so 27 rows per line. Every test starts from a reset K21Sim
 * and an initialised printer, and resets again afterwards.
 */
package com.evretec.controller;

import static com.evretec.smartposapi.printer.Printer2Test.height;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evretec.controller.Printer2Controller.Printer2Attribute;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.Printer2;

import java.util.Arrays;

import k21stub.K21Sim;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Printer2Controller's jobs, printing on the K21 stand-in's paper.
 */
@RunWith(RobolectricTestRunner.class)
public class Printer2ControllerTest {

	private final Printer2Controller printer = Printer2Controller.getInstance(RuntimeEnvironment.getApplication());

	@Before
	public void start() throws Exception {
		// The reset comes before initPrinter, so that states such as "paperout" left by another
		// test cannot make initPrinter fail.
		K21Sim.reset();
		assertTrue(printer.initPrinter());
	}

	@After
	public void stop() {
		K21Sim.reset();
	}

	/**
	 * Adds up the inked dots of rows y0 up to but not including y1.
	 */
	private static int ink(int y0, int y1) throws Exception {
		int[] ink = K21Sim.ink();
		int n = 0;
		for (int y = y0; y < y1; y++) {
			n += ink[y];
		}
		return n;
	}

	@Test
	public void statusMapping() throws Exception {
		String[] states = {"ok", "paperout", "papertype", "hot", "busy", "lowvolt"};
		byte[] codes = {0x00, 0x08, 0x10, 0x20, 0x40, (byte) 0x80};
		for (int i = 0; i < states.length; i++) {
			K21Sim.set("printer.status", states[i]);
			// getPrinterStatus and checkBlackmark both return the raw status byte for each state.
			assertEquals(codes[i], printer.getPrinterStatus());
			assertEquals(codes[i], printer.checkBlackmark());
		}
	}

	@Test
	public void formattedStrings() throws Exception {
		assertEquals(0, printer.appendPrintString("word\n\\bword\\b\n\\uword\\u\n\\lword\\l\n"));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		// Four lines of 27 rows each give 108. The lines are plain, bold, reverse and underlined,
		// in rows 0, 27, 54 and 81.
		assertEquals(4 * (24 + 3), height());
		int plain = ink(0, 27);
		assertTrue(ink(27, 54) > plain); // bold
		// For reverse, more than half of the four 12×24 cells must be inked.
		assertTrue(ink(54, 81) > 4 * 12 * 24 / 2); // reverse: white on black
		int[] ink = K21Sim.ink();
		// The underline fills the last two rows of the line across all four 12-dot cells.
		assertEquals(48, ink[81 + 23]); // underline, 4 cells of 12 dots
		assertEquals(48, ink[81 + 22]);
		// The buffer is emptied by the previous print, so there is nothing left to print.
		assertEquals(PrintRespCode.Print_NO_CONTENT, printer.startPrint());

		// format: 16-dot font, centred, twice as wide and high, 10 rows apart
		assertTrue(printer.setFont(Printer2Controller.FONT_HZ16ST_ASC8x16E));
		assertEquals(1, printer.getFont());
		assertTrue(printer.setAligning(Printer2Controller.ALIGN_TYPE_CENTER));
		assertFalse(printer.setAligning(4));
		assertEquals(Printer2Controller.ALIGN_TYPE_CENTER, printer.getAligning());
		assertTrue(printer.setPrinterParam(Printer2Attribute.SCALE_X, 2));
		assertTrue(printer.setPrinterParam(Printer2Attribute.SCALE_Y, 2));
		assertFalse(printer.setPrinterParam(Printer2Attribute.SCALE_Y, 3));
		assertTrue(printer.setPrinterParam(Printer2Attribute.LINE_SPACE, 10));
		printer.appendPrintString("\\lAB\\l\n");
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		// The 16-dot font doubled in height gives 32 rows, plus a line space of 10, on top of the
		// 108 rows already printed.
		assertEquals(108 + 32 + 10, height());
		int[] span = K21Sim.span(108, 150);
		// "AB" is two 8-dot cells doubled to 32 dots. Centred on 384 dots, that puts it between
		// 176 and 208.
		assertTrue(span[0] >= 176 && span[1] < 208);
		ink = K21Sim.ink();
		assertEquals(32, ink[108 + 31]); // underline, unbroken under both doubled cells
		assertEquals(32, ink[108 + 30]);
		assertTrue(printer.setPrinterParam(Printer2Attribute.PRN_GRAYSET, 6));
		// The grey level is stored in Printer2, where it can be read back. A level of 9 is
		// refused.
		assertEquals(6, Printer2.getInstance().getPrintGrayLevel());
		assertFalse(printer.setPrinterParam(Printer2Attribute.PRN_GRAYSET, 9));

		K21Sim.set("printer.status", "paperout");
		printer.appendPrintString("x\n");
		// With paper out, startPrint returns the status code instead of printing.
		assertEquals(PrintRespCode.Printer_PaperLack, printer.startPrint());
	}

	@Test
	public void lastLineWithoutNewline() throws Exception {
		assertEquals(0, printer.appendPrintString("one\ntwo"));
		assertEquals(PrintRespCode.Print_Success, printer.startPrint());
		// A final line without a newline is still printed as its own band.
		assertEquals(2, K21Sim.bands());
		assertEquals(2 * (24 + 3), height());
	}

	@Test
	public void deviceTextImagesAndBlackMark() throws Exception {
		assertEquals(0, printer.printScript("Hello K21\n\u041f\u0440\u0438\u0432\u0435\u0442"));
		assertEquals(2, K21Sim.bands());
		int h = height();
		Printer2.getInstance().setFont(4);
		assertEquals(0, printer.printScript("Big"));
		// Font 4 gives one 48-dot line. That is more than 1.5 of the 24-dot lines measured in h.
		assertTrue(height() - h > h / 2 * 3 / 2); // one 48-dot line against two of 24
		assertEquals(SDKException.SDK_CMD_ERROR_PARAM[0],
				assertThrows(SDKException.class, () -> printer.printScript(null)).getErrCode());

		// an image of 200 x 50 dots: the header, then the data in two parts
		h = height();
		// 200 dots make 25 bytes a row, so 50 rows need 1250 bytes. printImg only sends the
		// header.
		assertEquals(0, printer.printImg(200, 50, 1250));
		byte[] part = new byte[625];
		Arrays.fill(part, (byte) 0xFF);
		assertEquals(0, printer.printBitmap(200, 50, 1250, part));
		// Nothing is printed until all 1250 bytes have arrived.
		assertEquals(h, height());
		Arrays.fill(part, (byte) 0x0F);
		assertEquals(0, printer.printBitmap(200, 50, 1250, part));
		int[] ink = K21Sim.ink();
		assertEquals(h + 50, ink.length);
		// 0xFF inks all 200 dots of the first 25 rows. 0x0F inks half of each byte in the last 25
		// rows, so 100 dots.
		assertEquals(200, ink[h]);
		assertEquals(100, ink[h + 49]);
		assertEquals(SDKException.COMMUNICATE_ERR_IMG_WIDTH[0],
				assertThrows(SDKException.class, () -> printer.printImg(385, 10, 490)).getErrCode());
		assertEquals(SDKException.SDK_CMD_ERROR_PARAM[0],
				assertThrows(SDKException.class, () -> printer.printBitmap(384, 100, 4800, new byte[5000])).getErrCode());

		h = height();
		assertEquals(PrintRespCode.Print_Success, printer.printBlack());
		assertEquals(h + 38, height());
		// The black mark is 38 fully inked rows.
		assertEquals(384 * 38, ink(h, h + 38));
		assertTrue(printer.takePaperLine(20));
		assertEquals(h + 58, height());
		assertTrue(printer.takeBackPaperLine(20));
		assertEquals(0, printer.printDimensionalBarCode(Printer2Controller.ALGORITHM_QRCODE,
				Printer2Controller.ALIGN_TYPE_RIGHT, 100, 1, "controller"));
		// The 20-row feed and the 20-row feed back cancel out, so the QR code starts right after
		// the mark.
		assertEquals(h + 38 + 100, height()); // right after the mark: the paper fed forward and back
		assertEquals("controller", K21Sim.decode(h + 38, h + 138));
		// Right-aligned, a 100-dot code starts at 384 - 100 = 284 or later.
		assertTrue(K21Sim.span(h + 38, h + 138)[0] >= 284);
		h = height();
		assertEquals(0, printer.printDimensionalBarCode(Printer2Controller.ALGORITHM_CODE128B, 2, 50, 0, "code-b"));
		assertEquals("code-b", K21Sim.decode(h, height()));
		K21Sim.set("printer.status", "paperout");
		// With paper out, printScript and printDimensionalBarCode return the status byte 0x08
		// rather than 0.
		assertEquals(0x08, printer.printScript("none"));
		assertEquals(0x08, printer.printDimensionalBarCode(Printer2Controller.ALGORITHM_CODE128B, 2, 50, 0, "none"));
	}
}
