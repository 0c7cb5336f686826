// Replacement for lib_zxing (not served by any registry), written from the app's calls.
package com.uuzuche.lib_zxing.decode;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Collection;

/** The barcode formats a scan looks for, by family. */
public final class DecodeFormatManager {
    public static final Collection<BarcodeFormat> ONE_D_FORMATS = Arrays.asList(BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
    public static final Collection<BarcodeFormat> QR_CODE_FORMATS = Arrays.asList(BarcodeFormat.QR_CODE);
    public static final Collection<BarcodeFormat> DATA_MATRIX_FORMATS = Arrays.asList(BarcodeFormat.DATA_MATRIX);
}
