/*
 * Runs as a background service that drives the terminal printer and takes its commands as
 * broadcasts, not through binding. On creation it copies a font from the app's assets to storage,
 * points the printer at it, and registers one receiver for six actions. PRINT_STRING, PRINT_BITMAP
 * and PRINT_FEED queue content, start printing and broadcast the resulting code as the extra
 * "answer" under an action ending in _ANSWER. The last code is kept in printRespCode_ so
 * GET_STATUS can report it, and RESTART_SERVICE stops the service so onDestroy starts it again.
 */
package ru.quaralix.i80printservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import com.evretec.smartposapi.printer.Align;
import com.evretec.smartposapi.printer.FontLattice;
import com.evretec.smartposapi.printer.FontType;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.smartposapi.printer.Printer2;
import com.evretec.smartposapi.printer.TextEntity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintService extends Service {
    private BroadcastReceiver serviceIntentReceiver; //receiver for commands
    Printer2 print = Printer2.getInstance();
    /**
     * Font type used for every text entity; TEST sets it again to the same app-defined type.
     */
    private FontType ft = FontType.APP_SELF_DEFINE;
    /**
     * Result of the latest print or status call, shared by all handlers; starts as success.
     */
    PrintRespCode printRespCode_ = PrintRespCode.Print_Success;
    /**
     * Set only by RESTART_SERVICE so onDestroy can tell a requested restart from a normal stop.
     */
    private boolean needRestartService = false;
    public PrintService() { }

    @Override
    public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("Not yet implemented"); }

    /**
     * Queues one line of s in the app-defined font at the 24 lattice, left aligned; three blank
     * calls make up the feed used by PRINT_FEED and TEST. Returns the printer's code for the
     * append.
     */
    private int appendTextEntity(String s) {
        int ret = Printer2.getInstance().appendTextEntity2( new TextEntity(
                s,
                ft,    ft,
                FontLattice.TWENTY_FOUR,       false,      Align.LEFT,true
        ) );
        return ret;
    }

    @Override
    public void onDestroy() {
        // The new start runs onCreate again, so the font is copied and a receiver registered anew,
        // and the flag starts false there.
        if(needRestartService) {
            Intent serviceIntent = new Intent(this, PrintService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Copies an asset to targetPath in 1024-byte chunks, replacing any existing file; any
     * exception ends the copy without a report.
     */
    public void copyFont(String fileNAME, String targetPath) {
        InputStream in = null;
        OutputStream out = null;
        AssetManager assets = getAssets();
        try {
            in = assets.open(fileNAME);
            out = new FileOutputStream(targetPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) { }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The font has to be on disk before setFontsDefineByApp names its path, so the copy comes
        // first.
        copyFont("UbuntuMono-R.ttf","/storage/emulated/0/UbuntuMono-R.ttf" );
        print.setFontsDefineByApp (null, "/storage/emulated/0/UbuntuMono-R.ttf", null);
        try {
            // A failure here is only logged; the receiver is still registered.
            print.setPrintConcentration(1);
            Log.v("GH_LOGGER", "setPrintConcentration");
        } catch (Exception e) {
            Log.e("GH_LOGGER: ", e.toString());
        }


        // Only these six actions reach onReceive, so getAction below is always one of them.
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("ru.quaralix.i80.action.TEST");
        theFilter.addAction("ru.quaralix.i80.action.PRINT_STRING");
        theFilter.addAction("ru.quaralix.i80.action.PRINT_BITMAP");
        theFilter.addAction("ru.quaralix.i80.action.PRINT_FEED");
        theFilter.addAction("ru.quaralix.i80.action.GET_STATUS");
        theFilter.addAction("ru.quaralix.i80.action.RESTART_SERVICE");

        serviceIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentName = intent.getAction();

                // The flag is set before stopSelf so onDestroy sees it.
                if(intentName.equals("ru.quaralix.i80.action.RESTART_SERVICE")) {
                    needRestartService = true;
                    stopSelf();
                } else if (intentName.equals("ru.quaralix.i80.action.TEST")){
                    // Without print_string TEST does nothing, and unlike the other print actions
                    // it sends no answer broadcast.
                    if(intent.hasExtra("print_string")) {
                        String str = intent.getStringExtra("print_string");
                        ft = FontType.APP_SELF_DEFINE;
                        String fontName ="UbuntuMono-R.ttf";
                        print.setFontsDefineByApp (null, "/storage/emulated/0/"+fontName, null);
                        print.appendTextEntity2( new TextEntity(
                                        str,
                                        ft,    ft,
                                        FontLattice.TWENTY_FOUR,       true,      Align.LEFT,true)
                        );
                        appendTextEntity(" ");
                        appendTextEntity(" ");
                        appendTextEntity(" ");

                        printRespCode_ = print.startPrint();
                     }
                } else if (intentName.equals("ru.quaralix.i80.action.PRINT_STRING")) {
                    try{
                        // A status read that throws is only logged and printing still proceeds.
                        printRespCode_ = print.getPrinterStatus();
                    } catch (Exception e){
                        Log.v("GH_LOG", "GetPrinterStatusException: "+e.toString());}
                    String str = intent.getStringExtra("print_string");
                    // A missing extra ends handling with no answer broadcast.
                    if (str == null) {
                        return;
                    }
                    // Each newline-separated part becomes its own text entity, so "A\nB" queues
                    // two lines; a trailing newline adds no empty entity because split drops
                    // trailing empty strings.
                    String[] strs = str.split("\n");
                    print.setFontsDefineByApp (null, "/storage/emulated/0/UbuntuMono-R.ttf", null);
                    for (int i = 0; i < strs.length; i++){
                        print.appendTextEntity2( new TextEntity(
                                        strs[i],
                                        ft,    ft,
                                        FontLattice.TWENTY_FOUR,       true,      Align.LEFT,true)
                        );
                    }
                    printRespCode_ = print.startPrint();
                    Intent print_string_answer = new Intent();
                    print_string_answer.setAction("ru.quaralix.i80.action.PRINT_STRING_ANSWER");
                    print_string_answer.putExtra("answer",""+printRespCode_);
                    sendBroadcast(print_string_answer);
                    Log.v("GH_LOG", "PRINT_FINISHED");

                }  else  if (intentName.equals("ru.quaralix.i80.action.PRINT_BITMAP")){
                    byte[] ba = intent.getByteArrayExtra("print_bitmap");
                    if (ba == null) {
                        return;
                    }
                    // decodeByteArray returns null for bytes it can't decode as an image, and then
                    // nothing is printed or answered.
                    Bitmap targetBitmap = BitmapFactory.decodeByteArray(ba, 0, ba.length);
                    if (targetBitmap == null) {
                        return;
                    }
                    print.appendImage(targetBitmap);
                    printRespCode_ = print.startPrint();
                    Intent print_bitmap_answer = new Intent();
                    print_bitmap_answer.setAction("ru.quaralix.i80.action.PRINT_BITMAP_ANSWER");
                    print_bitmap_answer.putExtra("answer",""+printRespCode_);
                    sendBroadcast(print_bitmap_answer);
                    Log.v("GH_LOG", "PRINT_BITMAP_FINISHED");
                } else  if (intentName.equals("ru.quaralix.i80.action.PRINT_FEED")){
                    appendTextEntity(" ");
                    appendTextEntity(" ");
                    appendTextEntity(" ");
                    printRespCode_ = print.startPrint();
                    Intent print_feed_answer = new Intent();
                    print_feed_answer.setAction("ru.quaralix.i80.action.PRINT_FEED_ANSWER");
                    print_feed_answer.putExtra("answer",""+printRespCode_);
                    sendBroadcast(print_feed_answer);
                    Log.v("GH_LOG", "PRINT_FEED_FINISHED");
                } else if (intentName.equals("ru.quaralix.i80.action.GET_STATUS")) {
                    Log.v("GH_LOG", "STATUS_REQUESTED");
                    // After a failed job a single blank line is printed so the reported code
                    // reflects the printer's current state; after a success the stored code is
                    // sent without touching the printer.
                    if (printRespCode_!=PrintRespCode.Print_Success ){
                        appendTextEntity(" ");
                        printRespCode_ = print.startPrint();
                    }
                    Intent answer_intent = new Intent();
                    answer_intent.setAction("ru.quaralix.i80.action.STATUS_ANSWER");
                    answer_intent.putExtra("answer",""+printRespCode_);
                    sendBroadcast(answer_intent);
                }
            }
        };
        registerReceiver(serviceIntentReceiver, theFilter);
    }
}
