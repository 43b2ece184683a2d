/*
 * Shows a QR code built from a packet that AppPrefs holds for the serial number and activation URL
 * passed as arguments. onCreateView reads the packet, renders it with ZXing through createQrBitmap
 * at the size getQrSize gives, and sets the bitmap on the image view; the one button closes the
 * dialog.
 */
package app.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import app.security.AppPrefs;

import com.ralronia.mobile200.R;
import com.ralronia.mobile200.model.view.DMCachedImageView;
import com.google.zxing.BarcodeFormat;

public class QrCodeDialog extends BaseUnlockFragment {
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Context contextThemeWrapper = new androidx.appcompat.view.ContextThemeWrapper(getActivity(), R.style.db_style_header_no);
		final LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		final View view = localInflater.inflate(R.layout.db_popup_qrcode_migrated, container, false);

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);

		final Bundle args = getArguments();
		final String serial = args.getString("blobSerialNumber");
		final String url = args.getString("blobUrlActivation");
		final Button cancelBtn= view.findViewById(R.id.dbPopupQrCodeCancel);
		final DMCachedImageView qrCode = view.findViewById(R.id.dbPopupQrCodeImage);
		String data = AppPrefs.getMigratedPacket(getActivity(), serial, url);

		// Null or empty data leaves the image view without a bitmap.
		if(data != null && !data.equals("")) {
			qrCode.setImageBitmap(createQrBitmap(data));
		}
		cancelBtn.setOnClickListener(cancelClickListener);
		return view;
	}

	private Bitmap createQrBitmap(String data) {
		try {
			int qrCodeSize = getQrSize();
			// The matrix is requested at the same square size as the bitmap, so each matrix cell
			// maps to one pixel in the loops below.
			com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize);
			Bitmap qr_bitmap = Bitmap.createBitmap(qrCodeSize, qrCodeSize, Bitmap.Config.ARGB_8888);

			// Pixels are set one at a time, black where the matrix is set and white elsewhere; on
			// a 1080-pixel-wide display the size is 540, so the loop makes 291,600 setPixel calls.
			for (int x = 0; x < qrCodeSize; x++) {
				for (int y = 0; y < qrCodeSize; y++) {
					qr_bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			return qr_bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Half the display width in pixels; integer division drops an odd pixel, so a width of 1081
	 * also gives 540.
	 */
	private int getQrSize() {
		WindowManager window = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display screen = window.getDefaultDisplay();
		Point size = new Point();
		screen.getSize(size);
		int width = size.x;
		int qrSize=width/2;
		return qrSize;
	}
}
