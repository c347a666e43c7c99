package me.sface.doh.pilatessandiego;

import com.journeyapps.barcodescanner.CaptureActivity;

/* The scanner screen that AndroidQRScanner hands to ScanOptions.setCaptureActivity */
public class QRCaptureActivity extends CaptureActivity {
}
