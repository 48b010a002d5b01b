/*
 * Encodes text as a QR code through the ZXing encoder and draws its module grid into a BitMatrix.
 * encode validates the arguments, reads error-correction level and margin from the hints,
 * defaulting to level L and 4 modules, and passes the encoded symbol to renderResult, which scales
 * every dark module to a square block centred in the output.
 */
package qr.writer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

public final class QRCodeWriter implements Writer {
  // Scales the encoded matrix up to the requested size and centres it inside the quiet zone.
  private static BitMatrix renderResult(QRCode qrCode, int width, int height, int margin) {
    ByteMatrix input = qrCode.getMatrix();
    if (input == null) {
      throw new IllegalStateException();
    }

    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();

    int qrWidth = (margin * 2) + inputWidth;
    int qrHeight = (margin * 2) + inputHeight;
    // Requests smaller than symbol plus margin, including 0, grow to that minimum, where the scale
    // becomes 1.
    int outputWidth = Math.max(width, qrWidth);
    int outputHeight = Math.max(height, qrHeight);
    // The floor of the tighter axis sets the scale: 21 modules with margin 4 need 29 units, and a
    // 200x200 request gives 200 / 29 = 6.
    int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
    // Padding centres the symbol alone, so whatever flooring leaves over joins the quiet zone:
    // (200 - 21 * 6) / 2 = 37.
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;
    BitMatrix bitMatrix = new BitMatrix(outputWidth, outputHeight);
    int inputY = 0;
    int outputY = topPadding;

    while (inputY < inputHeight) {
      int outputX = leftPadding;
      int inputX = 0;
      while (inputX < inputWidth) {
        if (input.get(inputX, inputY) == 1) {
          bitMatrix.setRegion(outputX, outputY, multiple, multiple);
        }
        inputX++;
        outputX += multiple;
      }
      inputY++;
      outputY += multiple;
    }
    return bitMatrix;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat barcodeFormat, int width, int height) throws WriterException {
    return encode(contents, barcodeFormat, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat barcodeFormat, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
    ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }
    if (barcodeFormat != BarcodeFormat.QR_CODE) {
      throw new IllegalArgumentException(
          "Can only encode QR_CODE, but got " + barcodeFormat);
    }
    // Zero passes this check; only negative sizes reach the exception below.
    if (width >= 0 && height >= 0) {
      int margin = 4;
      if (hints != null) {
        // The value must be ZXing's ErrorCorrectionLevel, the type imported here, or the cast
        // fails.
        ErrorCorrectionLevel requestedLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
        if (requestedLevel != null) {
          errorCorrectionLevel = requestedLevel;
        }
        Integer requestedMargin = (Integer) hints.get(EncodeHintType.MARGIN);
        if (requestedMargin != null) {
          margin = requestedMargin.intValue();
        }
      }
      return renderResult(Encoder.encode(contents, errorCorrectionLevel, hints), width, height, margin);
    }
    throw new IllegalArgumentException(
        "Requested dimensions are too small: " + width + 'x' + height);
  }
}
