package com.google.zxing.d0;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

/**
 * The name the code uses for ZXing's QRCodeReader.
 */
public class a_2 extends QRCodeReader {
    /** decode(BinaryBitmap, Map) */
    public Result b(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        return decode(image, hints);
    }
}
