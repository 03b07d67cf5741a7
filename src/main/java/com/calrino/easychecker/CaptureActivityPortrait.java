/*
 * Subclass of the scanning library's CaptureActivity with nothing added; MainActivity passes it to
 * IntentIntegrator as the screen to open for a scan.
 */
package com.calrino.easychecker;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
