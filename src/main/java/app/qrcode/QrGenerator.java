package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * A QR code of a text, at the lowest error correction level, so that a whole configuration (up
 * to 2950 characters) fits.
 */
public class QrGenerator {
	private final BitMatrix matrix;

	private QrGenerator(BitMatrix matrix) {
		this.matrix = matrix;
	}

	public static QrGenerator create(String text) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
		hints.put(EncodeHintType.MARGIN, 2);
		return new QrGenerator(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints));
	}

	/** One pixel a module, black on white. */
	public Bitmap toBitmap() {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
