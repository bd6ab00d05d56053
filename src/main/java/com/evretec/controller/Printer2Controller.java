/*
 * A singleton controller that drives a receipt printer through CmdPrinter, mostly by turning text
 * into raster data on the host. appendPrintString parses text, including backslash toggles for
 * reverse, bold and underline, into lines of characters. It renders each line into a 384-dot-wide
 * grid of "0"/"1" cells using FreeType glyph bitmaps, packs the grid into bytes and queues it.
 * startPrint then sends every queued buffer in order and empties the queue. The other public
 * methods pass commands almost directly to CmdPrinter: status, paper feed, raw script, black mark,
 * images and barcodes. Their response codes are mapped to status bytes by transformPrintRespCode.
 */
package com.evretec.controller;

import android.content.Context;
import android.util.Log;

import com.evretec.command.printer.CmdPrinter;
import com.evretec.exception.SDKException;
import com.evretec.freetype.FreeTypeLib;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.utils.BCDDecode;
import com.evretec.utils.BinaryUtils;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Printer2Controller {


    /**
     * Keys accepted by setPrinterParam. SCALE_X and SCALE_Y accept only 1 or 2, LINE_SPACE accepts
     * any value, and PRN_GRAYSET accepts 0 to 8.
     */
    public enum Printer2Attribute {
        SCALE_X(1),
        SCALE_Y(2),
        LINE_SPACE(3 + 2),
        PRN_GRAYSET(7);
        private final int value;

        private Printer2Attribute(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values for setFont; getRealFontSize maps 1 to 4 onto glyph heights of 16, 24, 32 and 48
     * dots.
     */
    public final static int FONT_HZ16ST_ASC8x16E = 0X01;    // 16点阵简体字库+ASCII 8x16ansi字库
    public final static int FONT_HZ24ST_ASC12x24E = 0X02;    // 24点阵简体字库+ASCII 12x24 ansi 字库
    public final static int FONT_HZ32ST_ASC16x32E = 0X03;    // 32点阵简体字库+ASCII 16x32 ansi 字库
    public final static int FONT_HZ48ST_ASC24x48E = 0X04;    // 48点阵简体字库+ASCII 24x48 ansi 字库
    /**
     * 打印内容左对齐
     */
    public final static int ALIGN_TYPE_LEFT = 0x01;
    /**
     * 打印内容居中对齐
     */
    public final static int ALIGN_TYPE_CENTER = 0x02;
    /**
     * 打印内容右对齐
     */
    public final static int ALIGN_TYPE_RIGHT = 0x03;
    /**
     * Code128 A 类条码
     */
    public final static int ALGORITHM_CODE128A = 0x00;
    /**
     * Code128 B 类条码
     */
    public final static int ALGORITHM_CODE128B = 0x01;
    /**
     * Code128 C 类条码
     */
    public final static int ALGORITHM_CODE128C = 0x02;
    /**
     * QRCode 二维码
     */
    public final static int ALGORITHM_QRCODE = 0xff;
    public static final int BARCODE_TYPE_ONE = 0x00;
    public static final int BARCODE_TYPE_TWO = 0x01;

    /**
     * Shared instance created lazily by getInstance; whichever overload runs first decides whether
     * a Context is stored.
     */
    private static Printer2Controller printer2Controller = null;
    /**
     * One glyph source shared by all rendering; the flags below record which font file it was last
     * initialised with.
     */
    private static FreeTypeLib Chineselib = new FreeTypeLib();
    private static String normalTTFPath = "system/fonts/fzzdx.ttf";
    private static String boldTTFPath = "system/fonts/fzzdxct.ttf";

    /**
     * Printable width in dots. Every render grid has this many columns, it is the base for the
     * alignment offsets, and it is the upper limit for padded image widths.
     */
    private static final int PRINTER_PAPER_WIDTH = 384;

    /**
     * Static, so they outlive initPrinter calls. isInitFontPath becomes true only inside
     * initTTFPath, which runs while appended characters are rendered.
     */
    private static boolean isInitNormalFontPath = false;
    private static boolean isInitBoldFontPath = false;
    private static boolean isInitFontPath = false;

    /**
     * Rendered lines waiting for startPrint, in append order.
     */
    private List<PrintBuffer> buffs = new ArrayList<>();
    private boolean isBusy = false;
    /**
     * Counts line breaks produced by parsing; it is only logged and is reset in startPrint.
     */
    private int totalLine = 0;
    private int fontSize = 2;
    private int align = ALIGN_TYPE_LEFT;
    private int mulWidth = 1;
    private int mulHigh = 1;
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int lineSpace = 3;
    private int grayDeep = 0;
    /**
     * Current toggle states for the backslash escapes. They carry over between appendPrintString
     * calls until initDefaultParam clears them.
     */
    private boolean curIsReverse = false;
    private boolean curIsBold = false;
    private boolean curIsUnderLine = false;

    /**
     * Parse result for the appendPrintString call in progress; it is set to null once that call
     * has rendered its lines.
     */
    private StringConfig stringConfig = null;
    private Context context = null;

    private Printer2Controller() {

    }

    private Printer2Controller(Context context) {
        this.context = context;
    }

    private static boolean setFontPath(String path) {
        Log.d("", "setFontPath = " + path);
        return Chineselib.init(path) == 0;
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build only one
     * instance.
     */
    public static Printer2Controller getInstance() {
        if (null == printer2Controller) {
            synchronized (Printer2Controller.class) {
                if (null == printer2Controller) {
                    printer2Controller = new Printer2Controller();
                }
            }
        }
        return printer2Controller;
    }

    /**
     * If the instance already exists, the context passed here is ignored.
     */
    public static Printer2Controller getInstance(Context context) {
        if (null == printer2Controller) {
            synchronized (Printer2Controller.class) {
                if (null == printer2Controller) {
                    printer2Controller = new Printer2Controller(context);
                }
            }
        }
        return printer2Controller;
    }

    /**
     * Restores all layout settings and toggles to their defaults (font 2, left aligned, scale 1,
     * line space 3) and loads the normal font file. On success the bold flag is cleared so that a
     * later bold character reloads the bold file.
     */
    private boolean initDefaultParam() {
        fontSize = 2;
        align = ALIGN_TYPE_LEFT;
        mulWidth = 1;
        mulHigh = 1;
        leftMargin = 0;
        rightMargin = 0;
        lineSpace = 3;
        grayDeep = 0;
        curIsReverse = false;
        curIsBold = false;
        curIsUnderLine = false;

        boolean ret = setFontPath(normalTTFPath);
        if (ret) {
            System.out.println("设置正常字库成功");
            isInitBoldFontPath = false;
            isInitNormalFontPath = true;
        } else {
            System.out.println("设置正常字库失败");
            ret = false;
            isInitNormalFontPath = false;
        }
        return ret;
    }

    /**
     * 打印机初始化
     *
     * @return boolean true：成功， false：异常
     * @throws SDKException
     */
    public boolean initPrinter() throws SDKException {
        // The font-loading result is not used; only the device's reply decides the return value.
        initDefaultParam();
        return CmdPrinter.getInstance()
                .initPrinter();
    }

    /**
     * 获取打印机状态
     *
     * @return byte 0x00：打印机正常， 0x08：打印机缺纸，0x10：纸张类型错误，0x20：打印机过热，0x40：打印机繁忙，0x80：打印电压过低，其他：-1<br>
     * @throws SDKException
     */
    public byte getPrinterStatus() throws SDKException {
        PrintRespCode resp = CmdPrinter.getInstance().getPrinterStatus();
        return transformPrintRespCode(resp);
    }

    /**
     * 打印机走纸
     *
     * @param nLine 走纸行数
     * @return boolean true：成功，false: 异常
     * @throws SDKException
     */
    public boolean takePaperLine(int nLine) throws SDKException {
        // nLine is narrowed to a byte, so only its low 8 bits reach the device; for example, 300
        // is sent as 44.
        return CmdPrinter.getInstance()
                .movePaper((byte) 0x4c, (byte) nLine);
    }

    /**
     * 打印机退纸
     *
     * @param nLine 退纸行数
     * @return boolean true：成功， false: 异常
     * @throws SDKException
     */
    public boolean takeBackPaperLine(int nLine) throws SDKException {
        return CmdPrinter.getInstance()
                .movePaper((byte) 0x42, (byte) nLine);
    }

    /**
     * 设置字号字号,汉字和英文
     *
     * @param size 字号类型 8x16,12x24,16x32,24x48
     * @return boolean true: 成功， false: 异常
     */
    public boolean setFont(int size) {
        // Any value is stored. Values outside 1 to 4 render at 24 dots, because getRealFontSize
        // falls back to that size.
        fontSize = size;
        return true;
    }

    /**
     * 获取字体大小
     *
     * @return fontsize:字体大小
     */
    public int getFont() {
        int fontsize = fontSize;
        return fontsize;
    }

    /**
     * 当前行对齐方式
     *
     * @param aligning 对齐方式
     * @return true:成功 false:失败
     */
    public boolean setAligning(int aligning) {
        // Values other than the three ALIGN_TYPE constants are rejected and the current alignment
        // is kept.
        boolean isSuccess = false;
        switch (aligning) {
            case ALIGN_TYPE_LEFT:
            case ALIGN_TYPE_CENTER:
            case ALIGN_TYPE_RIGHT:
                align = aligning;
                isSuccess = true;
                break;

            default:
                break;
        }
        return isSuccess;
    }

    /**
     * 当前行对齐方式
     *
     * @return 返回对齐方式
     */
    public int getAligning() {
        int aligning = align;
        return aligning;
    }

    /**
     * Scale, line space and gray level are read when appendPrintString runs, so changing them
     * affects only text appended afterwards, not buffers already queued.
     */
    public boolean setPrinterParam(Printer2Attribute type, int value) {
        boolean retCode = false;

        switch (type) {
            case SCALE_X:
                retCode = setMulWidth(value);
                break;
            case SCALE_Y:
                retCode = setMulHigh(value);
                break;
            case LINE_SPACE:
                retCode = setLineSpace(value);
                break;
            case PRN_GRAYSET:
                retCode = setGrayDeep(value);
                break;

            default:
                break;
        }
        return retCode;
    }

    private int getPrinterParam(Printer2Attribute type) {
        int value = -1;

        switch (type) {
            case SCALE_X:
                value = getMulWidth();
                break;
            case SCALE_Y:
                value = getMulHigh();
                break;
            case LINE_SPACE:
                value = getLineSpace();
                break;
            case PRN_GRAYSET:
                value = getGrayDeep();
                break;

            default:
                break;
        }
        return value;
    }

    /**
     * The horizontal multiplier repeats each glyph column; for example, 2 turns a 12-dot ASCII
     * cell into 24 dots.
     */
    private boolean setMulWidth(int value) {
        boolean retCode = false;

        if (value == 1 || value == 2) {
            retCode = true;
            mulWidth = value;
        }
        return retCode;
    }

    private int getMulWidth() {
        int value = mulWidth;
        return value;
    }

    private boolean setMulHigh(int value) {
        boolean retCode = false;

        if (value == 1 || value == 2) {
            retCode = true;
            mulHigh = value;
        }
        return retCode;
    }

    private int getMulHigh() {
        int value = mulHigh;
        return value;
    }

    /**
     * Accepts 0 to 383 dots, which is any value strictly below the paper width.
     */
    private boolean setLeftMargin(int value) {
        boolean retCode = false;

        if (value < PRINTER_PAPER_WIDTH && value >= 0) {
            leftMargin = value;
            retCode = true;
        }
        return retCode;
    }

    private int getLeftMargin() {
        int value = leftMargin;
        return value;
    }

    private boolean setRightMargin(int value) {
        boolean retCode = false;

        if (value < PRINTER_PAPER_WIDTH && value >= 0) {
            rightMargin = value;
            retCode = true;
        }
        return retCode;
    }

    /**
     * The value becomes the number of blank rows added below each rendered line.
     */
    private boolean setLineSpace(int value) {
        boolean retCode = false;

        lineSpace = value;
        retCode = true;
        return retCode;
    }

    private int getLineSpace() {
        int value = lineSpace;
        return value;
    }

    /**
     * Within 0 to 8, the field is updated first and the level is then sent to the device at once.
     * The field keeps the new value even if the device call returns false or throws.
     */
    private boolean setGrayDeep(int value) {
        boolean retCode = false;

        if (value >= 0 && value <= 8) {
            grayDeep = value;
            try {
                retCode = CmdPrinter.getInstance().setParameter(0x07, grayDeep);
            } catch (SDKException e) {
                e.printStackTrace();
                retCode = false;
            }
        }
        return retCode;
    }

    private int getGrayDeep() {
        int value = grayDeep;
        return value;
    }

    /**
     * 设置使用字库
     *
     * @param isbold true：加粗字库，false：正常字库
     * @return false：字库加载失败，否则 true
     */
    private boolean initTTFPath(boolean isbold) {
        // Reloads the glyph source only when the requested weight differs from the one loaded
        // last. The flags treat the library as holding one face at a time, so loading one weight
        // clears the other's flag. It returns false only when a load fails.
        boolean ret = true;
        if (isbold) {
            if (!isInitBoldFontPath) {
                ret = setFontPath(boldTTFPath);
                if (!ret) {
                    System.out.println("设置加粗字库失败");
                    ret = false;
                    isInitBoldFontPath = false;
                    return ret;
                }

                System.out.println("设置加粗字库成功");
                isInitBoldFontPath = true;
                isInitNormalFontPath = false;
            }
        } else {
            if (!isInitNormalFontPath) {
                ret = setFontPath(normalTTFPath);
                if (!ret) {
                    System.out.println("设置正常字库失败");
                    ret = false;
                    isInitNormalFontPath = false;
                    return ret;
                }

                System.out.println("设置正常字库成功");
                isInitBoldFontPath = false;
                isInitNormalFontPath = true;
            }
        }

        // Records that some font is loaded, which is the precondition checked by startPrint.
        if (isInitNormalFontPath || isInitBoldFontPath) {
            isInitFontPath = true;
        } else {
            isInitFontPath = false;
        }
        return true;
    }

    /**
     * 打印字符串
     *
     * @param content 打印内容
     * @return 0
     */
    public int appendPrintString(String content) {

        // A fresh parse state is made per call. Parsing splits the text into lines, and each line
        // is then rendered and queued in order. The method always returns 0.
        if (null == stringConfig) {
            stringConfig = new StringConfig();
        }
        System.out.println("---------> line space = " + lineSpace);
        parseStringWithFormat(content);

        for (int i = 0; i < stringConfig.lineCount; i++) {
            getBuffExtern(i);
        }

        stringConfig = null;
        return 0;
    }

    /**
     * 打印机开始打印
     *
     * @return PrintRespCode 打印结果
     */
    public PrintRespCode startPrint() {
        PrintRespCode res = null;
        stringConfig = null;
        // Refuses to print until a font has been loaded during rendering, and refuses while
        // another startPrint is sending.
        if (!isInitFontPath) {
            System.out.println("没有字库...");
            return PrintRespCode.Printer_NO_TTF;
        }

        if (isBusy) {
            System.out.println("打印机忙");
            return PrintRespCode.Printer_Busy;
        } else {
            if (!isBusy) {
                isBusy = true;
            }

            // The queue is copied and cleared before sending, so the send loop works on a snapshot
            // of the buffers appended so far.
            List<PrintBuffer> printBuffers = new ArrayList<PrintBuffer>();
            printBuffers.addAll(buffs);
            buffs.clear();
            // Eight 0xFF bytes passed as the reserved field of every print command.
            byte[] reserved = new byte[8];
            Arrays.fill(reserved, (byte) 0xFF);
            try {

                // This return still goes through the finally block, so isBusy is reset.
                if (printBuffers.size() <= 0) {
                    return PrintRespCode.Print_NO_CONTENT;
                }
                System.out.println("totalLine---->" + totalLine);
                totalLine = 0;
                System.out.println("printBuffers.size()---->" + printBuffers.size());
                for (int i = 0; i < printBuffers.size(); i++) {

                    res = CmdPrinter.getInstance()
                            .print((byte) 0x4d, (byte) 0xff,
                                    (byte) 0x00, printBuffers.get(i).header, reserved,
                                    printBuffers.get(i).data);

                    // The first failing buffer ends the job; the buffers after it are not sent.
                    if (res != PrintRespCode.Print_Success) {
                        System.out.println("打印出错了....." + res);
                        return res;
                    }
                }
            } catch (SDKException e) {
                e.printStackTrace();
                res = PrintRespCode.print_Unknow;  // 打印遇到未知情况

                return res;
            } finally {
                printBuffers.clear();
                buffs.clear();
                isBusy = false;
            }
        }
        // After a full run this is the response to the last buffer, which is Print_Success.
        return res;
    }

    /**
     * Renders line pos of the current parse into one print buffer and appends it to buffs; the
     * return value is always null.
     */
    private PrintBuffer getBuffExtern(int pos) {
        int lineCount = 0;

        int pitch = 0;
        PrintBuffer buff;
        if (stringConfig.lines.get(pos).width % 8 != 0) {

        }

        // Rows are the scaled glyph height plus lineSpace blank rows. For example, height 24,
        // mulHigh 1 and lineSpace 3 give 27 rows, each 384 columns wide.
        String[][] printNewBuffer = new String[mulHigh * stringConfig.lines.get(pos).height + lineSpace][PRINTER_PAPER_WIDTH];
        for (int j = 0; j < printNewBuffer.length; j++) {
            for (int k = 0; k < printNewBuffer[j].length; k++) {
                printNewBuffer[j][k] = "0";
            }
        }
        // Number of bytes per glyph bitmap row; height 24 gives 3 bytes, or 24 bits per row.
        int printCount = stringConfig.lines.get(pos).height / 8;
        int printHeight = stringConfig.lines.get(pos).height * mulHigh;

        int lineLastWidth = 0;
        // The line width already includes mulWidth. A 120-dot line starts at column 132 when
        // centred, (384-120)/2, and at 264 when right aligned.
        if (align == ALIGN_TYPE_CENTER) {
            lineLastWidth = (PRINTER_PAPER_WIDTH - stringConfig.lines.get(pos).width) / 2;
        }
        if (align == ALIGN_TYPE_RIGHT) {
            lineLastWidth = PRINTER_PAPER_WIDTH - stringConfig.lines.get(pos).width;
        }
        for (int i = 0; i < stringConfig.lines.get(pos).chars.size(); i++) {
            CharConfig charConfig = stringConfig.lines.get(pos).chars.get(i);
            int code = charConfig.codePoint;

            // Switches between the bold and normal font per character, following that character's
            // bold flag.
            if (!(initTTFPath(charConfig.bold))) {
            }
            byte[] buffer = Chineselib.getCharMonoBitmap(code, stringConfig.lines.get(pos).height);

            // 计算字库点阵，用于定位光标
            int width = code < 255 ? printCount * 4 : printCount * 8;

            // Cell width is half the glyph height for code points below 255 and the full height
            // otherwise, then multiplied by mulWidth. This matches the widths summed during
            // parsing.
            width = width * mulWidth;

            if (buffer != null) {
                // 获取二进制
                String asciiBuf = BinaryUtils.bytes2BinaryStr(buffer);

                // j and k walk the output in steps of the scale factors, and the inner m and n
                // loops copy each source dot into a block of mulHigh by mulWidth cells.
                for (int j = 0; j < printHeight; j += mulHigh) {
                    for (int k = 0; k < width; k += mulWidth) {

                        // Maps the output position back to a source bit. The bitmap is read as
                        // rows of printCount*8 bits, so it must hold at least height rows of that
                        // many bits.
                        char ch = asciiBuf.charAt(k / mulWidth + j / mulHigh * printCount * 8);

                        // Reverse video fills the glyph's empty dots and leaves its set dots
                        // blank.
                        if (charConfig.reverse) {
                            if (ch == '0') {
                                for (int m = 0; m < mulHigh; m++) {
                                    for (int n = 0; n < mulWidth; n++) {
                                        printNewBuffer[(j + m)][(lineLastWidth + k + pitch + n)] = "1";
                                    }
                                }
                            } else {
                                for (int m = 0; m < mulHigh; m++) {
                                    for (int n = 0; n < mulWidth; n++) {
                                        printNewBuffer[(j + m)][(lineLastWidth + k + pitch)] = "0";
                                    }
                                }
                            }
                        } else {
                            if (ch == '0') {
                                for (int m = 0; m < mulHigh; m++) {
                                    for (int n = 0; n < mulWidth; n++) {
                                        printNewBuffer[(j + m)][(lineLastWidth + k + pitch)] = "0";
                                    }
                                }
                            } else {
                                for (int m = 0; m < mulHigh; m++) {
                                    for (int n = 0; n < mulWidth; n++) {
                                        printNewBuffer[(j + m)][(lineLastWidth + k + pitch + n)] = "1";
                                    }
                                }
                            }

                        }
                        // Underline sets the two lowest glyph rows across the cell. These rows lie
                        // above the lineSpace gap.
                        if (charConfig.underline) {
                            for (int n = 0; n < mulWidth; n++) {
                                printNewBuffer[mulHigh * stringConfig.lines.get(pos).height - 1][(lineLastWidth + k + pitch + n)] = "1";
                                printNewBuffer[mulHigh * stringConfig.lines.get(pos).height - 2][(lineLastWidth + k + pitch + n)] = "1";
                            }
                        }
                    }
                }
            }
            // Moves the cursor by the full scaled cell width, even when no bitmap was returned.
            pitch += width;
        }

        // Matches the number of grid rows, and becomes the height field of the buffer header.
        lineCount = mulHigh * stringConfig.lines.get(pos).height + lineSpace;
        buff = fillPrintBuff(printNewBuffer, lineCount);
        buffs.add(buff);
        System.out.println("-------- getBuffExtern: index  -----------" + pos + "    buffs.add.size:" + buffs.size());

        return null;
    }

    /**
     * Joins each row of cells into one bit string and converts it to bytes, appending rows top to
     * bottom. The header is a 4-digit BCD width (0384), a 4-digit BCD row count (for example
     * 0027), and two zero bytes.
     */
    private PrintBuffer fillPrintBuff(String[][] buff, int lineCount) {
        byte[] data = new byte[0];

        for (int i = 0; i < buff.length; i++) {
            StringBuffer line = new StringBuffer();
            for (int j = 0; j < buff[i].length; j++) {
                line.append(buff[i][j]);
            }
            data = ByteUtil.append(data, BinaryUtils.byte2String(line.toString()));
        }
        byte[] lengthBuffer = new byte[6];
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", PRINTER_PAPER_WIDTH)), 0, lengthBuffer, 0, 2);
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", lineCount)), 0, lengthBuffer, 2, 2);
        System.arraycopy(new byte[]{0x00, 0x00}, 0, lengthBuffer, 4, 2);
        return new PrintBuffer(lengthBuffer, data);
    }

    /**
     * Holds the parse result: lineCount is the number of lines to render, which can be smaller
     * than the size of lines when a trailing empty line was added.
     */
    private class StringConfig {

        int offset = 0;
        int spacing = 3;
        int lineCount = 0;
        List<LineConfig> lines;

        StringConfig() {
            lines = new ArrayList<>();
        }
    }

    /**
     * width is in dots and already scaled by mulWidth; height is the unscaled glyph height from
     * getRealFontSize.
     */
    private class LineConfig {

        int width;
        int height;
        List<CharConfig> chars;

        LineConfig() {
            chars = new ArrayList<>();
        }
    }

    /**
     * One printable code point with the toggle states that applied when it was read.
     */
    private class CharConfig {

        private int codePoint;
        private boolean reverse = false;
        private boolean bold = false;
        private boolean underline = false;
    }

    // 添加各种格式控制
    private int parseStringWithFormat(String data) {
        // Walks the text and breaks it into lines using the current font size and mulWidth. Escape
        // pairs change state instead of producing characters.
        int i = 0;
        int curLineWidth = 0;
        int index = 0;
        int codePoint = 0;
        int count = data.codePointCount(0, data.length());
        index = 0;
        System.out.printf("count = %d \r\n", count);
        System.out.printf("string = %s \r\n", data);

        stringConfig.lines.add(new LineConfig());
        while (index < count) {
            CharConfig c = new CharConfig();
            codePoint = data.codePointAt(index);
            // Carriage returns are dropped, so a CR LF pair acts like a single line break.
            if (codePoint == 13) {
                index++;
                continue;
            }
            // A line feed opens a new line unless it is the last code point. The line index still
            // advances, so lineCount excludes the missing entry.
            if (codePoint == 10) {
                System.out.printf("找到一个NNNNN \n");
                if (index != count - 1) {
                    stringConfig.lines.add(new LineConfig());
                }

                curLineWidth = 0;
                i++;
                totalLine++;
                index++;
                continue;
            }

            // A backslash followed by u, b or l flips reverse, bold or underline for all following
            // characters and consumes both code points. A backslash followed by anything else, or
            // at the end of the text, is printed as a character.
            if (codePoint == '\\' && index < count - 1) {
                int nextCodePoint = data.codePointAt(index + 1);
                if (nextCodePoint == 'u') {
                    index += 2;
                    curIsReverse = !curIsReverse;
                    c.reverse = curIsReverse;
                    System.out.println("反显：" + curIsReverse);
                    continue;
                }

                if (nextCodePoint == 'b') {
                    index += 2;
                    curIsBold = !curIsBold;
                    c.bold = curIsBold;
                    System.out.println("加粗：" + curIsBold);
                    continue;
                }

                if (nextCodePoint == 'l') {
                    index += 2;
                    curIsUnderLine = !curIsUnderLine;
                    c.underline = curIsUnderLine;
                    System.out.println("打印下划线：" + curIsUnderLine);
                    continue;
                }
            }

            c.bold = curIsBold;
            c.reverse = curIsReverse;
            c.underline = curIsUnderLine;
            c.codePoint = codePoint;

            // At font 2 and scale 1, fontWidth is 24 and mulWidthChar is 3, so an ASCII character
            // adds 12 dots and any other character adds 24.
            int fontWidth = getRealFontSize();

            int mulWidthChar = (fontWidth / 8) * mulWidth;

            curLineWidth += codePoint < 255 ? mulWidthChar * 4 : mulWidthChar * 8;
            stringConfig.lines.get(i).chars.add(c);
            stringConfig.lines.get(i).width = curLineWidth;
            stringConfig.lines.get(i).height = fontWidth;
            // Wraps once the width exceeds the paper width minus one wide cell, which is 360 at
            // these defaults. The 31st ASCII character (width 372) or the 16th wide character
            // (width 384) therefore ends the line.
            if (curLineWidth > PRINTER_PAPER_WIDTH - mulWidthChar * 8) {
                stringConfig.lines.add(new LineConfig());
                curLineWidth = 0;
                i++;
                totalLine++;
            }

            index += Character.charCount(codePoint);

        }
        // A line is counted only if it holds some width. For example, "AB" and "AB\n" both give
        // one line.
        stringConfig.lineCount = curLineWidth > 0 ? i + 1 : i;

        System.out.println(" --- totalLineCnt-->" + stringConfig.lineCount);

        return 0;
    }

    /**
     * Converts the setFont code to a glyph height in dots; unknown codes give 24.
     */
    private int getRealFontSize() {
        int realSize = 24;
        switch (fontSize) {
            case 1:
                realSize = 16;
                break;
            case 2:
                realSize = 24;
                break;
            case 3:
                realSize = 32;
                break;
            case 4:
                realSize = 48;
                break;
        }
        return realSize;
    }

    /**
     * One queued raster line: the 6-byte header built by fillPrintBuff and the packed row bytes.
     */
    private class PrintBuffer {

        protected byte[] header = new byte[6];
        protected byte[] data = new byte[0];
        protected int reserved = 0x00;

        public PrintBuffer(byte[] header, byte[] data) {
            this.data = data;
            this.header = header;
        }
    }

    /**
     * 打印字符串
     *
     * @param script 打印内容
     * @return 打印状态，同 getPrinterStatus
     * @throws SDKException
     */
    public int printScript(String script) throws SDKException {

        // Sends the script text as GBK bytes with no header; a null script is rejected before any
        // command is sent.
        if (script == null) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        PrintRespCode printRespCode = null;
        byte[] data = StringUtil.str2bytesGBK(script);
        byte[] reserved = new byte[8];
        Arrays.fill(reserved, (byte) 0xFF);

        printRespCode = CmdPrinter.getInstance().print((byte) 0x4a, (byte) 0xff,
                (byte) 0x00, null, reserved, data);

        return transformPrintRespCode(printRespCode);
    }

    /**
     * 打印黑标
     *
     * @return PrintRespCode 打印结果
     */
    public PrintRespCode printBlack() throws SDKException {

        // The same eight 0xFF bytes serve as both the reserved field and the data.
        byte[] reserved = new byte[8];
        Arrays.fill(reserved, (byte) -1);
        return CmdPrinter.getInstance().print((byte) 0x4f, (byte) 0xFF, (byte) 0x00, null, reserved, reserved);
    }

    /**
     * @param imgWidth    图片宽度（不足8的倍数时补齐，最大384）
     * @param imgHeight   图片高度
     * @param totalLength 图片数据总长度
     * @return 0 表示成功，其他表示失败
     * @throws SDKException
     */
    public int printImg(int imgWidth, int imgHeight, int totalLength) throws SDKException {

        // Sends only the image dimensions and total length; the data field carries the 0xFF
        // reserved bytes instead of pixels.
        if (imgWidth == 0 || imgHeight == 0) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        // Pads the width up to a multiple of 8; for example, 100 becomes 104. The padded value
        // must not exceed 384.
        int offwidth = imgWidth % 8 == 0 ? 0 : (8 - imgWidth % 8);
        imgWidth += offwidth;
        if (imgWidth > PRINTER_PAPER_WIDTH) {
            throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_WIDTH);
        }
        byte[] reserved = new byte[8];
        Arrays.fill(reserved, (byte) 0xFF);
        byte[] imgWidthByte = LengthUtil.len2LLVAR(imgWidth);
        byte[] imgHeightByte = LengthUtil.len2LLVAR(imgHeight);
        byte[] imgTotalLenByte = LengthUtil.len2LLVAR(totalLength);
        // Each of the three values contributes the first two bytes of its len2LLVAR encoding, in
        // the order width, height, total length.
        byte[] header = new byte[]{imgWidthByte[0], imgWidthByte[1], imgHeightByte[0], imgHeightByte[1], imgTotalLenByte[0], imgTotalLenByte[1]};
        PrintRespCode printRespCode = CmdPrinter.getInstance().print((byte) 0xff, (byte) 0xff, (byte) 0x00, header, reserved, reserved);
        return transformPrintRespCode(printRespCode);
    }

    /**
     * 打印图片
     *
     * @param imgWidth    图片宽度（不足8的倍数时补齐，最大384）
     * @param imgHeight   图片高度
     * @param totalLength 图片数据总长度
     * @param buf         打印数据
     * @return int 0 表示成功，其他表示失败
     * @throws SDKException
     */
    public int printBitmap(int imgWidth, int imgHeight, int totalLength, byte[] buf) throws SDKException {
        // Uses the same padding and header as printImg but sends buf as data, rejecting buffers of
        // 5000 bytes or more. A null buf fails on the length check.
        if (imgWidth == 0 || imgHeight == 0 || buf.length >= 5000) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        int offwidth = imgWidth % 8 == 0 ? 0 : (8 - imgWidth % 8);
        imgWidth += offwidth;
        if (imgWidth > PRINTER_PAPER_WIDTH) {
            throw new SDKException(SDKException.COMMUNICATE_ERR_IMG_WIDTH);
        }
        byte[] reserved = new byte[8];
        Arrays.fill(reserved, (byte) 0xFF);
        byte[] imgWidthByte = LengthUtil.len2LLVAR(imgWidth);
        byte[] imgHeightByte = LengthUtil.len2LLVAR(imgHeight);
        byte[] imgTotalLenByte = LengthUtil.len2LLVAR(totalLength);
        byte[] header = new byte[]{imgWidthByte[0], imgWidthByte[1], imgHeightByte[0], imgHeightByte[1], imgTotalLenByte[0], imgTotalLenByte[1]};
        PrintRespCode printRespCode = CmdPrinter.getInstance().print((byte) 0x4d, (byte) 0xff, (byte) 0x00, header, reserved, buf);
        return transformPrintRespCode(printRespCode);
    }

    /**
     * 黑标校验
     *
     * @throws SDKException
     */
    public int checkBlackmark() throws SDKException {
        PrintRespCode printRespCode = CmdPrinter.getInstance().checkBlackmark();
        return transformPrintRespCode(printRespCode);
    }

    /**
     * 打印条码
     * @param type     条码类型
     * @param align    对齐方式
     * @param size     尺寸
     * @param errLevel 纠错等级
     * @param content  条码内容
     * @return
     *     0x00 表示成功，其他表示失败
     * @throws SDKException
     */
    public int printDimensionalBarCode(int type, int align, int size, int errLevel, String content) throws SDKException {
        // The align argument is passed through unchanged and is separate from the alignment set by
        // setAligning. The size is encoded with len2LLVAR and the content is encoded as GBK.
        PrintRespCode printRespCode = CmdPrinter.getInstance().printDimensionalBarCode(type, align, LengthUtil.len2LLVAR(size), errLevel,
                StringUtil.str2bytesGBK(content));
        return transformPrintRespCode(printRespCode);
    }

    /**
     * Maps a response to the status byte documented for getPrinterStatus. Any other response,
     * including null, gives -1, which is 0xFF as a byte.
     */
    private byte transformPrintRespCode(PrintRespCode resp) {
        int retCode = -1;

        if (PrintRespCode.Print_Success == resp) {
            retCode = 0x00;
        } else if (PrintRespCode.Printer_PaperLack == resp) {
            retCode = 0x08;
        } else if (PrintRespCode.Printer_PaperTypeError == resp) {
            retCode = 0x10;
        } else if (PrintRespCode.Printre_TooHot == resp) {
            retCode = 0x20;
        } else if (PrintRespCode.Printer_Busy == resp) {
            retCode = 0x40;
        } else if (PrintRespCode.Printer_Vol_TooLow == resp) {
            retCode = 0x80;
        }

        return (byte) retCode;
    }
}
