/*
 * Builds print jobs for a 384-dot-wide printer by turning text, images, barcodes and QR codes into
 * one-bit pixel bands and sending them through CmdPrinter. Text added with appendTextEntity2 waits
 * in textEntities. It is laid out by parseTextEntities and drawn by getDrawBitmap only when
 * another append, a paper feed, getPrintBuffer or startPrint flushes it. appendTextEntity instead
 * rasterises glyphs through FreeTypeLib straight into bands. Appended bands go into buffs as
 * PrintBuff objects (a six-byte header plus pixel data), and startPrint sends them in order,
 * keeping the unprinted tail when paper runs out so a later startPrint can resume. The isBusy
 * flag, and the isExistFontLibrary flag set by the constructor, gate initPrinter, startPrint and
 * startPrintBuffer.
 */
package com.evretec.smartposapi.printer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.evretec.command.magcard.CmdMagcard;
import com.evretec.command.printer.CmdPrinter;
import com.evretec.exception.SDKException;
import com.evretec.freetype.FreeTypeLib;
import com.evretec.smartposapi.card.CardReader;
import com.evretec.utils.BCDDecode;
import com.evretec.utils.BinaryUtils;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.FileUtils;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 以图片作为打印
 * 
 */
public class Printer2 {

    private final String TAG = Printer2.class.getSimpleName();
    /**
     * Shared instance created lazily by getInstance; the constructor is public as well, so
     * separately built instances keep their own queues and fonts.
     */
    private static Printer2 self = null;
    /**
     * Bands waiting to be sent, in print order; every append method adds to the end, while
     * startPrint and getPrintBuffer take the whole list and clear it.
     */
    private List<PrintBuff> buffs = new ArrayList<PrintBuff>();
    /**
     * FreeType handle: initFontLibrary only probes font files with it, and appendTextEntity loads
     * one font at a time into it to get glyph bitmaps.
     */
    private FreeTypeLib mFreeTypeLib;
    /**
     * Record which font file mFreeTypeLib currently holds; appendTextEntity resets both to false
     * at its start, so its init branches run on every call.
     */
    private boolean boldInited;
    private boolean normalInited;

    /**
     * Extra pixel rows below every text line in getDrawBitmap, and, when between 1 and 98, a blank
     * band appended after each FreeType text line by addLineSpace.
     */
    private int lineSpaceing = 0;
    /**
     * Pixels added after every character in both text paths; setWordSpacing keeps it between 0 and
     * 336.
     */
    private int wordSpacing = 0;

    /**
     * Passed on to BitmapUtils.drawPxPonit for every appended image.
     */
    private boolean reverse = false;
    /**
     * Set while a print loop is sending bands; initPrinter, getPrinterStatus, startPrint and
     * startPrintBuffer answer Printer_Busy while it is true.
     */
    private boolean isBusy = false;
    private boolean isBold = false;
    /**
     * True only when both FreeType font files loaded in initFontLibrary; without it initPrinter,
     * startPrint and startPrintBuffer return Printer_NO_TTF.
     */
    private boolean isExistFontLibrary = false;
    /**
     * When true, getDrawBitmap turns every rendered text bitmap by 180 degrees; images appended
     * directly are not turned.
     */
    private boolean isInversion = false;
    public static final int FEEDING_PAPER = 0;// 连续进纸
    public static final int FEEDING_PAPER_DOT_MATRIX = 1;// 点阵尺进纸
    /**
     * These four values match the printStyle cases that addHri handles: no text, text above, text
     * below, and text both above and below.
     */
    public static final int CONTENT_TYPR_NONE = 0;
    public static final int CONTENT_TYPR_UP = 1;
    public static final int CONTENT_TYPR_DOWN = 2;
    public static final int CONTENT_TYPR_UP_DOWM = 3;

    /**
     * Results returned by the int-returning append methods; the barcode append methods also return
     * the overflow code when no barcode bitmap could be created.
     */
    public static final int APPEND_RESULT_IMAGE_DATA_NULL = -1;
    public static final int APPEND_RESULT_SUCCESS = 0;
    public static final int APPEND_RESULT_WIDTH_OVERFLOW = -2;

    /**
     * Paper width in dots. Text is wrapped to it, images wider than it are scaled down, and
     * alignment offsets are measured against it.
     */
    private final int BITMAP_MAX_WIDTH = 384; // 打印宽度的像素总数

    /**
     * Text waiting to be laid out; it is drawn to one bitmap and turned into bands by the next
     * flush, so its order against images depends on when that flush happens.
     */
    private List<TextEntity> textEntities = new ArrayList<TextEntity>();

    /**
     * Relative path of a file holding the grey level as decimal text; the getSystem and setSystem
     * methods do nothing unless this file already exists.
     */
    private final String GRAY_LEVEL_PATH = "data/Socsiconfig/print_greyscale.cfg";

    /**
     * Font files loaded as Android typefaces by initTypefaces for the Paint-based text path in
     * parseTextEntities.
     */
    public static final String SYSTEM_FONTS_SIMSUN_TTC = "system/fonts/simsun.ttc";
    public static final String SYSTEM_FONTS_MSGOTHIC_TTC = "system/fonts/MSGOTHIC.TTC";
    public static final String SYSTEM_FONTS_AVENIR_NEXT_CONDENSED_BLOD_TTF = "system/fonts/AVENIR_NEXT_CONDENSED_BLOD.TTF";
    public static final String SYSTEM_FONTS_IMPACT_REGULAR_TTF = "system/fonts/IMPACT_REGULAR.TTF";
    public static final String SYSTEM_FONTS_MSYH_TTF = "system/fonts/MSYH.TTF";
    public static final String SYSTEM_FONTS_SIMKAI_TTF = "system/fonts/SIMKAI.TTF";
    /**
     * Both this bold file and SYSTEM_FONT_FZZDX_TTF must load in FreeTypeLib for printing to be
     * enabled; appendTextEntity uses the first for bold text and the second for regular text.
     */
    public static final String boldTTFPath = "system/fonts/fzzdxct.ttf";
    public static final String SYSTEM_FONT_FZZDX_TTF = "system/fonts/fzzdx.ttf";

    /**
     * Each stays null when its file failed to load in initTypefaces, and getFontTypeFace can then
     * hand that null to a Paint.
     */
    private Typeface simsunTypeface = null;
    private Typeface simkaiTypeface = null;
    private Typeface fzzdxTypeface = null;
    private Typeface msgothicTypeface = null;
    private Typeface msyhTypeface = null;
    private Typeface impactRegularTypeface = null;
    private Typeface avenirNextCondensedBlodTypeface = null;
    /**
     * Set only by setFontsDefineByApp and used only for FontType.APP_SELF_DEFINE, falling back to
     * the default choice while null.
     */
    private Typeface appSelfDefineChnTypeface = null;
    private Typeface appSelfDefineEngTypeface = null;

    /**
     * Creates the shared instance on first use; the constructor probes fonts and loads typefaces,
     * so the first call does file work.
     */
    public static Printer2 getInstance() {
        if (self == null) {
            self = new Printer2();
        }
        return self;
    }

    /**
     * The font probe must run before any print call, because it sets the isExistFontLibrary flag
     * that initPrinter and the print loops check.
     */
    public Printer2() {
        mFreeTypeLib = new FreeTypeLib();
        initFontLibrary();
        initTypefaces();
    }

    /**
     * Loads and then releases each FreeType font only to learn whether it opens; a non-zero result
     * from either file leaves isExistFontLibrary false.
     */
    private void initFontLibrary() {
        int boldTTFResult = mFreeTypeLib.init(boldTTFPath);
        mFreeTypeLib.deinit();
        int fzzdxResult = mFreeTypeLib.init(SYSTEM_FONT_FZZDX_TTF);
        mFreeTypeLib.deinit();
        if (boldTTFResult == 0 && fzzdxResult == 0) {
            isExistFontLibrary = true;
        }
    }

    /**
     * Returns the number parsed from the grey-level file: -1 when the file is missing or reads as
     * null, -2 when its contents aren't a plain integer.
     */
    public int getSystemPrintGrayLevel() {
        int result = -1;
        if (FileUtils.isFileExists(GRAY_LEVEL_PATH)) {
            byte[] rs = FileUtils.readFile2Bytes(GRAY_LEVEL_PATH);
            if (rs != null) {
                try {
                    // Integer.valueOf accepts no surrounding whitespace, so content such as "5"
                    // followed by a newline ends in the -2 branch.
                    result = Integer.valueOf(new String(rs));
                } catch (Exception e) {
                    result = -2;
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Writes the level as decimal text, but only into a file that already exists; with no file it
     * returns false and writes nothing.
     */
    public boolean setSystemPrintGrayLevel(int grayLevel) {
        boolean result = false;
        if (FileUtils.isFileExists(GRAY_LEVEL_PATH)) {
            String value = grayLevel + "";
            byte[] rs = value.getBytes();
            result = FileUtils
                    .writeFileFromIS(GRAY_LEVEL_PATH,
                            new ByteArrayInputStream(rs), false);
        }
        return result;
    }

    /**
     * @return 打印机当前的灰度值
     */
    public int getPrintGrayLevel() {
        // Reads the printer parameter with type 7, the same type that setPrintGrayLevel and
        // setPrintConcentration write; on SDKException the default parameterNumber of the new
        // PrinterParameter is returned.
        PrinterParameter printParameter = new PrinterParameter();
        printParameter.parameterType = 7;
        try {
            CmdPrinter.getInstance().getParameter(printParameter);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return printParameter.parameterNumber;
    }

    /**
     * 设置打印机灰度（加热能量），能量加多，颜色会深；能量加少，颜色会浅
     */
    public void setPrintGrayLevel(int grayLevel) {
        // Unlike setPrintConcentration, this sends any value unchecked and swallows a failing
        // command, so the caller learns nothing of the outcome.
        PrinterParameter printParameter = new PrinterParameter();
        printParameter.parameterType = 7;
        printParameter.parameterNumber = grayLevel;
        try {
            CmdPrinter.getInstance().setParameter(printParameter);
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     *  初始化打印机
     */
    public PrintRespCode initPrinter() throws SDKException {
        // A busy printer or a missing font library is reported without touching the device;
        // otherwise both queues are emptied before the init command, so content appended earlier
        // is dropped.
        PrintRespCode result = null;
        if (isBusy) {
            result = PrintRespCode.Printer_Busy;
        } else if (!isExistFontLibrary) {
            result = PrintRespCode.Printer_NO_TTF;
        } else {
            // Clearing buffs and textEntities here means init must come before appending content,
            // never between appending and startPrint.
            if (buffs != null) {
                buffs.clear();
            }
            if (textEntities != null) {
                textEntities.clear();
            }
            boolean b = CmdPrinter.getInstance().initPrinter();
            result = b ? PrintRespCode.Print_Success : PrintRespCode.Printer_Fail;
        }
        return result;
    }

    /**
     * 获取打印机状态
     */
    public PrintRespCode getPrinterStatus() throws SDKException {
        PrintRespCode result = null;
        if (isBusy) {
            result = PrintRespCode.Printer_Busy;
        } else {
            // The magnetic card reader is closed for the status query and reopened afterwards only
            // if CardReader reports it was open.
            CmdMagcard.getInstance().colsedMagCardReader();
            result = CmdPrinter.getInstance().getPrinterStatus();
            // A busy answer is retried up to ten more times with 100 ms pauses, about one second
            // at most; the last answer is returned even if it is still busy.
            if (result == PrintRespCode.Printer_Busy) {
                for (int i = 0; i < 10; i++) {
                    result = CmdPrinter.getInstance().getPrinterStatus();
                    if (result == PrintRespCode.Printer_Busy) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }
            if (CardReader.getInstance().isMagOpen()) {
                CmdMagcard.getInstance().openMagCardReader();
            }
        }
        return result;
    }

    
    /**
    * 走纸并将走纸指令加到打印buff中去
    * 
    * @param switchFeedingLineType1
    *            走纸的方式 0 连续走纸 1 点阵尺
    * @param length
    *            走纸长度 连续走纸时最大为50
    * @return
    */
    public PrintRespCode appendTakePaper(int switchFeedingLineType1, int length) {
        PrintRespCode returnStatus = PrintRespCode.Print_Success;
        // Pending text is drawn and queued first, so the feed lands after it rather than ahead of
        // it.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);
            
            Bitmap bitmap = getDrawBitmap(lines);

            textEntities.clear();
            appendImage(bitmap);

        }
        PrintBuff prnBuff = null;
        // Type 0 queues blank rows one byte wide in units of 24 rows: length 3 gives a header of
        // width 1 and height 72 with 72 zero bytes; lengths over 50 are refused with Printer_Fail.
        if (switchFeedingLineType1 == 0) {

            if (length > 50) {
                return PrintRespCode.Printer_Fail;
            }
            prnBuff = getPrintBuff(0x01, length * 24, new byte[(1 * length * 24)]);

        } else if (switchFeedingLineType1 == 1) {
            // Type 1 queues length rows of 8 blank bytes each, with the value 8 as the header
            // width.
            prnBuff = getPrintBuff(0x08, length, new byte[8 * length]);

        }

        // The band is only queued; nothing reaches the printer until startPrint.
        buffs.add(prnBuff);
        return returnStatus;
    }

    /**
     * 走纸并直接使用送打印机走纸  (与{@link Printer2#appendTakePaper(int switchFeedingLineType1, int length)}不同，不加入打印buff)
     * 
     * @param switchFeedingLineType1
     *            走纸的方式 0 连续走纸 1 点阵尺
     * @param feedingLineLength1
     *            走纸长度 连续走纸时最大为50
     * @return
     */
    public PrintRespCode takePaper(int switchFeedingLineType1, int feedingLineLength1) {
        // Builds the same blank band as appendTakePaper but sends it at once, neither flushing
        // pending text nor touching buffs.
        PrintRespCode returnStatus = null;
        PrintBuff prnBuff = null;
        if (switchFeedingLineType1 == 0) {
            if (feedingLineLength1 > 50) {
                return PrintRespCode.Printer_Fail;
            }
            prnBuff = getPrintBuff(0x01, feedingLineLength1 * 24, new byte[(1 * feedingLineLength1 * 24)]);
        } else if (switchFeedingLineType1 == 1) {
            prnBuff = getPrintBuff(0x08, feedingLineLength1, new byte[8 * feedingLineLength1]);
        }
        // The same eight 0xff format bytes and command bytes are used by every print call in this
        // class.
        byte[] printFormat = new byte[8];
        Arrays.fill(printFormat, (byte) 0xff);
        try {
            returnStatus = CmdPrinter.getInstance().print((byte) 0x4D, (byte) 0xFF, (byte) 0x00, prnBuff.prnMsg, printFormat, prnBuff.prn);
        } catch (SDKException e) {
            e.printStackTrace();
            returnStatus = PrintRespCode.print_Unknow;
        }
        return returnStatus;
    }

    /**
     * Header layout: width and height each as the two bytes BCDDecode.str2Bcd returns for a
     * zero-padded four-digit decimal, then two zero bytes; width 1 and height 72 format as "0001"
     * and "0072".
     */
    private PrintBuff getPrintBuff(int width, int height, byte[] prn) {
        byte[] ns = new byte[6];
        byte[] widthBcd = BCDDecode.str2Bcd(String.format(Locale.US, "%04d", width));
        System.arraycopy(widthBcd, 0, ns, 0, 2);
        byte[] heightBcd = BCDDecode.str2Bcd(String.format(Locale.US, "%04d", height));
        System.arraycopy(heightBcd, 0, ns, 2, 2);
        byte[] padding = { 0x00, 0x00 };
        System.arraycopy(padding, 0, ns, 4, 2);
        PrintBuff buff = new PrintBuff(ns, prn);
        return buff;
    }

    /**
     * Same value as BITMAP_MAX_WIDTH; used for overflow checks and as the header width of image
     * and underline bands.
     */
    private static final int MAX_PX = 384;// 最大384个像素点

    /**
     * 走纸指定行数
     * 
     * @param line
     *            走纸行数
     * @throws SDKException
     */
    public boolean takePaperLine(int line) throws SDKException {
        // The line count is cast to a byte, so values above 127 wrap: 200 is sent as -56.
        boolean b = CmdPrinter.getInstance().movePaper((byte) 0x4C, (byte) line);
        return b;
    }

    /**
     * 倒纸
     * 
     * @param back
     *            倒纸长度
     * @return
     * @throws SDKException
     */
    public boolean takeBackPaperLine(int back) throws SDKException {
        // Same command as takePaperLine with a different mode byte, and the same wrap of lengths
        // above 127.
        boolean b = CmdPrinter.getInstance().movePaper((byte) 0x42, (byte) back);
        return b;
    }

    /**
     * 检查黑标
     * 
     * @return
     * @throws SDKException
     */
    public PrintRespCode checkBlackmark() throws SDKException {
        PrintRespCode blackMark = CmdPrinter.getInstance().checkBlackmark();
        return blackMark;
    }

    /**
     * 设置行间距
     * 
     * @param linespace
     *            行间距
     */
    public void setLineSpace(int linespace) {
        // No range check here; addLineSpace ignores values outside 1 to 98, but getDrawBitmap uses
        // any value, negatives included.
        this.lineSpaceing = linespace;
    }

    /**
     * 设置字间距
     * 
     * @param wordspace
     *            字间距
     * @return
     */
    public boolean setWordSpacing(int wordspace) {
        boolean result = false;
        // The upper bound 42 * 8 is 336 pixels; values outside 0..336 are rejected and the old
        // spacing kept.
        if (wordspace >= 0 && wordspace <= 42 * 8) {
            wordSpacing = wordspace;
            result = true;
        }
        return result;
    }

    /**
     * @param concentration
     *            浓度0~15;0表示浓度最低,大于7时按7设置
     * @return
     * @throws SDKException
     */
    public boolean setPrintConcentration(int concentration) throws SDKException {
        // Values from 0 to 15 are accepted but 8 to 15 are all sent as 7, so 12 and 7 print alike;
        // out-of-range values throw.
        if (concentration < 0 || concentration > 15) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        if (concentration > 7) {
            concentration = 7;
        }
        PrinterParameter printParameter = new PrinterParameter();
        printParameter.parameterType = 7;
        printParameter.parameterNumber = concentration;
        boolean b = CmdPrinter.getInstance().setParameter(printParameter);
        return b;
    }

    /**
     * Affects only images appended after the call, because the flag is read inside appendImage.
     */
    public void setReverse(boolean bool) {
        this.reverse = bool;
    }

    /**
     * Read when text is drawn, so it applies to text flushed after the call, not to bands already
     * queued.
     */
    public void setInversion(boolean inversion) {
        this.isInversion = inversion;
    }

    /**
     * Scales a bitmap wider than 384 dots through BitmapUtils.ratio with 384 as the target width,
     * then queues it at offset 0 with the threshold of 200 that the four-argument overload uses.
     */
    public int appendImage(Bitmap bitmap) {
        int value = -1;
        if (bitmap == null) {
            value = APPEND_RESULT_IMAGE_DATA_NULL;// -1:表示图片数据为空
        } else {
            Bitmap newBitmap = null;
            // Bitmaps narrower than the paper keep their size and are left-aligned; use
            // appendImage(Bitmap, Align) to place them elsewhere.
            if (bitmap.getWidth() > BITMAP_MAX_WIDTH) {
                newBitmap = BitmapUtils.ratio(bitmap, BITMAP_MAX_WIDTH, 0);
            } else {
                newBitmap = bitmap;
            }
            value = this.appendImage(0, newBitmap.getWidth(), newBitmap.getHeight(), newBitmap);
        }
        return value;
    }

    /**
     * 加入图片数据
     * 
     * @param leftOffset
     *            左偏移
     * @param width
     * @param hight
     * @param blackMsg
     * @return
     */
    public int appendImage(int leftOffset, int width, int hight, Bitmap blackMsg) {
        // Turns a bitmap into 32-row bands, converting it with threshold 200; the caller passes
        // the width and height, and width plus offset must fit in 384 dots.
        Log.d(TAG, "width =" + width + " height = " + hight);
        // Pending text is flushed first through appendImage(Bitmap), which comes back here;
        // textEntities is cleared before that call, so the nested call finds nothing to flush and
        // the recursion stops.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);
            Bitmap bitmap = getDrawBitmap(lines);
            textEntities.clear();
            appendImage(bitmap);
        }

        int value = 0;
        if (blackMsg == null) {
            value = APPEND_RESULT_IMAGE_DATA_NULL;// -1:表示图片数据为空
        } else if (width + leftOffset > MAX_PX) {
            value = APPEND_RESULT_WIDTH_OVERFLOW;//图片宽度大于384像素点
        } else {
            int h = hight;
            byte[][] printDate = BitmapUtils.drawPxPonit(blackMsg, width, hight, leftOffset, reverse, 200);
            // Every band but the last has a header height of 32; the last gets the remainder, so
            // height 70 gives headers of 32, 32 and 6, while height 64 gives 32 and 32.
            int modeNum = h % 32;
            for (int i = 0; i < printDate.length; i++) {
                if (i == printDate.length - 1) {
                    if (modeNum > 0) {
                        buffs.add(new PrintBuff(getPrintTitle(MAX_PX, modeNum), printDate[i]));
                    } else {
                        buffs.add(new PrintBuff(getPrintTitle(MAX_PX, 32), printDate[i]));
                    }
                } else {
                    buffs.add(new PrintBuff(getPrintTitle(MAX_PX, 32), printDate[i]));
                }
            }

        }
        return value;
    }

    /**
     * 加入图片数据
     * 
     * @param leftOffset
     *            左偏移
     * @param width
     * @param hight
     * @param blackMsg
     * @param reverseThreshold
     * @return
     */
    public int appendImage(int leftOffset, int width, int hight, Bitmap blackMsg, int reverseThreshold) {
        // Same as the four-argument overload except that the caller chooses the threshold passed
        // to drawPxPonit.
        Log.d(TAG, "width =" + width + " height = " + hight);
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);
            Bitmap bitmap = getDrawBitmap(lines);
            textEntities.clear();
            appendImage(bitmap);
        }

        int value = 0;
        if (blackMsg == null) {
            value = APPEND_RESULT_IMAGE_DATA_NULL;// -1:表示图片数据为空
        } else if (width + leftOffset > MAX_PX) {
            value = APPEND_RESULT_WIDTH_OVERFLOW;//图片宽度大于384像素点
        } else {
            int h = hight;
            byte[][] printDate = BitmapUtils.drawPxPonit(blackMsg, width, hight, leftOffset, reverse, reverseThreshold);
            int modeNum = h % 32;
            for (int i = 0; i < printDate.length; i++) {
                if (i == printDate.length - 1) {
                    if (modeNum > 0) {
                        buffs.add(new PrintBuff(getPrintTitle(MAX_PX, modeNum), printDate[i]));
                    } else {
                        buffs.add(new PrintBuff(getPrintTitle(MAX_PX, 32), printDate[i]));
                    }
                } else {
                    buffs.add(new PrintBuff(getPrintTitle(MAX_PX, 32), printDate[i]));
                }
            }
        }
        return value;
    }

    /**
     * Builds a band header in the layout of getPrintBuff, with the width field set to MAX_PX (384)
     * for every image band.
     */
    private byte[] getPrintTitle(int width, int height) {
        byte[] ns = new byte[6];
        byte[] widthBcd = BCDDecode.str2Bcd(String.format(Locale.US, "%04d", MAX_PX));
        System.arraycopy(widthBcd, 0, ns, 0, 2);
        byte[] heightBcd = BCDDecode.str2Bcd(String.format(Locale.US, "%04d", height));
        System.arraycopy(heightBcd, 0, ns, 2, 2);
        byte[] padding = { 0x00, 0x00 };
        System.arraycopy(padding, 0, ns, 4, 2);
        return ns;
    }

    /**
     * 打印图片，支持对齐方式
     * 
     * @param blackMsg
     * @param align
     * @return
     */
    public int appendImage(Bitmap blackMsg, Align align) {
        // Scales a bitmap wider than 384 dots down, then picks a left offset from the space left
        // over and queues it with threshold 128.
        int value = -1;
        if (blackMsg == null) {
            value = APPEND_RESULT_IMAGE_DATA_NULL;// -1:表示图片数据为空
        } else {
            Bitmap newBitmap = null;
            if (blackMsg.getWidth() > BITMAP_MAX_WIDTH) {
                newBitmap = BitmapUtils.ratio(blackMsg, BITMAP_MAX_WIDTH, 0);
            } else {
                newBitmap = blackMsg;
            }

            // The free width is used as the right-aligned offset by default: a 200-dot image
            // starts at 184; CENTER halves it to 92; LEFT uses 0; any other value, null included,
            // stays right-aligned.
            int width = BITMAP_MAX_WIDTH - newBitmap.getWidth();
            int startX = width;
            if (align == Align.CENTER) {
                startX = width / 2;
            } else if (align == Align.LEFT) {
                startX = 0;
            }
            value = this.appendImage(startX, newBitmap.getWidth(), newBitmap.getHeight(), newBitmap, 128);

        }
        return value;
    }

    /**
     * 直接打印条码
     * 
     * @param barType
     * @param width
     * @param height
     * @param leftOffset
     * @param barcode
     * @return
     * @throws SDKException
     */
    public PrintRespCode printDimensionalBarCode(int barType, int width, int height, int leftOffset, String barcode)
            throws SDKException {
        // Sends the barcode straight to the printer: the height encoded by LengthUtil.len2LLVAR
        // and the text as GBK bytes; nothing is queued and pending text is not flushed.
        byte[] barLength = LengthUtil.len2LLVAR(height);
        byte[] barcodeBytes = StringUtil.str2bytesGBK(barcode);
        PrintRespCode status = CmdPrinter.getInstance().printDimensionalBarCode(barType, width, barLength, leftOffset, barcodeBytes);
        return status;
    }

    /**
     * 直接打印，支持宽高设置的打印一维码
     * 
     * @param width
     * @param height
     * @param leftOffset
     * @param errorLevel
     * @param barcode
     * @return
     */
    public PrintRespCode printBarCode(int width, int height, int leftOffset, int errorLevel, String barcode) {
        // Draws a CODE_128 bitmap, queues it and then prints the entire queue, mapping the append
        // result onto a PrintRespCode.
        PrintRespCode result = null;
        BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, 1);
        if (bitmap == null) {
            result = PrintRespCode.Printer_Bitmap_TooWide;
        } else {
            // Integer scale of the target width to the one-pixel width: a 300-dot target over a
            // 134-dot base gives 2, so the code is redrawn with two-pixel modules; below 2 the
            // base bitmap is kept.
            int scale = width / bitmap.getWidth();
            if (scale > 1) {
                bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, scale);
            }

            int offsetResult = this.appendImage(leftOffset, bitmap.getWidth(), bitmap.getHeight(), bitmap);
            if (offsetResult == APPEND_RESULT_SUCCESS) {
                result = startPrint();
            } else if (offsetResult == APPEND_RESULT_WIDTH_OVERFLOW) {
                result = PrintRespCode.Printer_Bitmap_TooWide;
            } else if (offsetResult == APPEND_RESULT_IMAGE_DATA_NULL) {
                result = PrintRespCode.Print_NO_CONTENT;
            } else {
                result = PrintRespCode.print_Unknow;
            }
        }
        return result;
    }

    /**
     * Generates a QR bitmap, queues it and prints the whole queue; a null bitmap reports
     * Print_NO_CONTENT instead of appending.
     */
    public PrintRespCode printQrCode(int width, int height, int leftOffset, String barcode) {
        PrintRespCode result = null;
        Bitmap bitmap = GraphicsCodeUtils.generateQRCode(barcode, width, height);
        int offsetResult = bitmap == null ? APPEND_RESULT_IMAGE_DATA_NULL
                : this.appendImage(leftOffset, bitmap.getWidth(), bitmap.getHeight(), bitmap);
        if (offsetResult == APPEND_RESULT_SUCCESS) {
            result = startPrint();
        } else if (offsetResult == APPEND_RESULT_WIDTH_OVERFLOW) {
            result = PrintRespCode.Printer_Bitmap_TooWide;
        } else if (offsetResult == APPEND_RESULT_IMAGE_DATA_NULL) {
            result = PrintRespCode.Print_NO_CONTENT;
        } else {
            result = PrintRespCode.print_Unknow;
        }

        return result;
    }

    /**
     * 加入一维码数据到Buff中
     * 
     * @param width
     *            条码占位宽度
     * @param height
     *            条码占位高度
     * @param leftOffset
     *            左偏移
     * @param errorLevel
     * @param barcode
     *            条码
     * @return -1 数据为空 -2 越界 0 成功
     */
    public int appendBarCode(int width, int height, int leftOffset, int errorLevel, String barcode) {
        // Flushes pending text, then queues a CODE_128 bitmap scaled up to fit the width,
        // converted with threshold 128.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);
            Bitmap bitmap = getDrawBitmap(lines);
            textEntities.clear();
            appendImage(bitmap);
        }      
        BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, 1);
        // A null bitmap gives scale 1 here, so the null check below returns -2 before any width is
        // read from it.
        int scale = bitmap == null ? 1 : width / bitmap.getWidth();
        if (scale > 1) {
            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, scale);
        }
        if (bitmap == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        return appendImage(leftOffset, bitmap.getWidth(), bitmap.getHeight(), bitmap, 128);
    }

    /**
     * 加入一维码数据到Buff中 -- 指定每个条的像素宽度
     * 
     * @param width
     *            每个条的像素宽度
     * @param height
     *            条码高度
     * @param leftOffset
     *            左偏移
     * @param errorLevel
     * @param barcode
     *            条码
     * @return -1 数据为空 -2 越界 0 成功
     */
    public int appendBarCodeByPixel(int width, int height, int leftOffset, int errorLevel, String barcode) {
        // Here width is the pixel width of a single module, and the barcode may use all the paper
        // to the right of leftOffset.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);
            Bitmap bitmap = getDrawBitmap(lines);
            textEntities.clear();
            appendImage(bitmap);
        }
        Bitmap bitmap = null;
        BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
        // A null result means the code would not fit in 384 - leftOffset dots at that module
        // width, reported as width overflow.
        bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, BITMAP_MAX_WIDTH - leftOffset, height, codeFormat, width);
        if (bitmap == null) {
            Log.e("width out of bounds");
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        return appendImage(leftOffset, bitmap.getWidth(), bitmap.getHeight(), bitmap, 128);
    }

    /**
     * 在条码图片的上方和/或下方绘制条码内容
     * 
     * @param printStyle
     *            内容样式 0:无内容 1：上 2:下 3上下
     * @param barcode
     *            条码内容
     * @param bitmap
     *            条码图片
     * @return
     */
    private Bitmap addHri(int printStyle, String barcode, Bitmap bitmap) {
        // Returns a new bitmap with the barcode text drawn above, below or both above and below
        // the bars; a printStyle outside 1..3 returns the input bitmap unchanged.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Text size is twice the width per character after 30 dots of margin, capped at 24: width
        // 300 with 12 characters gives 270 / 12 = 22, times 2 = 44, capped to 24.
        int textSize = (width - 30) / barcode.length() * 2;
        if (textSize >= 24) {
            textSize = 24;
        }
        if (printStyle <= 3 && printStyle >= 1) {
            // One text band plus a 7-dot gap is added per text row; style 3 adds two bands and the
            // bitmap gets a further 7 rows, so a 100-row barcode at size 24 becomes 24*2 + 100 + 7
            // + 7 = 162 rows.
            int newHeight = (printStyle == 3 ? textSize * 2 : textSize) + height + 7;
            Bitmap hriBitmap = Bitmap.createBitmap(width, printStyle == 3 ? newHeight + 7 : newHeight,
                    Bitmap.Config.RGB_565);
            hriBitmap.eraseColor(0xFFFFFFFF);
            Canvas canvas = new Canvas(hriBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);
            // Centres the text horizontally by measuring it at the chosen size.
            float x = (width - paint.measureText(barcode)) / 2.0F;
            float top;
            switch (printStyle) {
                case 0:
                    top = 0;
                    break;
                case 1:
                    // Text above: its baseline is at textSize and the bars start textSize + 7 rows
                    // down, leaving a 7-row gap.
                    top = textSize + 7;
                    canvas.drawText(barcode, x, textSize, paint);
                    break;
                case 2:
                    // Text below: the bars stay at the top and the baseline sits textSize rows
                    // under them, inside the textSize + 7 rows added.
                    canvas.drawText(barcode, x, height + textSize, paint);
                    top = 0;
                    break;
                case 3:
                    top = textSize + 7;
                    canvas.drawText(barcode, x, textSize, paint);
                    canvas.drawText(barcode, x, textSize * 2 + height + 7, paint);
                    break;
                default:
                    top = 0;
                    break;
            }
            Paint bitmapPaint = new Paint();
            bitmapPaint.setColor(Color.BLACK);
            // Copies the original bars onto the white canvas at the vertical position chosen
            // above; the new bitmap replaces the input.
            canvas.drawBitmap(bitmap, 0, top, bitmapPaint);
            bitmap = hriBitmap;
        }
        return bitmap;
    }

    /**
     * 加入一维码数据到Buff中
     * 
     * @param width
     *            条码占位宽度
     * @param height
     *            条码占位高度
     * @param offset
     *            左偏移
     * @param alignStyle
     * @param printStyle
     *            内容样式 0:无内容 1：上 2:下 3上下
     * @param barcode
     *            条码内容
     * @return
     */
    public int appendBarCode(int width, int height, int offset, int alignStyle, int printStyle, String barcode) {
        // Flushes text, scales the barcode to the width, adds the text placed by printStyle and
        // queues it with threshold 200 at the given offset.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);
            Bitmap bitmap = getDrawBitmap(lines);
            textEntities.clear();
            appendImage(bitmap);
        }
        BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
        int scale = 1;
        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, scale);
        if (bitmap == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        // Integer scale: a 250-dot width over a 120-dot base gives 2; a base wider than half the
        // width leaves scale 1.
        int n = width / bitmap.getWidth();
        if (n > 1) {
            scale = n;
            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, scale);
        }
        // The text band increases the height but not the width, so the width check in appendImage
        // sees the barcode's own width.
        Bitmap hriBitmap = addHri(printStyle, barcode, bitmap);
        return appendImage(offset, hriBitmap.getWidth(), hriBitmap.getHeight(), hriBitmap);
    }

    /**
     * 加入一维码数据到Buff中
     * 
     * @param width
     *            条码占位宽度
     * @param height
     *            条码占位高度
     * @param offset
     *            左偏移
     * @param alignStyle
     * @param printStyle
     *            内容样式 0:无内容 1：上 2:下 3上下
     * @param barcode
     *            条码内容
     * @param reverseThreshold
     * @return
     */
    public int appendBarCode(int width, int height, int offset, int alignStyle, int printStyle, String barcode,
            int reverseThreshold) {
        // Same steps as the six-argument overload, but the caller's threshold is used for the
        // conversion.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);

            Bitmap bitmap = getDrawBitmap(lines);

            textEntities.clear();

            appendImage(bitmap);

        }

        BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
        int scale = 1;
        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, scale);
        if (bitmap == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        int n = width / bitmap.getWidth();

        if (n > 1) {
            scale = n;
            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, scale);
        }
        Bitmap hriBitmap = addHri(printStyle, barcode, bitmap);

        return appendImage(offset, hriBitmap.getWidth(), hriBitmap.getHeight(), hriBitmap, reverseThreshold);

    }

    /**
     * Draws a CODE_128 code with width pixels per module, adds the text, aligns it, then prints
     * the whole queue, mapping the append result onto a PrintRespCode.
     */
    public PrintRespCode printBarCodeWithContentByPixel(int width, int height, Align align, int alignStyle, int printStyle, String barcode) {

        PrintRespCode result = null;
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);

            Bitmap bitmap = getDrawBitmap(lines);

            textEntities.clear();

            appendImage(bitmap);

        }
        BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
        // The full 384 dots are offered; a null bitmap means the code does not fit at that module
        // width.
        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, BITMAP_MAX_WIDTH, height, codeFormat, width);
        if (bitmap == null) {
            result = PrintRespCode.Printer_Bitmap_TooWide;
        } else {
            // appendImage(Bitmap, Align) scales the text-and-bars bitmap down to 384 dots if the
            // text made it wider.
            int offsetResult = this.appendImage(addHri(printStyle, barcode, bitmap), align);
            if (offsetResult == APPEND_RESULT_SUCCESS) {
                result = startPrint();
            } else if (offsetResult == APPEND_RESULT_WIDTH_OVERFLOW) {
                result = PrintRespCode.Printer_Bitmap_TooWide;
            } else if (offsetResult == APPEND_RESULT_IMAGE_DATA_NULL) {
                result = PrintRespCode.Print_NO_CONTENT;
            } else {
                result = PrintRespCode.print_Unknow;
            }
        }

        return result;
    }

    /**
     * Like printBarCodeWithContentByPixel, but width is the overall target width and the module
     * width comes from the integer scale below.
     */
    public PrintRespCode printBarCodeWithContent(int width, int height, Align align, int alignStyle, int printStyle, String barcode) {
        PrintRespCode result = null;
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);
            Bitmap bitmap = getDrawBitmap(lines);
            textEntities.clear();
            appendImage(bitmap);

        }

        BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, 1);
        if (bitmap == null) {
            result = PrintRespCode.Printer_Bitmap_TooWide;
        } else {
            // Integer scale as in printBarCode: 300 over a 134-dot base gives 2 and the code is
            // redrawn wider.
            int scale = width / bitmap.getWidth();
            Bitmap hriBitmap = null;
            if (scale > 1) {
                bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, width, height, codeFormat, scale);
            }
            hriBitmap = addHri(printStyle, barcode, bitmap);
            int offsetResult = this.appendImage(hriBitmap, align);
            if (offsetResult == APPEND_RESULT_SUCCESS) {
                result = startPrint();
            } else if (offsetResult == APPEND_RESULT_WIDTH_OVERFLOW) {
                result = PrintRespCode.Printer_Bitmap_TooWide;
            } else if (offsetResult == APPEND_RESULT_IMAGE_DATA_NULL) {
                result = PrintRespCode.Print_NO_CONTENT;
            } else {
                result = PrintRespCode.print_Unknow;
            }
        }

        return result;
    }

    /**
     * 加入一维码数据到Buff中
     * 
     * @param width
     *            条码占位宽度
     * @param height
     *            条码占位高度
     * @param align
     *            对齐方式
     * @param alignStyle
     * @param barcode
     *            条码内容
     */
    public int appendBarCode(int width, int height, Align align, int alignStyle, String barcode) {
        // Draws a CODE_128 code through Create2DCode with 3 as its last argument, stretches it
        // horizontally when the target allows, then queues it aligned; pending text is flushed
        // inside appendImage.
        int result = 0;
        BarcodeFormat codeFormat = BarcodeFormat.CODE_128;
        Bitmap bitmap = GraphicsCodeUtils.Create2DCode(barcode, BarcodeFormat.CODE_128, width, height, 3);
        if (bitmap == null) {
            result = APPEND_RESULT_WIDTH_OVERFLOW;
        } else {
            int scale = width / bitmap.getWidth();
            if (scale > 1) {
                // Only the width is multiplied: a 120-dot code with target 260 gives scale 2 and a
                // 240-dot bitmap of the same height.
                bitmap = BitmapUtils.ratio2(bitmap, scale * bitmap.getWidth(), bitmap.getHeight());
            }
            result = appendImage(bitmap, align);
        }
        return result;
    }

    /**
     * Encodes the bitmap as PNG into memory; PNG is lossless, so the quality argument of 100 has
     * no effect on the output.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 指定每个条的像素宽度 加入一维码数据到Buff中
     * 
     * @return
     */
    public int appendBarCodeByPixel(int barWidth, int height, Align align, int alignStyle, String barcode) {
        // Draws a CODE_128 code with barWidth pixels per module across up to 384 dots and queues
        // it aligned; a code too wide gives a null bitmap, which appendImage reports as -1.
        Log.d("tag", "pixelPoint:" + barWidth + "  barcode:" + barcode);
        int result = 0;
        BarcodeFormat codeFormat = BarcodeFormat.CODE_128;

        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, BITMAP_MAX_WIDTH, height, codeFormat, barWidth);
        result = appendImage(bitmap, align);
        return result;
    }

    /**
     * 加入二维码数据到Buff中
     * 
     * @param width
     *            条码占位宽度
     * @param height
     *            条码占位高度
     * @param leftOffset
     *            左偏移
     * @param barcode
     *            条码内容
     */
    public int appendQrCode(int width, int height, int leftOffset, String barcode) {
        // Uses error-correction level 2 when none is given.
        return appendQrCode(width, height, leftOffset, barcode, 2);
    }

    /**
     * 加入二维码数据到Buff中
     * 
     * @param width
     *            条码占位宽度
     * @param height
     *            条码占位高度
     * @param leftOffset
     *            左偏移
     * @param barcode
     *            条码内容
     * @param errorCorrectionLevel
     *            纠错级别
     */
    public int appendQrCode(int width, int height, int leftOffset, String barcode, int errorCorrectionLevel) {
        // Pending text is flushed first, so it prints above the QR code.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);
            Bitmap bitmap = getDrawBitmap(lines);
            this.textEntities.clear();
            appendImage(bitmap);
        }
        BarcodeFormat codeFormat = BarcodeFormat.QR_CODE;
        Bitmap bitmap = GraphicsCodeUtils.Create2DCode(barcode, codeFormat, width, height, errorCorrectionLevel);
        // A null result from Create2DCode yields -1 rather than the overflow code that the barcode
        // methods return.
        return bitmap == null ? APPEND_RESULT_IMAGE_DATA_NULL : appendImage(leftOffset, bitmap.getWidth(), bitmap.getHeight(), bitmap);
    }

    /**
     * 添加二维码和文字
     * 
     * @param qrCode
     *            二维码样式
     * @param leftString
     *            二维码左边文字样式
     * @param leftOffset
     *            二维码左边文字左偏移量
     * @param rightString
     *            二维码右边文字样式
     * @param rightOffset
     *            二维码右边文字左偏移量
     * @param vAlign
     *            相对于二维码的垂直位置
     * @return
     */
    public int appendQrCodeWithText(QrCodeEntity qrCode, TextEntity leftString, int leftOffset, TextEntity rightString,
            int rightOffset, Align vAlign) {
        // Composes one 384-dot row of height qrCode.height: text to the left of the QR code in the
        // space before qrCode.leftOffset, the code itself, and text in the space to its right; the
        // row is then queued as one image.
        if (qrCode == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;//-1
        }
        if (qrCode.leftOffset + qrCode.width > BITMAP_MAX_WIDTH) {
            return APPEND_RESULT_WIDTH_OVERFLOW;//-2
        }
        // Space right of the code: leftOffset 120 and width 144 leave 384 - 120 - 144 = 120 dots.
        int rightSpace = BITMAP_MAX_WIDTH - qrCode.leftOffset - qrCode.width;
        List<TextEntity> txtEntities = new ArrayList<TextEntity>();
        Bitmap qrBitmap = GraphicsCodeUtils.Create2DCode(qrCode.barcode, BarcodeFormat.QR_CODE, qrCode.width,
                qrCode.height, qrCode.errorCorrectionLevel);
        Bitmap leftBitmap = null;
        Bitmap rightBitmap = null;

        // Left text is laid out only when there is space before the code; its wrap width is
        // leftOffset - offset, or leftOffset - 2 * offset when centred, so the text offset acts as
        // a margin.
        if (leftString != null && qrCode.leftOffset > 0) { // 判断左边
            if (leftOffset > qrCode.leftOffset) {
                return APPEND_RESULT_WIDTH_OVERFLOW;//-2
            }

            txtEntities.add(leftString);
            if (leftString.align == Align.CENTER) {
                if (leftOffset * 2 > qrCode.leftOffset) {
                    return APPEND_RESULT_WIDTH_OVERFLOW;//-2
                }
                leftBitmap = getDrawBitmap(parseTextEntities(txtEntities, qrCode.leftOffset - leftOffset * 2),
                        qrCode.leftOffset - leftOffset * 2);
            } else {
                leftBitmap = getDrawBitmap(parseTextEntities(txtEntities, qrCode.leftOffset - leftOffset), qrCode.leftOffset
                        - leftOffset);
            }

            txtEntities.clear();
            // Text taller than the QR code is refused with the width-overflow code as well.
            if (leftBitmap.getHeight() > qrCode.height) {
                return APPEND_RESULT_WIDTH_OVERFLOW;//-2
            }
        }
        // The right text is handled the same way, in the rightSpace dots after the code, with its
        // offset measured from the right edge of the code.
        if (rightString != null && rightSpace > 0) {// 判断右边
            if (rightOffset > rightSpace) {
                return APPEND_RESULT_WIDTH_OVERFLOW;//-2
            }
            txtEntities.add(rightString);
            if (rightString.align == Align.CENTER) {
                if (rightOffset * 2 > rightSpace) {
                    return APPEND_RESULT_WIDTH_OVERFLOW;//-2
                }
                rightBitmap = getDrawBitmap(parseTextEntities(txtEntities, rightSpace - rightOffset * 2), rightSpace
                        - rightOffset * 2);
            } else {
                rightBitmap = getDrawBitmap(parseTextEntities(txtEntities, rightSpace - rightOffset), rightSpace
                        - rightOffset);
            }

            txtEntities.clear();

            if (rightBitmap.getHeight() > qrCode.height) {
                return APPEND_RESULT_WIDTH_OVERFLOW;//-2
            }
        }
        // White 384-dot canvas exactly as tall as the QR code; the text bitmaps are drawn onto it.
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_MAX_WIDTH, qrCode.height, Bitmap.Config.ARGB_8888);// 当前二维码所有像素点
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRGB(255, 255, 255);
        if (leftBitmap != null) { // 画左
            // TOP and BOTTOM align the text to the QR code's top or bottom edge, any other value
            // centres it; LEFT and CENTER text is shifted right by its offset, RIGHT text starts
            // at the region's left edge, so the offset stays on its right.
            if (vAlign == Align.TOP) {
                if (leftString.align == Align.LEFT || leftString.align == Align.CENTER) {
                    canvas.drawBitmap(leftBitmap, leftOffset, 0, null);
                } else {
                    canvas.drawBitmap(leftBitmap, 0, 0, null);
                }
            } else if (vAlign == Align.BOTTOM) {
                int h = qrCode.height - leftBitmap.getHeight();
                if (leftString.align == Align.LEFT || leftString.align == Align.CENTER) {
                    canvas.drawBitmap(leftBitmap, leftOffset, h, null);
                } else {
                    canvas.drawBitmap(leftBitmap, 0, h, null);
                }

            } else {
                int h = (qrCode.height - leftBitmap.getHeight()) / 2;
                if (leftString.align == Align.LEFT || leftString.align == Align.CENTER) {
                    canvas.drawBitmap(leftBitmap, leftOffset, h, null);
                } else {
                    canvas.drawBitmap(leftBitmap, 0, h, null);
                }

            }

        }

        // The code is drawn at the top of the row even if the text above was placed lower.
        if (qrBitmap != null) {// 画中
            canvas.drawBitmap(qrBitmap, qrCode.leftOffset, 0, null);
        }

        if (rightBitmap != null) { // 画右
            if (vAlign == Align.TOP) {
                if (rightString.align == Align.LEFT || rightString.align == Align.CENTER) {
                    canvas.drawBitmap(rightBitmap, qrCode.leftOffset + qrCode.width + rightOffset, 0, null);
                } else {
                    canvas.drawBitmap(rightBitmap, qrCode.leftOffset + qrCode.width, 0, null);
                }
            } else if (vAlign == Align.BOTTOM) {
                int h = qrCode.height - rightBitmap.getHeight();
                if (rightString.align == Align.LEFT || rightString.align == Align.CENTER) {
                    canvas.drawBitmap(rightBitmap, qrCode.leftOffset + qrCode.width + rightOffset, h, null);
                } else {
                    canvas.drawBitmap(rightBitmap, qrCode.leftOffset + qrCode.width, h, null);
                }
            } else {
                int h = (qrCode.height - rightBitmap.getHeight()) / 2;
                if (rightString.align == Align.LEFT || rightString.align == Align.CENTER) {
                    canvas.drawBitmap(rightBitmap, qrCode.leftOffset + qrCode.width + rightOffset, h, null);
                } else {
                    canvas.drawBitmap(rightBitmap, qrCode.leftOffset + qrCode.width, h, null);
                }
            }

        }
        // The composite has the full paper width and goes through appendImage(Bitmap), which also
        // flushes any pending text ahead of it.
        return appendImage(bitmap);
    }

    /**
     * 清除缺纸时缓存的未打印数据
     */
    public void clearPaperLackPrintBuffer() {
        // Drops the tail that startPrint kept after a paper-out, so the next startPrint with an
        // empty queue returns Print_NO_CONTENT instead of resuming.
        if (nopaperPrintBuffs != null) {
            nopaperPrintBuffs.clear();
        }
    }

    /**
     * 获取打印Buff
     * 
     * @return
     */
    public List<PrintBuff> getPrintBuffer() {
        // Flushes pending text, then hands over every queued band and empties the queue; the
        // returned list can be passed to startPrintBuffer, as limitTimePrint does.
        if (textEntities != null && textEntities.size() > 0) {
            List<TextLine> lines = parseTextEntities(textEntities);
            Bitmap bitmap = getDrawBitmap(lines);
            textEntities.clear();
            appendImage(bitmap);
        }

        List<PrintBuff> urgeBuffs = new ArrayList<PrintBuff>();
        if (buffs != null) {
            urgeBuffs.addAll(buffs);
            buffs.clear();
        }
        return urgeBuffs;
    }

    /**
     * Counter printed at the top of each repetition in limitTimePrint, starting at 1.
     */
    private int limitPrintNumber = 0;

    
    /**
     * @param duration 阀值时间
     * @param buffer 数据缓存
     * @return
     */
    public PrintRespCode limitTimePrint(long duration, List<PrintBuff> buffer) {
        // duration 单位 毫秒
        PrintRespCode status = PrintRespCode.Print_Success;
        // Prints the buffer again and again until duration milliseconds have passed or a print
        // fails, each copy led by a centred 16-dot number; the time is only checked after a
        // successful copy, so at least one copy is printed.
        long startTime = System.currentTimeMillis();
        limitPrintNumber = 1;
        do {
            // newline is false, and the number is printed by startPrint on its own before the
            // buffer goes out.
            TextEntity textEntity = new TextEntity("" + limitPrintNumber, FontLattice.SIXTEEN, false, Align.CENTER);
            textEntity.newline = false;
            appendTextEntity2(textEntity);
            // The result of printing the number is ignored; only the buffer's status decides
            // whether the loop goes on.
            startPrint();
            status = startPrintBuffer(buffer);
            if (status == PrintRespCode.Print_Success) {
                limitPrintNumber++;
                if ((System.currentTimeMillis() - startTime) > duration) {
                    break;
                }
            } else {
                break;
            }

        } while (true);
        return status;
    }

    /**
     * 直接打印一个数据缓存
     * 
     * @param buffer
     *            数据缓存
     * @return
     */
    public PrintRespCode startPrintBuffer(List<PrintBuff> buffer) {
        // Sends a caller-held list of bands in order, stopping at the first status other than
        // success; an empty list returns null because no command is sent.
        PrintRespCode status = null;
        if (!isExistFontLibrary) {
            status = PrintRespCode.Printer_NO_TTF;
        } else if (isBusy) {
            status = PrintRespCode.Printer_Busy;
        } else {
            // The null check comes after the font and busy checks, so a null buffer returns a
            // status code instead of throwing when either check fails first.
            if (buffer == null) {
                throw new IllegalArgumentException("buffer is not null");
            }
            isBusy = true;

            byte[] printFormat = new byte[8];
            Arrays.fill(printFormat, (byte) 0xff);
            try {
                for (int i = 0; i < buffer.size(); i++) {
                    status = CmdPrinter.getInstance().print((byte) 0x4D, (byte) 0xFF, (byte) 0x00, buffer.get(i).prnMsg, printFormat,
                            buffer.get(i).prn);
                    // Returning from inside the try still runs the finally block, so isBusy is
                    // cleared on this early exit too.
                    if (status != PrintRespCode.Print_Success) {
                        return status;
                    }
                }
            } catch (SDKException e) {
                e.printStackTrace();
                status = PrintRespCode.print_Unknow;
            } finally {
                isBusy = false;
            }
        }
        return status;
    }

    /**
     * 保存当前图片
     * 
     * @param mBitmap
     * @param bitName
     * @throws IOException
     */
    public static void saveBitmap(Bitmap mBitmap, String bitName) throws IOException {
        // Writes the bitmap as JPEG at quality 90 to the root of external storage under bitName,
        // deleting any file already there.
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + bitName);
        Log.i("123", f.getAbsolutePath());
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)) {
                fOut.flush();
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set when startPrint stopped on Printer_PaperLack; together with nopaperPrintBuffs it lets
     * the next startPrint with an empty queue resume from the saved bands.
     */
    private boolean printerNoPaper = false;
    /**
     * 缺纸时未打印完的数据缓存，补纸后再次调用startPrint会继续打印这些内容
     */
    private List<PrintBuff> nopaperPrintBuffs = null;

    
    /**
    *  开始打印
    * 
    */
   public PrintRespCode startPrint() {
        // Pending text is flushed into buffs before the checks, so it is queued even if the call
        // then reports busy or a missing font library.
        if (textEntities != null && textEntities.size() > 0) {
           List<TextLine> lines = parseTextEntities(textEntities);
           Bitmap bitmap = getDrawBitmap(lines);
           textEntities.clear();
           appendImage(bitmap);
        }
        PrintRespCode status = null;
        // A missing font library blocks printing outright; the flushed bands stay queued in buffs.
        if (!isExistFontLibrary) {
            status = PrintRespCode.Printer_NO_TTF;
        } else if (!isBusy) {
            if (!isBusy) {
                isBusy = true;
            }
            // The queue is taken over and cleared before sending, so content appended during the
            // send goes to the next job.
            List<PrintBuff> urgeBuffs = new ArrayList<PrintBuff>();
            urgeBuffs.addAll(buffs);
            buffs.clear();
            byte[] printFormat = new byte[8];
            Arrays.fill(printFormat, (byte) 0xff);
            try {
                // An empty queue prints the paper-out tail if one is saved; otherwise it returns
                // Print_NO_CONTENT, and the finally block still clears isBusy.
                if (urgeBuffs.size() <= 0) {
                    if (printerNoPaper &&
                        nopaperPrintBuffs != null && nopaperPrintBuffs.size() > 0) {
                        urgeBuffs = nopaperPrintBuffs;
                    } else {
                        status = PrintRespCode.Print_NO_CONTENT;
                        return status;
                    }
                } else {
                    // New content discards any saved paper-out tail: the fresh queue is printed
                    // instead of resuming.
                    printerNoPaper = false;
                    if (nopaperPrintBuffs != null) {
                        nopaperPrintBuffs.clear();
                        nopaperPrintBuffs = null;
                    }
                }
                int i = 0;
                // Stops at the first failing band, so i points at the band that failed.
                for (i = 0; i < urgeBuffs.size(); i++) {
                    status = CmdPrinter.getInstance().print((byte) 0x4D, (byte) 0xFF, (byte) 0x00, urgeBuffs.get(i).prnMsg, printFormat, urgeBuffs.get(i).prn);
                    if(status!=PrintRespCode.Print_Success){
                        break;
                    }
                }
                // A successful resume has printed the saved tail, so the paper-out state is
                // cleared.
                if(status==PrintRespCode.Print_Success && printerNoPaper){
                     nopaperPrintBuffs.clear();
                     nopaperPrintBuffs=null;
                     printerNoPaper=false;
                }
                // On paper-out the tail is saved from up to two bands before the failing one, to
                // reprint bands that may have been cut short.
                if(status==PrintRespCode.Printer_PaperLack){
                    printerNoPaper=true;
                    nopaperPrintBuffs=new ArrayList<Printer2.PrintBuff>();
                    // Failing at band 5 gives j = 4 and then 3, so bands 3 onwards are saved;
                    // failing at 1 gives 0; failing at 0 stays 0.
                    int j=i;
                    if(j>1){
                        j=j-1;
                    }
                    if(j>0){
                        j=j-1;
                    }
                    for(int n=j;n<urgeBuffs.size();n++){
                        nopaperPrintBuffs.add(urgeBuffs.get(n));
                    }
                }

            } catch (SDKException e) {
                e.printStackTrace();
                status = PrintRespCode.print_Unknow;
            } finally {
                // The finally block runs on every path, including the early no-content return, so
                // isBusy is always cleared here.
                urgeBuffs.clear();
                buffs.clear();
                isBusy = false;
            }
        } else {
            status = PrintRespCode.Printer_Busy;
        }
        return status;
    }

    /**
     * 将TextEntity列表按指定宽度拆分为多行TextLine，超宽时自动换行，\n为强制换行
     * 
     * @param textArray
     * @return
     */
    private List<TextLine> parseTextEntities(List<TextEntity> textArray) {
        // Wraps text to the full paper width of 384 dots.
        return parseTextEntities(textArray, BITMAP_MAX_WIDTH);
    }

    /**
     * Splits text entities into TextLine rows no wider than width, measuring each character with
     * its own Paint; '\n' and an entity's newline flag start new rows, and characters are wrapped
     * one at a time with no word breaks.
     */
    private List<TextLine> parseTextEntities(List<TextEntity> textArray, int width) {
        List<TextLine> docs = new ArrayList<TextLine>();
        docs.add(new TextLine());
        int line = 0;
        float lineWidth = 0;
        for (int i = 0; i < textArray.size(); i++) {
            TextEntity entity = textArray.get(i);
            // Offset and lineBreak are set for the current row by each entity, so when several
            // entities share a row the last one's values win.
            docs.get(line).offset = entity.offset;
            docs.get(line).lineBreak = entity.isLineBreak;
            boolean newline = entity.newline;
            String text = entity.text;

            float multipleHeight = entity.multipleHeight;
            float multipleWidth = entity.multipleWidth;
            // -1 for an English multiplier means "same as the Chinese one".
            float engMultipleWidth = entity.engMultipeWidth == -1 ? multipleWidth : entity.engMultipeWidth;
            float engMultipleHeight = entity.engMultipeHeight == -1 ? multipleHeight : entity.engMultipeHeight;

            int baseSize = parseTextSize(entity.fontsize);
            int engBaseSize = parseTextSize(entity.engfontsize);

            int textSize = (int) (baseSize * multipleHeight);
            float scaleX = (float) (1.0 / multipleHeight * multipleWidth);

            // Number of code points in the text; j steps through it by Character.charCount.
            int codePointLength = text.codePointCount(0, text.length());
            for (int j = 0; j < codePointLength;) {
                float charWidth = 0;
                // A new Paint for every character keeps its font, size, bold, underline and
                // italic; getDrawBitmap copies these per character.
                Paint paint = new Paint();
                paint.setFakeBoldText(entity.isBoldFont);
                paint.setUnderlineText(entity.isUnderLined);
                paint.setTextSkewX(entity.isItalic ? -0.25f : paint.getTextSkewX());

                int codePoint = text.codePointAt(j);
                char txt = text.charAt(j);

                // Code points below 255 use the English font, size and multipliers, all others the
                // Chinese ones; the text size of the last character ends up as the row's textSize.
                if (codePoint < 255) {
                    if (entity.engFontTypeface == null) {
                        paint.setTypeface(getFontTypeFace(entity.engFontType, true));
                    } else {
                        paint.setTypeface(entity.engFontTypeface);
                    }

                    // 小数点使用默认字体
                    if (codePoint == 46) {
                        paint.setTypeface(Typeface.DEFAULT);

                    }

                    // Horizontal scale is width multiplier over height multiplier: height 2 and
                    // width 1 give a 48-dot font from a 24 base squeezed to half width.
                    float engScaleX = (float) (1.0 / engMultipleHeight * engMultipleWidth);
                    textSize = (int) (engBaseSize * engMultipleHeight);

                    paint.setTextSize(textSize);
                    paint.setTextScaleX(engScaleX);
                } else {
                    if (entity.chnFontTypeface == null) {
                        paint.setTypeface(getFontTypeFace(entity.chnFontType, false));
                    } else {
                        paint.setTypeface(entity.chnFontTypeface);
                    }
                    float chnScaleX = (float) (1.0 / multipleHeight * multipleWidth);

                    textSize = (int) (baseSize * multipleHeight);

                    paint.setTextSize(textSize);
                    paint.setTextScaleX(chnScaleX);
                }
                // Width is measured on the char at index j, so the same index is used for the
                // text, paints and widths lists of the row.
                charWidth = paint.measureText(String.valueOf(txt));
                // A '.' is widened by twice getCode2Eoffset, the amount getDrawBitmap shifts it
                // by; getCode2Eoffset also sets this paint's typeface to Typeface.DEFAULT.
                if (codePoint == 46) {
                    charWidth = charWidth + getCode2Eoffset(paint) + getCode2Eoffset(paint);
                }

                // '\n' adds nothing to the row; it only starts a new empty row at width 0.
                if (codePoint == '\n') {
                    lineWidth = 0;
                    docs.add(new TextLine());
                    line++;

                } else {
                    // '\r' takes the width of a space and is stored as code point 20.
                    if (codePoint == '\r') {
                        charWidth = paint.measureText(String.valueOf(" "));
                        codePoint = 20;
                    }
                    docs.get(line).align = entity.align;
                    docs.get(line).text.append(txt);
                    docs.get(line).codePoints.add(codePoint);

                    // Each character also adds wordSpacing, so with 24-dot characters and spacing
                    // 0 sixteen fit in 384 exactly and the seventeenth wraps.
                    lineWidth += charWidth + wordSpacing;
                    docs.get(line).lineWidth = lineWidth;
                    docs.get(line).textSize = textSize;
                    docs.get(line).charWidths.add(charWidth);
                    docs.get(line).paints.add(paint);
                    docs.get(line).lineThroughStyles.add(entity.lineThrough);
                    // On overflow the last character is removed from every per-character list of
                    // the row and starts a new row, which keeps these lists the same length.
                    if (lineWidth > (width)) {
                        docs.get(line).text.deleteCharAt(docs.get(line).text.length() - 1);
                        docs.get(line).paints.remove(docs.get(line).paints.size() - 1);
                        docs.get(line).codePoints.remove(docs.get(line).codePoints.size() - 1);
                        docs.get(line).charWidths.remove(docs.get(line).charWidths.size() - 1);

                        docs.get(line).lineWidth = docs.get(line).lineWidth - charWidth;

                        docs.add(new TextLine());
                        line++;
                        // The new row starts with the width of the moved character plus spacing.
                        lineWidth = charWidth + wordSpacing;
                        docs.get(line).lineWidth = lineWidth;
                        docs.get(line).align = entity.align;
                        docs.get(line).text.append(txt);
                        docs.get(line).codePoints.add(codePoint);

                        docs.get(line).textSize = textSize;
                        docs.get(line).charWidths.add(charWidth);
                        docs.get(line).paints.add(paint);
                        docs.get(line).lineThroughStyles.add(entity.lineThrough);

                    }
                }

                // Advances by one or two chars depending on whether the code point needs a
                // surrogate pair.
                j += Character.charCount(codePoint);
            }
            // newline after the last entity adds no empty row, so the rendered bitmap does not end
            // in a blank line.
            if (newline && i < textArray.size()-1) {
                Log.d(TAG, "11111111111");
                docs.add(new TextLine());
                line++;
                lineWidth = 0;
            }
        }

        return docs;
    }

    /**
     * True for code points in the Arabic block and the two extended Arabic blocks shown;
     * getDrawBitmap uses it to switch a row to whole-line drawing.
     */
    public boolean isArabic(int codePoint) {
        // U+0600–U+06FF：阿拉伯文
        String arabicStringMin = "\u0600";
        String arabicStringMax = "\u06FF";
        int arabicLowerCodePoints = new String(arabicStringMin).codePointAt(0);
        int arabicHigherCodePoints = new String(arabicStringMax).codePointAt(0);

        // U+0750–U+077F：扩充阿拉伯文
        String arabicStringMin1 = "\u0750";
        String arabicStringMax1 = "\u077F";
        int arabicLowerCodePoints1 = new String(arabicStringMin1).codePointAt(0);
        int arabicHigherCodePoints1 = new String(arabicStringMax1).codePointAt(0);

        // U+08A0–U+08FF：扩充阿拉伯文 B
        String arabicStringMin2 = "\u08A0";
        String arabicStringMax2 = "\u08FF";
        int arabicLowerCodePoints2 = new String(arabicStringMin2).codePointAt(0);
        int arabicHigherCodePoints2 = new String(arabicStringMax2).codePointAt(0);

        return (codePoint >= arabicLowerCodePoints && codePoint <= arabicHigherCodePoints)
                || (codePoint >= arabicLowerCodePoints1 && codePoint <= arabicHigherCodePoints1)
                || (codePoint >= arabicLowerCodePoints2 && codePoint <= arabicHigherCodePoints2);
    }

    /**
     * Renders rows onto a bitmap the full 384 dots wide.
     */
    private Bitmap getDrawBitmap(List<TextLine> textLine) {
        return getDrawBitmap(textLine, BITMAP_MAX_WIDTH);
    }

    /**
     * One laid-out row. The Paint path fills text, codePoints, paints, charWidths and
     * lineThroughStyles in parallel, one entry per character, plus lineWidth; the FreeType path
     * fills only codePoints, pixelWidth and textSize.
     */
    private class TextLine {
        List<Integer> codePoints = new ArrayList<Integer>();
        int pixelWidth; // 点阵的像素宽度
        float lineWidth = 0;
        int textSize;
        Align align = Align.LEFT;
        float spacing = 0;
        int offset = 0;
        StringBuffer text = new StringBuffer();
        List<String> labels = new ArrayList<String>();
        List<Paint> paints = new ArrayList<Paint>();
        List<Float> charWidths = new ArrayList<Float>();
        List<Integer> lineThroughStyles = new ArrayList<Integer>();
        boolean lineBreak = true;
    }

    /**
     * Renders laid-out rows to a white bitmap: first sums the row heights to size it, then draws
     * each character with its own settings, and finally turns the result by 180 degrees when
     * isInversion is set.
     */
    private Bitmap getDrawBitmap(List<TextLine> textLine, int packageWidth) {
        List<Float> heights = new ArrayList<Float>();
        int _height = 0;
        float y = 0;

        for (int i = 0; i < textLine.size(); i++) {
            TextLine currentLine = textLine.get(i);
            // A row's height is its largest text size; a row with lineBreak false shares the
            // previous row's slot and raises it to the larger height.
            if (currentLine.text.length() != 0) {
                y = 0;
                // A lineBreak-false row reads the last slot, which assumes an earlier row already
                // added one.
                if (!currentLine.lineBreak) {
                    y = heights.get(heights.size() - 1);
                }
                for (int j = 0; j < currentLine.text.length(); j++) {
                    if (y < currentLine.paints.get(j).getTextSize()) {
                        y = currentLine.paints.get(j).getTextSize();
                    }
                }

                if (!currentLine.lineBreak) {
                    heights.set(heights.size() - 1, y);
                } else {
                    heights.add(y);
                }
            } else {
                // An empty row takes the previous row's height, or 24 when there was none.
                if (y == 0) {
                    y = 24;
                }
                heights.add(y);
            }

        }

        // Each slot adds lineSpaceing: slots of 24 and 32 with spacing 4 give 28 + 36 = 64 rows,
        // and the 5 rows added below make the bitmap 69 tall.
        for (float height : heights) {
            _height = (int) (height + lineSpaceing + _height);
        }

        // The extra 5 rows leave room below the last baseline for descenders.
        int bitmapHeight = _height + 5;
        Log.d(TAG, "bitmapHeight =" + bitmapHeight);
        Bitmap bitmap = Bitmap.createBitmap(packageWidth, bitmapHeight, Bitmap.Config.RGB_565);
        bitmap.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setTextSize(heights.get(0));
        float ybase = p.getTextSize() / 2 + p.getTextSize() / 2 - p.getFontMetrics().descent;
        y = 0;

        int lineIndex = 0;
        for (int i = 0; i < textLine.size(); i++) {
            TextLine currentLine = textLine.get(i);
            // Rows start at their offset; CENTER and RIGHT recompute x from lineWidth, which
            // ignores the offset.
            float x = currentLine.offset;
            if (currentLine.align == Align.CENTER) {
                x = (packageWidth - currentLine.lineWidth) / 2;
            }
            if (currentLine.align == Align.RIGHT) {
                x = packageWidth - currentLine.lineWidth;
            }

            // y is a baseline: each new slot moves it down by the previous slot's height plus
            // spacing, so the first baseline sits at the first slot's height; lineBreak-false rows
            // reuse the current y and continue from their own x.
            if (currentLine.lineBreak) {
                lineIndex += 1;
                y += heights.get(lineIndex - 1) + lineSpaceing;
            }
            Log.d(TAG, "print1 data =" + currentLine.text.toString());
            if (currentLine.text.length() != 0) {
                boolean arabicLine = false;
                // Checks the whole row first, so in a mixed row the characters before the first
                // Arabic one are skipped rather than drawn singly.
                for (int codePoint : currentLine.codePoints) {
                    arabicLine = arabicLine || isArabic(codePoint);
                }
                for (int j = 0; j < currentLine.text.length(); j++) {
                    int lineThrough = currentLine.lineThroughStyles.get(j);

                    Paint curPaint = currentLine.paints.get(j);

                    // A shared Paint is set from the character's own Paint before each draw, so
                    // one character's settings don't carry to the next.
                    p.setTextAlign(Paint.Align.LEFT);
                    p.setTypeface(curPaint.getTypeface());
                    p.setTextSize(curPaint.getTextSize());
                    p.setTextScaleX(curPaint.getTextScaleX());

                    p.setFakeBoldText(curPaint.isFakeBoldText());
                    p.setUnderlineText(curPaint.isUnderlineText());
                    p.setTextSkewX(curPaint.getTextSkewX());

                    // The first Arabic code point makes the whole line's text go out in one
                    // drawText call, letting the platform shape and order it right to left. The
                    // characters before it are not drawn on their own, and the loop then stops.
                    // Positions here use 384, not packageWidth.
                    if (isArabic(currentLine.codePoints.get(j))) {
                        float _x = currentLine.offset;
                        p.setTextAlign(Paint.Align.LEFT);
                        if (currentLine.align == Align.CENTER) {
                            _x = (BITMAP_MAX_WIDTH - currentLine.offset) / 2;
                            p.setTextAlign(Paint.Align.CENTER);
                        }
                        if (currentLine.align == Align.RIGHT) {
                            _x = BITMAP_MAX_WIDTH - currentLine.offset;
                            p.setTextAlign(Paint.Align.RIGHT);
                        }
                        
                        // 阿拉伯语从右到左书写，整行一次绘制
                        canvas.drawText(currentLine.text.toString(), _x, y, p);
                        break;
                    } else if (!arabicLine) {
                        // Characters are drawn one by one at x, which then moves by their measured
                        // width plus wordSpacing.
                        float _x = x;

                        // A '.' is shifted right by getCode2Eoffset to centre it in the widened
                        // slot that parseTextEntities gave it.
                        if (currentLine.codePoints.get(j) < 255 && currentLine.codePoints.get(j) == '.') {

                            _x = x + getCode2Eoffset(curPaint);
                        }
                        canvas.drawText(String.valueOf(currentLine.text.charAt(j)), _x, y, p);

                        // The strike-through sits a third of the text size above the baseline and
                        // runs from this character to where the next one starts.
                        float _y = y - curPaint.getTextSize() / 3;
                        float sy = _y;
                        // For a '.', the shift is taken back off the advance, so the next
                        // character starts at the end of the slot measured in layout.
                        if (currentLine.codePoints.get(j) == '.') {
                            x = currentLine.charWidths.get(j) - getCode2Eoffset(curPaint) + _x + wordSpacing;
                        } else {
                            x = currentLine.charWidths.get(j) + _x + wordSpacing;
                        }

                        float ey = _y;
                        // Style 1 draws a solid two-dot line, style 2 the same line dashed 4 on
                        // and 2 off; 0 draws nothing.
                        if (lineThrough > 0) {
                            Paint mPaint = new Paint();
                            mPaint.setStyle(Paint.Style.FILL);

                            mPaint.setColor(Color.BLACK);
                            mPaint.setStrokeWidth(2);
                            if (lineThrough == 2) {
                                mPaint.setPathEffect(new DashPathEffect(new float[] { 4, 2, 4, 2 }, 0));
                            }
                            mPaint.setAntiAlias(true);
                            canvas.drawLine(_x, sy, x, ey, mPaint);
                        }

                    }

                }
            } else {
                Log.d(TAG, "000000000000000");
                // An empty row draws only a space, so it shows as blank space of its slot height.
                canvas.drawText(" ", x, y, p);
            }

        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        // Rotation 0 still makes a new bitmap; if memory runs out the result is null, and
        // appendImage(Bitmap) then returns -1.
        return adjustPhotoRotation(bitmap, isInversion ? 180 : 0);

    }

    /**
     * 旋转bitmap
     * 
     * @param bm 原bitmap
     * @param orientationDegree 旋转角度
     * @return 返回旋转后的bitmap，内存不足时为null
     */
    private Bitmap adjustPhotoRotation(Bitmap bm, int orientationDegree) {
        // Rotates about the centre, so a 180-degree turn keeps the same width and height.
        Matrix m = new Matrix();
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
        Bitmap canvasBitmap = null;
        try {
            canvasBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
        }
        return canvasBitmap;
    }

    /**
     * Returns half the difference between a '.' in the SIMSUM typeface and in Typeface.DEFAULT at
     * the same size and scale; if SIMSUM's dot is 6 dots wide and the default's is 4, the shift is
     * 1.
     */
    private float getCode2Eoffset(Paint paint) {
        paint.setTypeface(Typeface.DEFAULT);
        float codeW = paint.measureText(String.valueOf('.'));
        Paint p = new Paint();
        p.setTextSize(paint.getTextSize());
        p.setTextScaleX(paint.getTextScaleX());
        p.setTypeface(getFontTypeFace(FontType.SIMSUM, true));
        float stxt = p.measureText(String.valueOf('.'));
        return (stxt - codeW) / 2;
    }

    /**
     * Maps a FontLattice to a pixel size; null or any unlisted value gives 24.
     */
    private int parseTextSize(FontLattice baseSetting) {
        int textSize = 24;
        if (baseSetting != null) {
            switch (baseSetting) {
                case EIGHT:
                    textSize = 8;
                    break;
                case SIXTEEN:
                    textSize = 16;
                    break;
                case THIRTY_TWO:
                    textSize = 32;
                    break;
                case FORTY_EIGHT:
                    textSize = 48;
                    break;
                case TWENTY_FOUR:
                    textSize = 24;
                    break;
                default:
                    break;
            }
        }
        return textSize;
    }

    /**
     * Each font is loaded in its own try, so one missing file leaves only its own typeface null.
     */
    private void initTypefaces() {
        try {
            simsunTypeface = Typeface.createFromFile(SYSTEM_FONTS_SIMSUN_TTC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            simkaiTypeface = Typeface.createFromFile(SYSTEM_FONTS_SIMKAI_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fzzdxTypeface = Typeface.createFromFile(SYSTEM_FONT_FZZDX_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            msgothicTypeface = Typeface.createFromFile(SYSTEM_FONTS_MSGOTHIC_TTC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            msyhTypeface = Typeface.createFromFile(SYSTEM_FONTS_MSYH_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            impactRegularTypeface =  Typeface.createFromFile(SYSTEM_FONTS_IMPACT_REGULAR_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            avenirNextCondensedBlodTypeface =  Typeface.createFromFile(SYSTEM_FONTS_AVENIR_NEXT_CONDENSED_BLOD_TTF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 指定APP自定义的字库
     * @param amgr  对于asset中自定义的字库才需要传入 ，否则传入null
     * @param chaiUrl  中文字库
     * @param engUrl  英文字库
     */
    public void setFontsDefineByApp(AssetManager amgr, String chaiUrl, String engUrl) {
        // A null AssetManager loads fonts from file paths, otherwise from assets; a null path or a
        // failed load keeps the typeface set before.
        android.util.Log.d(TAG, "setFontsDefineByApp: " + chaiUrl + ", " + engUrl);
        if (null != chaiUrl) {
            try {
                if (null == amgr) {
                    appSelfDefineChnTypeface = Typeface.createFromFile(chaiUrl);
                } else {
                    appSelfDefineChnTypeface = Typeface.createFromAsset(amgr, chaiUrl);
                }
                android.util.Log.d(TAG, "setFontsDefineByApp: chn=" + chaiUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != engUrl) {
            try {
                if (null == amgr) {
                    appSelfDefineEngTypeface = Typeface.createFromFile(engUrl);
                } else {
                    appSelfDefineEngTypeface = Typeface.createFromAsset(amgr, engUrl);
                }
                android.util.Log.d(TAG, "setFontsDefineByApp: eng=" + engUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the typeface for a font choice: English falls back to SimSun (or FZZDX if SimSun
     * failed), Chinese to Typeface.DEFAULT; MSGOTHIC, IMPACT_REGULAR and AVENIR apply to English
     * text only.
     */
    private Typeface getFontTypeFace(FontType fontType, boolean isEnglish) {

        Typeface result = isEnglish ? simsunTypeface == null ? fzzdxTypeface : simsunTypeface : Typeface.DEFAULT;

        try {
            // A null fontType makes the enum switch throw NullPointerException, caught below, so
            // the fallback is returned.
            switch (fontType) {
                case DEFAULT:
                    result = Typeface.DEFAULT;
                    break;
                case SIMKAI:
                    result = simkaiTypeface;
                    break;
                case SIMSUM:
                    result = simsunTypeface;
                    break;
                case FZZDX:
                    result = fzzdxTypeface;
                    break;
                case MSGOTHIC:
                    // For Chinese text these English-only fonts keep the fallback from the first
                    // line.
                    result = isEnglish ? msgothicTypeface : result;
                    break;
                case MSYH:
                    result = msyhTypeface;
                    break;
                case IMPACT_REGULAR:
                    result = isEnglish ? impactRegularTypeface : result;
                    break;
                case AVENIR_NEXT_CONDENSED_BLOD:
                    result = isEnglish ? avenirNextCondensedBlodTypeface : result;
                    break;
                // The app font of the matching language is used when set; otherwise the fallback
                // stays.
                case APP_SELF_DEFINE:
                    result = isEnglish ? appSelfDefineEngTypeface != null ? appSelfDefineEngTypeface : result : 
                            appSelfDefineChnTypeface != null ? appSelfDefineChnTypeface : result;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * One queued print unit: prnMsg is the six-byte width/height header from getPrintBuff or
     * getPrintTitle, and prn is the pixel data sent with it.
     */
    public class PrintBuff {

        byte[] prnMsg = new byte[6];
        byte[] prn = new byte[0];
        int resCode = 0;

        public PrintBuff(byte[] prnMsg, byte[] prn) {
            this.prn = prn;
            this.prnMsg = prnMsg;
        }

    }

    /**
     * 添加TextEntity到文本缓存
     * 
     * @param textEntity
     * @return
     */
    public int appendTextEntity2(TextEntity textEntity) {
        // Queues a copy of the entity so later changes to the caller's object don't alter pending
        // text; the size defaults are also written back into the caller's entity.
        TextEntity newEntity = new TextEntity();
        newEntity.chnFontType = textEntity.chnFontType;
        newEntity.engFontType = textEntity.engFontType;
        newEntity.align = textEntity.align;
        
        // A missing size becomes 24 dots, and a missing English size takes the Chinese size.
        if(textEntity.fontsize == null){
            //如果没有设置，默认值为24号字体
            textEntity.fontsize = FontLattice.TWENTY_FOUR;
        }
        newEntity.fontsize = textEntity.fontsize;
        
        if(textEntity.engfontsize == null){
            textEntity.engfontsize = textEntity.fontsize;
        }
        newEntity.engfontsize = textEntity.engfontsize;
        
        newEntity.isBoldFont = textEntity.isBoldFont;
        newEntity.isUnderLined = textEntity.isUnderLined;
        newEntity.newline = textEntity.newline;
        newEntity.text = textEntity.text;

        newEntity.multipleWidth = textEntity.multipleWidth;
        newEntity.multipleHeight = textEntity.multipleHeight;
        
        newEntity.engMultipeWidth = textEntity.engMultipeWidth;
        newEntity.engMultipeHeight = textEntity.engMultipeHeight;
        
        // -1 English multipliers are replaced by the Chinese ones here, so the copy always holds
        // real values.
        if(textEntity.engMultipeWidth == -1){
            newEntity.engMultipeWidth = textEntity.multipleWidth;
        }
        if(textEntity.engMultipeHeight == -1){
            newEntity.engMultipeHeight = textEntity.multipleHeight;
        }
        newEntity.offset = textEntity.offset;
        newEntity.isItalic = textEntity.isItalic;
        newEntity.lineThrough = textEntity.lineThrough;
        newEntity.chnFontTypeface = textEntity.chnFontTypeface;
        newEntity.engFontTypeface = textEntity.engFontTypeface;
        newEntity.isLineBreak = textEntity.isLineBreak;
        // This check is done after the copy is built, so a null list just returns -1 without
        // queuing.
        if (textEntities == null) {
            return -1;
        }
        textEntities.add(newEntity);
        return 0;
    }

    /**
     * 添加一个文本条目，使用点阵字库生成打印数据
     * 
     * @param textEntity
     * @return
     */
    public int appendTextEntity(TextEntity textEntity) {
        // Rasterises text with FreeType glyphs straight into bands: lays out code points at fixed
        // widths, wraps at 384 dots, then queues one band per row plus optional underline and
        // spacing bands; pending text entities are not flushed, so they print after these bands.
        if (textEntity == null) {
            return -9999;
        }
        String text = textEntity.text;
        boolean isBoldFont = textEntity.isBoldFont;
        FontLattice fontLattice = textEntity.fontsize;
        Align align = textEntity.align;
        // Whatever font is loaded is released first, so each call reloads the bold or regular
        // file; -9998 or -9997 is returned when that load fails.
        if (boldInited || normalInited) {
            Log.d(TAG, "mFreeTypeLib deinit");
            mFreeTypeLib.deinit();
            boldInited = false;
            normalInited = false;
        }
        if (isBoldFont) {
            if (!boldInited) {
                int boldTTFResult = mFreeTypeLib.init(boldTTFPath);
                Log.d(TAG, "mFreeTypeLib init");
                if (boldTTFResult != 0) {
                    return -9998;
                }
                normalInited = false;
                boldInited = true;
            }
        } else {
            if (!normalInited) {
                int fzzdxResult = mFreeTypeLib.init(SYSTEM_FONT_FZZDX_TTF);
                if (fzzdxResult != 0) {
                    return -9997;
                }
                normalInited = true;
                boldInited = false;
            }
        }

        int fontPx;
        // EIGHT falls to the default and is drawn at 16 dots.
        switch (fontLattice) {
            case SIXTEEN:
                fontPx = 16;
                break;
            case TWENTY_FOUR:
                fontPx = 24;
                break;
            case THIRTY_TWO:
                fontPx = 32;
                break;
            case FORTY_EIGHT:
                fontPx = 48;
                break;
            default:
                fontPx = 16;
                break;
        }
        // Layout widths are half the pixel size for code points below 255 and the full size
        // otherwise: 24 gives dotSize 3, so 12 dots for Latin and 24 for others.
        int dotSize = fontPx / 8;
        int keyWidth;

        int codePointLength = text.codePointCount(0, text.length());
        List<TextLine> labels = new ArrayList<Printer2.TextLine>();

        float lineWidth = 0;

        int line = 0;
        labels.add(new TextLine());
        for (int i = 0; i < codePointLength;) {
            int codePoint = text.codePointAt(i);
            // The same below-255 split as getBuff, so layout and drawing use matching widths.
            if (codePoint < 255) {// ASCLL码监测
                keyWidth = dotSize * 4;
            } else {
                keyWidth = dotSize * 8;
            }
            if (codePoint == '\n') {
                lineWidth = 0;
                labels.add(new TextLine());
                line++;
            } else {
                if (codePoint == '\r') {
                    codePoint = 20;
                }
                labels.get(line).codePoints.add(codePoint);

                lineWidth += keyWidth + wordSpacing;

                labels.get(line).pixelWidth = (int) lineWidth;

                labels.get(line).textSize = fontPx;
                // A character that pushes the row past 384 is moved to a new row, as in
                // parseTextEntities.
                if (lineWidth > (BITMAP_MAX_WIDTH)) {
                    labels.get(line).codePoints.remove(labels.get(line).codePoints.size() - 1);
                    labels.get(line).pixelWidth = labels.get(line).pixelWidth - keyWidth;
                    labels.add(new TextLine());
                    line++;
                    lineWidth = keyWidth + wordSpacing;
                    labels.get(line).pixelWidth = (int) lineWidth;
                    labels.get(line).codePoints.add(codePoint);

                    labels.get(line).textSize = fontPx;
                }
            }
            i += Character.charCount(codePoint);
        }

        // Every row uses the entity's one alignment; the left margin is computed from the row's
        // pixelWidth.
        for (int i = 0; i < labels.size(); i++) {
            TextLine l = labels.get(i);
            int leftMagin = 0;
            // CENTER on a 240-dot row gives (384 - 240) / 2 = 72.
            if (align == Align.CENTER) {
                leftMagin = (BITMAP_MAX_WIDTH - l.pixelWidth) / 2;
            }
            if (align == Align.RIGHT) {
                leftMagin = BITMAP_MAX_WIDTH - l.pixelWidth;
            }
            // Order per row is glyph band, underline band, spacing band.
            buffs.add(getBuff(leftMagin, l));
            if (textEntity.isUnderLined) {
                addUnderLined(leftMagin, leftMagin + l.pixelWidth);
            }
            addLineSpace();
        }
        return 0;

    }

    /**
     * Queues a one-row band with dots set from startPoint up to, but not including, endPoint,
     * drawn under the text row just queued.
     */
    private void addUnderLined(int startPoint, int endPoint) {
        boolean[][] datas = new boolean[1][BITMAP_MAX_WIDTH];
        for (int i = 0; i < datas[0].length; i++) {
            datas[0][i] = false;
        }

        for (int i = startPoint; i < endPoint; i++) {
            datas[0][i] = true;
        }

        byte[] bitmapData = new byte[0];

        for (int i = 0; i < datas.length; i++) {
            StringBuffer _binaryString = new StringBuffer();
            for (int s = 0; s < datas[i].length; s++) {
                if (!datas[i][s]) {
                    _binaryString.append(0);
                } else {
                    _binaryString.append(1);
                }
            }
            // The 384 characters of '0' and '1' are turned into bytes by BinaryUtils.byte2String,
            // one character per dot.
            byte[] data = BinaryUtils.byte2String(_binaryString.toString());
            bitmapData = ByteUtil.append(bitmapData, data);
        }
        // Header built like getPrintTitle: width 384, height 1.
        byte[] prnTitle = new byte[6];
        byte[] widthBcd = BCDDecode.str2Bcd(String.format(Locale.US, "%04d", MAX_PX));
        System.arraycopy(widthBcd, 0, prnTitle, 0, 2);
        byte[] heightBcd = BCDDecode.str2Bcd(String.format(Locale.US, "%04d", 1));
        System.arraycopy(heightBcd, 0, prnTitle, 2, 2);
        byte[] padding = new byte[] { 0x00, 0x00 };
        System.arraycopy(padding, 0, prnTitle, 4, 2);
        PrintBuff buff = new PrintBuff(prnTitle, bitmapData);
        buffs.add(buff);
    }

    public int appendPrnStr(String printStr, FontLattice fontLattice, boolean isBold) {
        TextEntity entity = new TextEntity();
        entity.fontsize = fontLattice;
        entity.isBoldFont = isBold;
        entity.text = printStr;
        return appendTextEntity(entity);
    }

    /**
     * Queues lineSpaceing blank rows, one byte wide, only when the spacing is between 1 and 98.
     */
    private void addLineSpace() {
        if (lineSpaceing > 0 && lineSpaceing < 99) {
            byte[] bitmapData = new byte[(lineSpaceing * 1)];
            PrintBuff buff = getPrintBuff(1, lineSpaceing, bitmapData);
            buffs.add(buff);
        }
    }

    /**
     * Draws one row of glyphs into a 384-dot-wide band textSize rows tall, one bit per dot,
     * starting magin dots from the left; a 24-dot row needs 24 * 384 / 8 = 1152 bytes.
     */
    private PrintBuff getBuff(int magin, TextLine line) {

        // A new Java byte array is already zero-filled, so the loop below adds nothing.
        byte[] mReturnBitMap = new byte[line.textSize * BITMAP_MAX_WIDTH / 8];

        for (int i = 0; i < mReturnBitMap.length; i++) {
            mReturnBitMap[i] = 0;
        }

        int dotSize = line.textSize;
        int keyWidth;
        for (int i = 0; i < line.codePoints.size(); i++) {
            int codePoint = line.codePoints.get(i);
            // Glyph bitmaps are read as square rows of dotSize bits, glyph bit y + x * dotSize for
            // column y and row x.
            byte[] data = mFreeTypeLib.getCharMonoBitmap(codePoint, dotSize);

            if (codePoint < 255) {// ASCLL码监测
                keyWidth = dotSize / 2;
            } else {
                keyWidth = dotSize;
            }
            // A glyph that would end past 384 dots ends the row; the characters after it are
            // dropped.
            if (keyWidth + magin > BITMAP_MAX_WIDTH) {
                break;
            }
            int startX = magin;
            if (data != null) {
                // In the loops y walks the columns and x the rows; dot (row x, column startX + y)
                // becomes bit x * 384 + startX + y of the band.
                for (int y = 0; y < keyWidth; y++) {
                    for (int x = 0; x < dotSize; x++) {
                        int m = x * BITMAP_MAX_WIDTH + y + startX;
                        if (getPointData(data, y + x * dotSize) != 0) {
                            setPointData(mReturnBitMap, m);
                        }
                    }
                }
            }
            // Moves the pen by the glyph width plus wordSpacing, matching the layout widths.
            magin += keyWidth + wordSpacing;

        }
        // Uses width 384 and height textSize as the header.
        return getPrintBuff(BITMAP_MAX_WIDTH, dotSize, mReturnBitMap);
    }

    /**
     * Reads a bit with the most significant bit first: position 10 is byte 1, mask 1 << 5.
     */
    private byte getPointData(byte[] line, int position) {
        if ((line[position / 8] & (1 << (7 - (position % 8)))) == 0) {
            return 0x00;
        }
        return 1;
    }

    /**
     * Sets a bit the same way, silently ignoring positions past the end of the array.
     */
    private void setPointData(byte[] line, int position) {
        if (position / 8 < line.length) {
            line[position / 8] |= (1 << (7 - (position % 8)));
        }
    }

    /**
     * 打印黑块
     * 
     * @return
     * @throws SDKException
     */
    public PrintRespCode printBlack() throws SDKException {
        // Sends a fixed header and a fixed-size block with all bits set straight to the printer,
        // bypassing the queue and the busy flag.
        byte[] printFormat = new byte[8];
        Arrays.fill(printFormat, (byte) 0xff);
        byte[] blackMsg = new byte[1824];
        Arrays.fill(blackMsg, (byte) 0xff);
        byte[] prnMsg = StringUtil.hexStr2Bytes("038400380000");
        PrintRespCode status = CmdPrinter.getInstance().print((byte) 0x4D, (byte) 0xFF, (byte) 0x00, prnMsg, printFormat, blackMsg);
        return status;
    }

    /**
     * 字体类型设置
     * 
     * @param fModeNumber
     * @return
     * @throws SDKException
     */
    public boolean setFont(int fModeNumber) throws SDKException {
        // Passes the mode number to the printer as a byte; the text drawn here is not affected.
        boolean b = CmdPrinter.getInstance().setFont((byte) fModeNumber);
        return b;
    }

    /**
     * Returns a new centred 24-dot entity of 32 dashes, ready for appendTextEntity2.
     */
    public TextEntity getSeparatorLinetEntity() {
        return new TextEntity("--------------------------------", FontLattice.TWENTY_FOUR, false, Align.CENTER);
    }

}
