/*
 * Builds an ESC/POS job as one shared command list and sends it to the connected printer. Callers
 * first call init to create a fresh EscCommand, then append steps through the setter and print
 * methods. While no builder exists, each of those only logs and returns. Finally print checks the
 * printer's status and writes the whole list at once. Text options arrive as exact enum names and
 * numbers are cast to bytes. checkConnected stands apart and runs its status query on the
 * TaskExecutor queue. escBuilder has no locking, so a job must be built and printed from one
 * thread at a time.
 */
package plugin.printer.bluetooth;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixmeto.xs_gprinter_tsc.core.PrinterManager;
import com.ixmeto.xs_gprinter_tsc.core.TaskExecutor;

import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;
import com.gprinter.utils.Command;

import printer.port.PrinterPort;
import xs.printer.Logger;
import xs.printer.callback.BooleanCallback;

import java.io.IOException;

/**
 * 构建esc打印指令的工具类
 */
public class EscCommander {
    /**
     * The holder class is loaded only on the first getInstance call, so the single instance is
     * created lazily, and the JVM's class initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final EscCommander INSTANCE = new EscCommander();
    }

    public static EscCommander getInstance() {
        return EscCommander.InstanceHolder.INSTANCE;
    }

    /**
     * This stays null until init is called. Every command method checks it first and does nothing,
     * apart from logging, while it is null.
     */
    EscCommand escBuilder = null;


    /**
     * The check runs on the TaskExecutor, so the callback arrives on that thread rather than the
     * caller's. Each path calls it exactly once.
     */
    public void checkConnected(BooleanCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The printer is looked up when the task runs, not when it is queued, so a
                // connection made by an earlier queued task is already visible here.
                PrinterPort port = PrinterManager.getPrinter();
                if (port == null) {
                    callback.onResult(false);
                    return;
                }
                Command language = port.getCommand();
                try {
                    // Only status 0 counts as connected. If the status query throws, the result is
                    // reported as false rather than propagated.
                    int status = PrinterManager.getPrinterStatus(language, 2000L);
                    boolean result = status == 0;
                    callback.onResult(result);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    callback.onResult(false);
                }
            }
        });
    }


    /**
     * 功能：初始化打印机
     */
    public void initializePrinter() {
        if (isNotInitialized()) return;
        // The step goes in at the current end of the list, so it comes first in the job only when
        // called right after init.
        escBuilder.addInitializePrinter();
    }

    /**
     * 功能：设置对齐方式
     */
    public void setAlignment(String jus) {
        if (isNotInitialized()) return;
        // The argument must not be null, because a switch on a null String throws
        // NullPointerException. An unknown name is only logged and adds nothing.
        switch (jus) {
            case "LEFT":
                escBuilder.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                break;
            case "CENTER":
                escBuilder.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                break;
            case "RIGHT":
                escBuilder.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
                break;
            default:
                Logger.error("设置对齐方式失败，just = " + jus);
                break;
        }

    }

    /**
     * 功能：设置HRI字符打印位置
     */
    public void setHriPosition(String position) {
        if (isNotInitialized()) return;
        EscCommand.HRI_POSITION hri = null;
        // A null position throws NullPointerException from the switch. An unrecognised name leaves
        // hri null and is rejected below.
        switch (position) {
            case "NO_PRINT":
                hri = EscCommand.HRI_POSITION.NO_PRINT;
                break;
            case "ABOVE":
                hri = EscCommand.HRI_POSITION.ABOVE;
                break;
            case "BELOW":
                hri = EscCommand.HRI_POSITION.BELOW;
                break;
            case "ABOVE_AND_BELOW":
                hri = EscCommand.HRI_POSITION.ABOVE_AND_BELOW;
                break;
        }
        if (hri == null) {
            Logger.error("addSelectPrintingPositionForHRICharacters调用失败，position = " + position);
            return;
        }
        escBuilder.addSelectPrintingPositionForHRICharacters(hri);

    }

    /**
     * 功能：初始化esc指令构建器
     */
    public void init() {
        // Each call replaces the builder, so commands added before a second init are never sent by
        // a later print.
        escBuilder = new EscCommand();
    }

    public void addText(String text) {
        if (isNotInitialized()) return;

        // Unlike storeQrCode and printBarcode, this does not check for null or empty text.
        escBuilder.addText(text);

    }

    /**
     * 功能：设置打印区域的横向和纵向放大率
     */
    public void setFontSize(String width, String height) {
        if (isNotInitialized()) return;
        EscCommand.WIDTH_ZOOM widthMultiplier = null;
        // Width and height are matched separately, so ("MUL_2", "MUL_1") selects WIDTH_ZOOM.MUL_2
        // with HEIGHT_ZOOM.MUL_1. The names are case-sensitive, so "mul_2" matches nothing.
        switch (width) {
            case "MUL_1":
                widthMultiplier = EscCommand.WIDTH_ZOOM.MUL_1;
                break;
            case "MUL_2":
                widthMultiplier = EscCommand.WIDTH_ZOOM.MUL_2;
                break;
            case "MUL_3":
                widthMultiplier = EscCommand.WIDTH_ZOOM.MUL_3;
                break;
            case "MUL_4":
                widthMultiplier = EscCommand.WIDTH_ZOOM.MUL_4;
                break;
            case "MUL_5":
                widthMultiplier = EscCommand.WIDTH_ZOOM.MUL_5;
                break;
            case "MUL_6":
                widthMultiplier = EscCommand.WIDTH_ZOOM.MUL_6;
                break;
            case "MUL_7":
                widthMultiplier = EscCommand.WIDTH_ZOOM.MUL_7;
                break;
            case "MUL_8":
                widthMultiplier = EscCommand.WIDTH_ZOOM.MUL_8;
                break;
        }
        EscCommand.HEIGHT_ZOOM heightMultiplier = null;
        switch (height) {
            case "MUL_1":
                heightMultiplier = EscCommand.HEIGHT_ZOOM.MUL_1;
                break;
            case "MUL_2":
                heightMultiplier = EscCommand.HEIGHT_ZOOM.MUL_2;
                break;
            case "MUL_3":
                heightMultiplier = EscCommand.HEIGHT_ZOOM.MUL_3;
                break;
            case "MUL_4":
                heightMultiplier = EscCommand.HEIGHT_ZOOM.MUL_4;
                break;
            case "MUL_5":
                heightMultiplier = EscCommand.HEIGHT_ZOOM.MUL_5;
                break;
            case "MUL_6":
                heightMultiplier = EscCommand.HEIGHT_ZOOM.MUL_6;
                break;
            case "MUL_7":
                heightMultiplier = EscCommand.HEIGHT_ZOOM.MUL_7;
                break;
            case "MUL_8":
                heightMultiplier = EscCommand.HEIGHT_ZOOM.MUL_8;
                break;
        }
        // Both names must match a known multiplier. If either one is unknown, nothing is added,
        // and the failure is logged at debug level rather than error.
        if (widthMultiplier == null || heightMultiplier == null) {
            Logger.debug("设置字体大小失败，width = " + width + "height = " + height);
            return;
        }
        escBuilder.addSetCharcterSize(widthMultiplier, heightMultiplier);

    }

    /**
     * 功能：设置条码宽度
     */
    public void setBarcodeWidth(int width) {
        if (isNotInitialized()) return;

        // The cast keeps only the low 8 bits, so 300 is sent as 44 and 200 becomes -56 as a signed
        // byte. The same applies to every byte cast below.
        escBuilder.addSetBarcodeWidth((byte) width);
    }

    /**
     * 功能：加重/关闭加重
     */
    public void setEmphasizedMode(String enable) {
        if (isNotInitialized()) return;
        EscCommand.ENABLE emphasis = null;
        switch (enable) {
            case "ON":
                emphasis = EscCommand.ENABLE.ON;
                break;
            case "OFF":
                emphasis = EscCommand.ENABLE.OFF;
                break;
        }
        if (emphasis == null) {
            Logger.error("调用addTurnEmphasizedModeOnOrOff失败，enable = " + enable);
            return;
        }
        escBuilder.addTurnEmphasizedModeOnOrOff(emphasis);

    }

    /**
     * 功能：是否未初始化
     */
    private boolean isNotInitialized() {
        // Every builder method calls this first, so each call made before init writes its own
        // error line to the log.
        if (escBuilder == null) {
            Logger.error("错误！！esc未初始化");
            return true;
        }
        return false;
    }

    /**
     * 功能：设置二维码纠错等级
     */
    public void setQrCodeErrorCorrectionLevel(int level) {
        if (isNotInitialized()) return;


        // The level is passed through as a raw byte, with no range check here.
        escBuilder.addSelectErrorCorrectionLevelForQRCode((byte) level);
    }

    /**
     * 功能：存储二维码内容
     */
    public void storeQrCode(String content) {
        if (isNotInitialized()) return;
        // TextUtils.isEmpty also covers null, so null and "" are both rejected before reaching the
        // builder.
        if (TextUtils.isEmpty(content)) {
            Logger.error("调用addStoreQRCodeData失败，content = " + content);
            return;
        }

        // Only non-empty content reaches this point. printQrCode takes no content of its own, so
        // this stored data is what it relies on.
        escBuilder.addStoreQRCodeData(content);
    }

    /**
     * 功能：设置字符打印字体
     */
    public void setCharacterFont(String fontName) {
        if (isNotInitialized()) return;
        EscCommand.FONT font = null;
        // Only the exact names "FONTA" and "FONTB" match, and a null name throws
        // NullPointerException.
        switch (fontName) {
            case "FONTA":
                font = EscCommand.FONT.FONTA;
                break;
            case "FONTB":
                font = EscCommand.FONT.FONTB;
                break;
        }
        if (font == null) {
            Logger.error("调用addSelectCharacterFont失败，font = " + fontName);
            return;
        }
        escBuilder.addSelectCharacterFont(font);

    }

    public void printAndLineFeed() {
        if (isNotInitialized()) return;
        escBuilder.addPrintAndLineFeed();
    }

    /**
     * 功能：设置二维码模块大小
     */
    public void setQrCodeModuleSize(int size) {
        if (isNotInitialized()) return;

        // Like the other numeric settings, values above 255 wrap, so 258 becomes 2.
        escBuilder.addSelectSizeOfModuleForQRCode((byte) size);
    }

    /**
     * 功能：设置打印条码高度
     */
    public void setBarcodeHeight(int height) {
        if (isNotInitialized()) return;

        // A height of 256 wraps to 0.
        escBuilder.addSetBarcodeHeight((byte) height);
    }

    /**
     * 功能：打印二维码
     */
    public void printQrCode() {
        if (isNotInitialized()) return;

        // This step carries no data, so it belongs after storeQrCode and the module size and error
        // correction settings.
        escBuilder.addPrintQRCode();

    }

    /**
     * 功能：打印bitmap
     */
    public void printBitmap(Bitmap bitmap, int width) {
        if (isNotInitialized()) return;
        // The width is forwarded unchanged, while the one-argument overload leaves the width to
        // EscCommand. Neither overload checks the bitmap for null.
        escBuilder.addRastBitImage(bitmap, width);
    }

    /**
     * 功能：打印bitmap
     */
    public void printBitmap(Bitmap bitmap) {
        if (isNotInitialized()) return;
        escBuilder.addRastBitImage(bitmap);
    }

    /**
     * 功能：打印条码
     */
    public void printBarcode(String content) {
        if (isNotInitialized()) return;
        if (TextUtils.isEmpty(content)) {
            Logger.error("请输入条码内容，content = " + content);
            return;
        }
        // The builder result of genCodeB(content) is passed straight back into addCODE128, so both
        // calls use the same builder.
        escBuilder.addCODE128(escBuilder.genCodeB(content));

    }

    /**
     * 功能：打印并走纸n行
     */
    public void printAndFeedLines(int lines) {
        if (isNotInitialized()) return;
        // The line count wraps like the other byte casts, so 256 lines becomes 0.
        escBuilder.addPrintAndFeedLines((byte) lines);
    }

    /**
     * 功能：切纸
     */
    public void cutPaper() {
        if (isNotInitialized()) return;
        // Like every step, the cut happens only when print sends the job, at the place in the list
        // where it was added.
        escBuilder.addCutPaper();
    }

    /**
     * 功能：打开钱箱或者驱动外接放示灯或者蜂鸣器
     */
    public void generatePlus(String foot, int t1, int t2) {
        if (isNotInitialized()) return;
        LabelCommand.FOOT drawerPin = null;
        // The pin names come from LabelCommand.FOOT even though the builder is an EscCommand. Only
        // "F2" and "F5" are accepted, and a null name throws.
        switch (foot) {
            case "F2":
                drawerPin = LabelCommand.FOOT.F2;
                break;
            case "F5":
                drawerPin = LabelCommand.FOOT.F5;
                break;
        }
        if (drawerPin == null) {
            Logger.error("调用addGeneratePlus失败，foot = " + foot);
            return;
        }
        // Both timings are cast to byte like the other numeric settings. An unknown pin name adds
        // nothing.
        escBuilder.addGeneratePlus(drawerPin, (byte) t1, (byte) t2);
    }


    /**
     * The status query runs on the calling thread. What happens on failure depends on the step: an
     * uninitialised builder returns false without a message, no printer sends what=0 with a text,
     * and a non-zero status sends what=1 with that status in arg1.
     */
    public boolean print(Handler handler) throws IOException {
        // When init has not run, false comes back with no Handler message, so a caller that only
        // watches the Handler sees nothing.
        if (isNotInitialized()) return false;
        if (PrinterManager.getPrinter() == null) {
            Message message = new Message();
            message.what = 0;
            message.obj = "请先连接打印机";
            // The handler is used without a null check on both failure paths.
            handler.sendMessage(message);
            return false;
        }
        // Unlike checkConnected, an IOException from the status query or from the write is not
        // caught here and reaches the caller.
        int status = PrinterManager.getPrinterStatus(PrinterManager.getPrinter().getCommand(), 2000L);
        if (status != 0) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = status;
            handler.sendMessage(message);

            return false;
        }
        // 返回拼接好的esc命令并发送数据
        boolean result = PrinterManager.getPrinter().writeDataImmediately(escBuilder.getCommand());
        // The result is logged at error level whether sending succeeded or not.
        Logger.error("打印结果 = " + result);
        return result;
    }

}
